/*
 * Lets a doctor compose an article with a title, a body of up to 10000 characters, an optional
 * cover image and an audience scope, then submit it. Picking a cover runs SelectPicActivity, then
 * a 250x250 crop; the cropped bitmap is saved to a temp file and uploaded. The upload's reply
 * stores a thumbnail URL and a server id on the lazily created ArticleInfo. Submitting runs
 * check(), then saveContent(): it updates "communities/<id>" when a cover upload produced an id
 * and creates under "communities" otherwise. On success it bumps the local writings count and
 * returns to ArticleListActivity with a refresh flag. Leaving with unsaved input asks for
 * confirmation first.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ArticleAuthorityAdapter;
import com.garlalin.doctor.bean.ArticleAuthorityInfo;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MyListView;
import com.garlalin.doctor.view.MyScrollView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class AddOriginalArticleActivity extends BaseActivity{

	private EditText article_title,edit_instructions;
	private ImageView img_facebook;
	/**
	 * The two request codes must differ because onActivityResult routes the picker reply and the
	 * crop reply by these values.
	 */
	private final int pic_requestCode =1;
	private final int photo_request_cut = 3;
	private MyListView permission_list;
	/**
	 * File extension of the picked image, including the dot. It is reused to name the temp file
	 * that holds the cropped bitmap. If a picked path has no extension, this keeps its previous
	 * value.
	 */
	private String end_name;
    private ArticleAuthorityAdapter adapter;
    private MyScrollView article_acroll;
    private TextView tex_judge,tex_top_judge;
    /**
     * Created on demand by getInfo() with id -1, which means no cover has been uploaded yet. A
     * successful cover upload replaces the id with the server's.
     */
    private ArticleInfo info;
    
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_original_article_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.article_details);
			setTitleLeftBtn(R.string.back, new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Closes at once only when nothing would be lost: no cover uploaded (id -1)
					// and both text fields empty. Otherwise the confirm dialog decides.
					if(getInfo().getId() == -1 && StringUtils.isEmpty(article_title.getText()) && StringUtils.isEmpty(edit_instructions.getText())) {
						finish();
					}else{
						dialog("文章","退出后当前编辑内容将失效");
					}

				}
			});

		setTitleBtnRight(R.string.submit, new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (check())
					saveContent();
			}
		});
		initView();
	}
	
	/**
	 * Checks in a fixed order: scope, title, body, then body length. The first failure shows a
	 * toast and returns false, so saveContent is skipped. For example, a 10001-character body
	 * passes the first three checks and fails the last one.
	 */
	private boolean check(){
		boolean flag = false;
		if (StringUtils.isEmpty(adapter.getCheck_id()) || adapter.getCheck_id() == -1){
			Toast.makeText(getCurrentActivity(), "请选择发布平台", Toast.LENGTH_LONG).show();
		}else{
			if(StringUtils.isEmpty(article_title.getText())){
				Toast.makeText(getCurrentActivity(), "请填写标题", Toast.LENGTH_LONG).show();
			}else{
				if(StringUtils.isEmpty(edit_instructions.getText())){
					Toast.makeText(getCurrentActivity(), "请填写内容", Toast.LENGTH_LONG).show();
				}else if(edit_instructions.getText().toString().length()>10000){
					Toast.makeText(getCurrentActivity(), "内容字数受限", Toast.LENGTH_LONG).show();
				}else{
					flag = true;
				}
			}
		}
		return flag;
	}
	
	private void initView(){
		tex_judge = (TextView) findViewById(R.id.tex_judge);
		tex_top_judge = (TextView) findViewById(R.id.tex_top_judge);
		article_title = (EditText) findViewById(R.id.article_title);
		img_facebook = (ImageView) findViewById(R.id.img_facebook);
		img_facebook.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),SelectPicActivity.class);
				startActivityForResult(intent, pic_requestCode);
			}
		});
		permission_list = (MyListView) findViewById(R.id.permission_list);
		adapter = new ArticleAuthorityAdapter(getCurrentActivity());
		permission_list.setAdapter(adapter);
		edit_instructions = (EditText) findViewById(R.id.edit_instructions);
		// Keeps the character counter current. The same text goes to the inline label and to its
		// sticky copy shown at the top.
		edit_instructions.addTextChangedListener(new TextWatcher() {
			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				String content = edit_instructions.getText().toString();
				// Example: 10050 characters shows "正文(10050/10000)" plus the warning in red; 9000
				// shows "正文(9000/10000)" in the normal colour. The limit here matches the one
				// enforced in check().
				if(content.length()>10000) {
					tex_judge.setTextColor(getResources().getColor(R.color.red));
					tex_judge.setText("正文(" + content.length() + "/" + 10000 + ")"+" 字数受限将不能提交");
					tex_top_judge.setTextColor(getResources().getColor(R.color.red));
					tex_top_judge.setText("正文(" + content.length() + "/" + 10000 + ")"+" 字数受限将不能提交");
				}else{
					tex_judge.setTextColor(getResources().getColor(R.color.item_text_color));
					tex_judge.setText("正文(" + content.length() + "/" + 10000 + ")");
					tex_top_judge.setTextColor(getResources().getColor(R.color.item_text_color));
					tex_top_judge.setText("正文(" + content.length() + "/" + 10000 + ")");
				}
			}
		});
		article_acroll =(MyScrollView) findViewById(R.id.article_acroll);
		article_acroll.setScrollViewListener(new MyScrollView.ScrollViewListener() {
			@Override
			public void onScrollChanged(MyScrollView scrollView, int x, int y, int oldx, int oldy) {
				 // y is the scroll offset. Once the view has scrolled to or past the inline
				 // counter's top edge, the top copy appears so the count stays visible.
				 if (y >= tex_judge.getTop()){
					 tex_top_judge.setVisibility(View.VISIBLE);
			     }else{
			    	 tex_top_judge.setVisibility(View.GONE);
			     }
			}
		});
		issuingAuthority ();
	}
	
    private ArticleInfo getInfo() {
    	if(info== null){
    		info = new ArticleInfo();
    		info.setId(-1);
    	}
		return info;
	}

	/**
	 * Fills the scope list with three options whose authority ids are 3, 2 and 1. The adapter's
	 * check id is set to 3, the id of the first entry, before the data is added. saveContent later
	 * sends that check id as "visibility".
	 */
	private void issuingAuthority (){
        List<ArticleAuthorityInfo> dataList = new ArrayList<ArticleAuthorityInfo>();
        ArticleAuthorityInfo info = new ArticleAuthorityInfo ();
        info .setAuthorityId(3);
        info .setEnabled(false);
        info .setName("全平台患者");
        info.setVal("entire_scope");
        dataList.add(info);
        ArticleAuthorityInfo clinicInfo = new ArticleAuthorityInfo ();
        clinicInfo .setAuthorityId(2);
        clinicInfo .setEnabled(false);
        clinicInfo .setName("同云诊所患者");
        clinicInfo.setVal("clinic_scope");
        dataList.add(clinicInfo);
        ArticleAuthorityInfo doctorInfo = new ArticleAuthorityInfo ();
        doctorInfo .setAuthorityId(1);
        doctorInfo .setEnabled(false);
        doctorInfo .setName("我的患者");
        doctorInfo.setVal("doctor_scope");
        dataList.add(doctorInfo);
        adapter .setCheck_id(3);
        adapter.addData(dataList);
    }
	
	/**
	 * Asks a crop activity for a 1:1 image scaled to 250x250 JPEG. With "return-data" set, the
	 * bitmap comes back in the "data" extra, which is read under photo_request_cut.
	 */
	private void crop(Uri uri) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");
		intent.putExtra("crop", "true");
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("outputX", 250);
		intent.putExtra("outputY", 250);
		intent.putExtra("outputFormat", "JPEG");
		intent.putExtra("noFaceDetection", true); // no face detection
		intent.putExtra("return-data", true);
		startActivityForResult(intent, photo_request_cut);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only OK results are handled, so backing out of the picker or the crop step changes
		// nothing.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case pic_requestCode:
				String picPath = data.getStringExtra("photo_path");
				if (picPath != null) {
					// The i > 0 test skips a dot at index 0. Example: "/sdcard/a.jpg" gives
					// ".jpg".
					int i = picPath.lastIndexOf(".");
					if (i > 0 && i < picPath.length()) {
						end_name = picPath.substring(i);
					}
					crop(Uri.fromFile(new File(picPath)));
				}
				break;
			case photo_request_cut:
				Bitmap bitmap = data.getParcelableExtra("data");
				// Example: with end_name ".jpg" this is "<temp dir>/temp.jpg". saveBitmap's
				// returned path is what gets uploaded.
				String file_path = FileService.getTempPath() + "/temp" + end_name;
				file_path = FileService.saveBitmap(bitmap, file_path);
				sendFile(file_path);
				break;
			}
		}
		// The base class sees the result after this class has handled it.
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * Uploads a single file under the multipart field "cover". The returned id is what switches
	 * saveContent from create to update.
	 */
	private void sendFile(String picPath) {
		HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();
		file_list.add(new File(picPath));
		fileMap.put("cover", file_list);
		new HttpMultiUploadFileTask(AddOriginalArticleActivity.this, null, fileMap, true) {

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}

			@Override
			public void onError() {

			}

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(JSONObjectProxy json) {
				if (json != null) {
					int success = json.getIntOrNull("success");
					String message = json.getStringOrNull("message");
					// Only success == 0 with a "data" object updates the article and shows the
					// thumbnail on img_facebook. Every other reply shows the server's message as a
					// toast.
					if (success == 0) {
						JSONObjectProxy data = json.getJSONObjectOrNull("data");
						if (data != null) {
							String url = data.getStringOrNull("thumb_url");
							int id  = data.getIntOrNull("id");
							getInfo().setCover_thumb(url);
							getInfo().setId(id);
							ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
							imageLoader.displayImage(img_facebook, getInfo().getCover_thumb(), null, R.drawable.no_img);
						} else {
							Toast.makeText(AddOriginalArticleActivity.this, message, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(AddOriginalArticleActivity.this, message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int arg0, int arg1) {

			}
		}.executes("https://api.medsite.example/dapi/v3/communities/cover");
	}
    
	
	/**
	 * Builds the JSON body from the current fields. If put() throws, the body keeps only the keys
	 * added before the failure, and the request is still sent.
	 */
	private void saveContent(){
		JSONObjectProxy json = new JSONObjectProxy();
		try {
			json.put("url", null);
			json.put("content", edit_instructions.getText());
			json.put("title",  article_title.getText());
			json.put("visibility",  adapter.getCheck_id());
		} catch (JSONException e) {
		}
		HttpTask httpTask = new HttpTask(this) {
			
			@Override
			public void onStart() {
				
			}
			
			@Override
			public void onProgress(int arg0, int arg1) {
				
			}
			
			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 gets a toast; other HTTP errors end silently.
				if (null != httpError) {
					if (httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
					}
				}
			}
			
			@Override
			public void onEnd(HttpResult httpResult) {
				if (null != httpResult && null != httpResult.getJsonObject()) {
					JSONObjectProxy jsonObject = httpResult.getJsonObject();
					int success = jsonObject.getIntOrNull("success");
					String message = jsonObject.getStringOrNull("message");
					JSONObjectProxy data = jsonObject.getJSONObjectOrNull("data");
					// After a successful save, the stored user's writings count is raised by one
					// in the local database before navigating back.
					if (success == 0 && data != null) {
						UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
						int writints_count = info.getWritings_count();
						writints_count++;
						info.setWritings_count(writints_count);
						UserDBHelper.updateDynamicData(info, getCurrentActivity());
						setBackResultIntent();
					} else {
						Toast.makeText(AddOriginalArticleActivity.this, message, Toast.LENGTH_LONG).show();
					}
				}
			}
		};

					HttpSetting httpSetting = new HttpSetting();
					httpSetting.setJsonParams(json.toString());
					// An id other than -1 means the cover upload already created a server record,
					// so this becomes an http_type 3 request to that record. Otherwise it is an
					// http_type 2 request to the collection.
					if (getInfo().getId() != -1) {
						httpSetting.setFunctionId("communities/" + getInfo().getId());
						httpSetting.setHttp_type(3);
					} else {
						httpSetting.setFunctionId("communities");
						httpSetting.setHttp_type(2);
					}
					httpSetting.setUrl("https://api.medsite.example/dapi/v3/");
					httpSetting.setType(ConstHttpProp.TYPE_JSON);
					httpTask.executes(httpSetting);
	}


    private void setBackResultIntent() {
        Intent intent = new Intent(this, ArticleListActivity.class);
        intent.putExtra("return_refresh_flag", true);
        // With FLAG_ACTIVITY_CLEAR_TOP, an ArticleListActivity already in the task is brought
        // forward and the activities above it are cleared. The extra asks it to refresh.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Uses the same exit rule as the title bar's back button. Returning true consumes the key,
        // so the system does not also close the screen.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	if(getInfo().getId() == -1 && StringUtils.isEmpty(article_title.getText()) && StringUtils.isEmpty(edit_instructions.getText())) {
        		finish();
        	}else{
        		dialog("文章","退出后编辑内容将失效");
        	}
        	return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	/**
	 * Shows a custom two-button confirm dialog whose layout is set on the window after show(). The
	 * ok button leaves the screen; the other button keeps editing.
	 */
	private void dialog(String title,String content) {
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,也就是xml文件
		window.setContentView(R.layout.dialog_layout);
		TextView tvTitle = (TextView) window.findViewById(R.id.title);
		tvTitle.setText(title);
		TextView tvContent = (TextView) window.findViewById(R.id.content);
		tvContent.setText(content);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		cancle.setText("继续编辑");
		ok.setText("确定退出");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
				dlg.dismiss();

			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();

			}
		});
		// Clearing these flags lets the dialog window take focus and the soft keyboard, and the
		// keyboard is then requested visible.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
				| WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
}
