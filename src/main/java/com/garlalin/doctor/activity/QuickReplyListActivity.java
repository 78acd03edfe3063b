/*
 * Shows the signed-in user's quick reply templates in a list that is backed by the local reply
 * database and kept in step with the server. On start, getData reads the local rows, or, if there
 * are none, downloads the server's list, stores it and then fills the list. Tapping a row or the
 * build button opens QuickReplyEditActivity, and a RESULT_OK return reloads from the database. A
 * long press asks for confirmation and uploads the remaining list; the local row is removed only
 * after the server answers success 0. contentList is the shared state: each reload clears and
 * refills it, and updateView binds a new adapter to it.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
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

public class QuickReplyListActivity extends BaseActivity{
	private ListView listView;
	/**
	 * Each map holds "content", which is displayed, and "id", which is read back for edit and
	 * delete. Every adapter is given this same list instance, so it is refilled in place and never
	 * replaced.
	 */
	private List<Map<String, Object>> contentList;
	private TextView btn_build_quick_reply;
	/**
	 * Request code for the edit screen; onActivityResult reloads only when it sees this code.
	 */
	private final int REPLY_CONTENT = 0;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.quick_reply_list_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("快捷回复");
		setTitleLeftBtn(R.string.back, new OnClickListener(){
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}
	
	private void initView(){
		// Created before the adapter and before getData so that the adapter and every reload share
		// one list.
		contentList = new ArrayList<Map<String,Object>>();
		btn_build_quick_reply = (TextView) findViewById(R.id.btn_build_quick_reply);
		btn_build_quick_reply.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				//创建
				Intent intent = new Intent(getCurrentActivity(),QuickReplyEditActivity.class);
				startActivityForResult(intent, REPLY_CONTENT);
			}
		});
		listView = (ListView) findViewById(R.id.chat_quick_reply_list);
		SimpleAdapter adapter = new SimpleAdapter(this, contentList, 
				R.layout.chat_reply_quick_text, new String[]{"content"}, 
				new int[]{R.id.chat_reply_quick_text});
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				//更新
				Intent intent = new Intent(getCurrentActivity(),QuickReplyEditActivity.class);
				// The row's id and content go to the editor as extras, while the create path above
				// sends no extras.
				Bundle bundle = new Bundle();
				bundle.putInt("id", Integer.parseInt(contentList.get(position).get("id").toString()));
				bundle.putString("content", contentList.get(position).get("content").toString());
				intent.putExtras(bundle);
				startActivityForResult(intent, REPLY_CONTENT);
			}
		});
		listView.setOnItemLongClickListener(new OnItemLongClickListener(){
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Returning true consumes the long press, so the item click listener does not also
				// open the editor.
				if(contentList != null && contentList.size() > 0){
					dialog("快捷回复", "删除此项内容", Integer.parseInt(contentList.get(position).get("id").toString()));
				} 
				return true;
			}});
		getData();
	}
	
	/**
	 * 首次从数据库中查询本用户的回复内容
	 */
	private void getData(){
		ReplyInfo replyInfo = new ReplyInfo();
		replyInfo.setUser_id(getUser_id());
		List<ReplyInfo> mReplyList = ReplyDBHelper.query(getCurrentActivity(), replyInfo);
		// Only the row count is used here; getReplyData runs the query again to fill contentList.
		if(mReplyList.size() > 0){ //本地存在数据
			getReplyData();
			updateView();
		} else { //获取服务器数据（包括数据库更新）
			getServerReplyData();  
		}
	}
	
	/**
	 * Rebuilds contentList in place from the user's rows, in the order the query returns them. The
	 * list is cleared even when no rows come back, so an empty database gives an empty list.
	 * Callers ignore the return value.
	 */
	private List<Map<String, Object>> getReplyData(){
		ReplyInfo info = new ReplyInfo();
		info.setUser_id(getUser_id());
		List<ReplyInfo> mReplyList = ReplyDBHelper.query(getCurrentActivity(), info);
		contentList.clear();
		if(mReplyList != null && mReplyList.size() > 0) {
			for(ReplyInfo infos : mReplyList){
				Map<String, Object> map = new HashMap<String, Object>();
				map.put("content", infos.getContent());
				map.put("id", infos.getId());
				contentList.add(map);
			}
		}
		return contentList;
	}
	
	private void dialog(String titleStr,String contentStr,final int id){
		// The dialog is shown before its window gets the custom layout, because AlertDialog fills
		// its window when it is first shown and would replace a layout set earlier.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		final Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView)window.findViewById(R.id.title);
		title.setText(titleStr);
		TextView content = (TextView)window.findViewById(R.id.content);
		content.setText(contentStr);
		Button ok = (Button)window.findViewById(R.id.ok);
		Button cancle = (Button)window.findViewById(R.id.cancle);
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ReplyInfo info = new ReplyInfo();
				info.setId(id);
				// The local list without this row is uploaded first; the local row is deleted
				// and the screen reloaded only once the server reports success.
				updateServerReply(info); // 更新服务器上的模板（保证本地数据库的内容与服务器上一致）
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus so that the soft keyboard
		// requested on the next line can appear.
		window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	
	//更新服务器上的快捷回复
	public void updateServerReply(){
		updateServerReply(null);
	}

	/**
	 * A null deleteInfo means a plain upload, while a non-null one names the row to leave out and
	 * delete.
	 */
	private void updateServerReply(final ReplyInfo deleteInfo){
		
		ReplyInfo replyInfo = new ReplyInfo();
		replyInfo.setUser_id(getUser_id());
		// The upload is built from the database, not from contentList, so it matches the stored
		// rows even if the screen is out of date.
		List<ReplyInfo> mReplyList = ReplyDBHelper.query(getCurrentActivity(), replyInfo);
		
		JSONObject mJasonObj = null;
		try {
			JSONArray mArray = new JSONArray();
			// Every reply for this user except the one being deleted is sent, content only and
			// without ids, so the upload reflects the local database as it will be after the delete.
			for(ReplyInfo mInfo : mReplyList){
				if(deleteInfo != null && mInfo.getId() == deleteInfo.getId()) continue;
				JSONObject obj = new JSONObject();
				obj.put("content", mInfo.getContent());
				mArray.put(obj);
			}
			mJasonObj = new JSONObject();
			mJasonObj.put("quick_reply", mArray);
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		HttpTask task = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {}
			@Override
			public void onProgress(int total, int progress) {}
			@Override
			public void onError(HttpError error) {
				if (error == null) {
					return;
				}
				switch (error.getErrorCode()) {
				case 101:
					// network error
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
							.show();
					break;
				}
			}

			@Override
			public void onEnd(HttpResult result) {
				if (result == null || result.getJsonObject() == null) {
					return;
				}
				JSONObjectProxy json = result.getJsonObject();
				json.getStringOrNull("message");
				// Any non-zero success shows the delete-failed toast, on both the delete path and
				// the no-argument path.
				int success = json.getIntOrNull("success");
				if(success == 0) {
					// Deleting only after the server accepts the shorter list keeps the local rows
					// matching what the server holds.
					if(deleteInfo != null) ReplyDBHelper.delete(deleteInfo, getCurrentActivity());
					getReplyData();
					updateView();
				}else{
					Toast.makeText(getCurrentActivity(), "删除失败", Toast.LENGTH_SHORT).show();
				}				

			}

		};
		task.setShow_progressbar(true);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId("doctors/quick_reply");
		setting.setUrl("https://work.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		// The whole list travels as the JSON body under the key "quick_reply".
		setting.setJsonParams(mJasonObj.toString());
		setting.setHttp_type(3);
		task.executes(setting);

	}
	
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled editor leaves the list as it is; only RESULT_OK triggers a reload.
		if(resultCode == RESULT_OK){
			switch (requestCode) {
			case REPLY_CONTENT:
				getReplyData();
				updateView();
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * 从服务器取快捷回复内容并保存到数据库
	 */
	private void getServerReplyData(){
		HttpTask task = new HttpTask(getCurrentActivity()){
			@Override
			public void onStart() {
			}
			@Override
			public void onProgress(int total, int progress) {
			}
			@Override
			public void onError(HttpError error) {
				if(101 == error.getErrorCode()){
					//network error
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
			@Override
			public void onEnd(HttpResult result) {
				if (null != result && null != result.getJsonObject()) {
					JSONObjectProxy json = result.getJsonObject();
					int success = json.getIntOrNull("success");
					json.getStringOrNull("message");
					if(success == 0){
						JSONArrayPoxy dataArray = json.getJSONArrayOrNull("data");
						
						List<ReplyInfo> mReplyList = new ArrayList<ReplyInfo>();
						contentList.clear();
						try {
							// The proxy array is re-parsed through its string form to get a plain
							// JSONArray.
							JSONArray replyArray = new JSONArray(dataArray.toString());
							int i = 0;
							while ( i < replyArray.length()) {
								// A JSONException on any element ends the loop before the insert,
								// so a reply with one bad entry out of three stores nothing.
								JSONObject obj = (JSONObject) replyArray.get(i);
								//将快捷回复内容保存到数据库中
								ReplyInfo info = new ReplyInfo();
								info.setContent(obj.getString("content"));
								info.setUpdate_at(System.currentTimeMillis());
								info.setUser_id(getUser_id());
								mReplyList.add(info);
								i += 1;
							} // end while
							ReplyDBHelper.insert(mReplyList, getCurrentActivity());
							getReplyData();
							updateView();
						} catch (JSONException e) {
							e.printStackTrace();
						}
						
					} // end if
				} // end if
			}
		};
		task.setShow_progressbar(true);
		HttpSetting setting = new HttpSetting();
		setting.setFunctionId("doctors/quick_reply");
		setting.setUrl("https://work.example/dapi/v3/");
		setting.setType(ConstHttpProp.TYPE_JSON);
		task.executes(setting);		
	}
	
	//刷新视图
	private void updateView(){
		// A new adapter is bound on every refresh instead of notifying the old one; it maps the
		// "content" key to the row's text view.
		SimpleAdapter adapter = new SimpleAdapter(getCurrentActivity(), contentList, 
				R.layout.chat_reply_quick_text, new String[]{"content"}, 
				new int[]{R.id.chat_reply_quick_text});
		listView.setAdapter(adapter);
	}
}
