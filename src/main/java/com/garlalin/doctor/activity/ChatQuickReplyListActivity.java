/*
 * Shows the doctor's quick-reply texts and returns the tapped one to the caller in the result
 * extra reply_content. On each resume it reads the local reply table for the current user. If that
 * table is empty, it fetches the list from the server, stores it locally and shows it. contentList
 * is the shared backing list for every adapter, and both loading paths refill it in place.
 * updateView shows either the list or a highlighted hint, and tapping the hint opens the
 * quick-reply settings screen.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ReplyInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.ReplyDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatQuickReplyListActivity extends BaseActivity {

	/**
	 * Each entry is a map with the single key content, which the SimpleAdapter binds to the row's
	 * text view.
	 */
	private List<Map<String, Object>> contentList;   //快捷回复内容列表
	private ListView listView;
	private TextView tex_chat_quick_reply;     //点击跳转到快捷回复设置

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.chat_quick_reply_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("快捷回复");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ChatQuickReplyListActivity.this.finish();
			}
		});
		initView();
	}

	private void initView() {
		contentList = new ArrayList<Map<String, Object>>();

		/*跳转到快捷回复设置*/
		tex_chat_quick_reply = (TextView) findViewById(R.id.tex_chat_quick_reply);
		tex_chat_quick_reply.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				setIntent(QuickReplyListActivity.class, null);
			}
		});

		listView = (ListView) findViewById(R.id.chat_quick_reply_list);

		// This first adapter is bound to the still empty list. updateView later builds a fresh
		// adapter over the same list object.
		SimpleAdapter adapter = new SimpleAdapter(this, contentList,
				R.layout.chat_reply_quick_text,
				new String[] { "content" },
				new int[] { R.id.chat_reply_quick_text });
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2,long arg3) {
				// arg2 is the clicked row's position and indexes contentList directly.
				setBackResultIntent(contentList.get(arg2).get("content").toString());
			}
		});
	}

	/**
	 * 加载快捷回复内容列表，本地没有时从服务器获取
	 */
	@Override
	protected void onResume() {
		// The database is queried here only to choose the source; getReplyData repeats the same
		// query to fill contentList. Because this runs in onResume, returning from the settings
		// screen reloads the list.
		ReplyInfo replyInfo = new ReplyInfo();
		replyInfo.setUser_id(getUser_id());
		List<ReplyInfo> replyLists = ReplyDBHelper.query(
				getCurrentActivity(), replyInfo);
		// A non-empty local table is not refreshed from the server here, so server-side changes
		// show up only while the local table is empty.
		if (replyLists.size() > 0) {
			getReplyData();      //获取本地快捷回复内容列表
			updateView();
		} else {
			getServerReplyData();    //获取服务器端快捷回复内容列表
		}
		super.onResume();
	}

	/**
	 * 获取本地快捷回复列表
	 * @return 快捷回复内容列表
	 */
	private List<Map<String,Object>> getReplyData() {
		ReplyInfo replyInfo = new ReplyInfo();
		replyInfo.setUser_id(getUser_id());
		List<ReplyInfo> replyLists = ReplyDBHelper.query(
				getCurrentActivity(), replyInfo);
		// The list is cleared before refilling so repeated resumes do not append duplicates. The
		// same list object is kept because the adapters hold it.
		contentList.clear();
		if(replyLists != null&&replyLists.size() > 0){
			for (ReplyInfo item : replyLists) {
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("content", item.getContent());
				contentList.add(map);
			}
		}
		return contentList;
	}

	/**
	 * 获取服务器端快捷回复内容列表
	 */
	private void getServerReplyData() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int progress, int all) {
			}

			@Override
			public void onError(HttpError error) {
				if(101 == error.getErrorCode()){
					Toast.makeText(ChatQuickReplyListActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result != null && result.getJsonObject() != null) {
					JSONObjectProxy objectProxy = result.getJsonObject();

					// A non-zero success value ends without any message to the user.
					int success = objectProxy.getIntOrNull("success");
					objectProxy.getStringOrNull("message");

					if (success == 0) {
						JSONArrayPoxy dataOP = objectProxy
								.getJSONArrayOrNull("data");
						List<ReplyInfo> replyInfos = new ArrayList<ReplyInfo>();
						// The list is cleared only on a successful response, so a failed fetch
						// keeps the previous contents.
						contentList.clear();

						try {
							// The proxy array is turned back into a JSONArray through its string
							// form. Each item must be an object with a content string. A
							// JSONException stops the loop and skips both the insert and the view
							// update.
							JSONArray array = new JSONArray(dataOP.toString());
							for (int i = 0; i < array.length(); i++) {
								JSONObject item = (JSONObject) array.get(i);
								Map<String, Object> map = new HashMap<String, Object>();
								map.put("content", item.getString("content"));
								contentList.add(map);
								
								ReplyInfo replyInfo = new ReplyInfo();
								replyInfo.setContent(item.getString("content"));
								// Each row is stamped with the fetch time and the current user id,
								// so the next onResume finds rows for this user and reads them
								// locally.
								replyInfo.setUpdate_at(System.currentTimeMillis());
								replyInfo.setUser_id(ChatQuickReplyListActivity.this.getUser_id());
								replyInfos.add(replyInfo);
							}
							ReplyDBHelper.insert(
									replyInfos,ChatQuickReplyListActivity.this.getCurrentActivity());
							
							ChatQuickReplyListActivity.this.updateView();
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}
			}
		};
		httpTask.setShow_progressbar(true);

		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("doctors/quick_reply");
		httpSetting.setUrl("https://work.clinic-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	private void updateView(){
		if(contentList.size() > 0){
			tex_chat_quick_reply.setVisibility(View.GONE);
			listView.setVisibility(View.VISIBLE);
			SimpleAdapter adapter = new SimpleAdapter(getCurrentActivity(), contentList,
					R.layout.chat_reply_quick_text,
					new String[] { "content" },
					new int[] { R.id.chat_reply_quick_text });
			listView.setAdapter(adapter);
		}else{
			listView.setVisibility(View.GONE);
			tex_chat_quick_reply.setText("您尚未设置快捷回复\n您可以在设置中编辑快捷回复");
			// 高亮提示中的“设置”二字
			SpannableStringBuilder style=new SpannableStringBuilder(tex_chat_quick_reply.getText().toString());  
			ForegroundColorSpan blueSpan=new ForegroundColorSpan(getResources().getColor(R.color.hilight_background_color));
			// The span covers characters 14 to 16 with an exclusive end, so it assumes the hint
			// keeps its exact text. A string shorter than 16 characters would make setSpan throw.
			style.setSpan(blueSpan,14,16,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);  
			tex_chat_quick_reply.setText(style);
			tex_chat_quick_reply.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * 返回intent
	 */
	private void setBackResultIntent(String value){
		// The target class is only carried in the returned intent. setResult hands the intent back
		// to the activity that started this one for a result.
		Intent intent = new Intent(getCurrentActivity(), ChatActivity.class);
		intent.putExtra("reply_content", value);
		setResult(RESULT_OK, intent);   //RESULT_OK = -1;
		finish();
	}
}
