/*
 * Lets the user submit an article link, with an optional title and a visibility scope, to the
 * server. init wires the title bar, and initView fills the scope list with three fixed choices.
 * Tapping submit runs check, which validates the form and then hands the URL to UrlUtils.checkURL.
 * Only a positive callback reaches save, which posts the JSON body. The clickability of the
 * right_btn view serves as a guard against repeat submissions: falseSave turns it off when
 * checking starts, and trueSave turns it back on at each rejection and when the request ends. A
 * successful post raises the locally stored writings count and returns to ArticleListActivity.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleAuthorityAdapter;
import com.garlalin.doctor.bean.ArticleAuthorityInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.tool.UrlUtils;
import com.garlalin.doctor.tool.UrlUtils.CheckUrl;
import com.garlalin.doctor.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class AddArticleActivity extends BaseActivity{
	/**
	 * Holds the three scope choices and the selected one; its check id, such as 3, is sent as
	 * "visibility".
	 */
	private ArticleAuthorityAdapter adapter;
	private EditText article_url;
	private EditText article_title;
	private MyListView permission_list;
	/**
	 * Looked up by id right_btn; only its clickability is used, toggled by trueSave and falseSave.
	 */
	private Button right_btn;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_article_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.push_share);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		setTitleBtnRight(R.string.submit, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				check();
			}
		});
		initView();
	}
	/**
	 * The button is disabled before anything else so a second tap cannot start a parallel check.
	 * The tests run in order: empty URL, then no scope (check id -1), then the URL check. Each
	 * rejection re-enables the button before showing its toast.
	 */
	private void check() {
		falseSave();
		if(StringUtils.isEmpty(article_url.getText().toString())){
			trueSave();
			showLongToast("请填写文章地址");
		}else if(StringUtils.isEmpty(adapter.getCheck_id())||adapter.getCheck_id()==-1){
			trueSave();
			showLongToast("请选择发布平台");
		}else{
			// save is called from this callback, and only when it passes true; a false result
			// re-enables the button and asks for a valid link.
			UrlUtils.checkURL(article_url.getText().toString(), new CheckUrl<Boolean>() {

				@Override
				public void code(Boolean resp) {
					if(!resp){
						trueSave();
						showLongToast("请输入有效的文章链接");
					}else{
						save();
					}
				}
				
			});
		}
		
		
	}

	private void initView() {
		// Keeps the soft keyboard hidden when the screen opens, even though the form has text
		// fields.
		getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		right_btn = (Button) findViewById(R.id.right_btn);
		article_url = (EditText) findViewById(R.id.article_link);
		article_title = (EditText) findViewById(R.id.article_title);
		permission_list = (MyListView) findViewById(R.id.permission_list);
		adapter = new ArticleAuthorityAdapter(getCurrentActivity());
		permission_list.setAdapter(adapter);
		issuingAuthority();
	}
	/**
	 * The choices are added widest first: ids 3, 2, 1 with values entire_scope, clinic_scope and
	 * doctor_scope. Setting the check id to 3 preselects the widest scope, so check's scope test
	 * passes without a tap.
	 */
	private void issuingAuthority(){
		List<ArticleAuthorityInfo> dataList = new ArrayList<ArticleAuthorityInfo>();
		ArticleAuthorityInfo articleAuthorityInfo3=new ArticleAuthorityInfo();
		articleAuthorityInfo3.setAuthorityId(3);
		articleAuthorityInfo3.setEnabled(false);
		articleAuthorityInfo3.setName("全平台患者");
		articleAuthorityInfo3.setVal("entire_scope");
		dataList.add(articleAuthorityInfo3);
		
		ArticleAuthorityInfo articleAuthorityInfo2=new ArticleAuthorityInfo();
		articleAuthorityInfo2.setAuthorityId(2);
		articleAuthorityInfo2.setEnabled(false);
		articleAuthorityInfo2.setName("同云诊所患者");
		articleAuthorityInfo2.setVal("clinic_scope");
		dataList.add(articleAuthorityInfo2);
		
		ArticleAuthorityInfo articleAuthorityInfo=new ArticleAuthorityInfo();
		articleAuthorityInfo.setAuthorityId(1);
		articleAuthorityInfo.setEnabled(false);
		articleAuthorityInfo.setName("我的患者");
		articleAuthorityInfo.setVal("doctor_scope");
		dataList.add(articleAuthorityInfo);
		
		adapter.setCheck_id(3);
		adapter.addData(dataList);
	}
	/**
	 * Builds the body with "url", "visibility" (the selected authority id) and "title", then posts
	 * it as JSON under function id "communities".
	 */
	private void save(){
		JSONObjectProxy json=new JSONObjectProxy();
		try {
			json.put("url", article_url.getText().toString());
			json.put("visibility", adapter.getCheck_id());
			json.put("title", article_title.getText());
		} catch (JSONException e1) {
		}
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// Re-enabling first means any completed response, accepted or rejected, lets the
				// user submit again.
				trueSave();
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					Integer success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					// A missing "success" is null and falls to the else branch, which toasts the
					// server message.
					if (success != null && success == 0) {
						// count the new article in the locally stored profile
						UserProfileInfo user=UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
						// The cached profile count is bumped by one, for example 4 becomes 5, and
						// written back with updateDynamicData.
						int writints_count=user.getWritings_count();
						user.setWritings_count(++writints_count);
						UserDBHelper.updateDynamicData(user,getCurrentActivity());
					setBackResultIntent();
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}

			}

			@Override
			public void onProgress(int current, int total) {

			}

			@Override
			public void onError(HttpError httpError) {
				// The button is re-enabled for any non-null error, but only error code 101 shows a
				// toast.
				if (httpError != null) {
					trueSave();
					if (httpError.getErrorCode() == 101) {
						showLongToast("网络连接错误，请稍后再试！");
					}
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setJsonParams(json.toString());
		httpSetting.setFunctionId("communities");
		httpSetting.setUrl("https://work.doctorapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	/**
	 * FLAG_ACTIVITY_CLEAR_TOP makes an existing ArticleListActivity in the task come forward with
	 * the screens above it removed. The intent carries return_refresh_flag=true, and this screen
	 * then finishes.
	 */
	private void setBackResultIntent() {
		Intent intent = new Intent(this, ArticleListActivity.class);
		intent.putExtra("return_refresh_flag", true);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
		finish();
	}
	private void trueSave(){
		right_btn.setClickable(true);
	}
	private void falseSave(){
		right_btn.setClickable(false);
	}
}
