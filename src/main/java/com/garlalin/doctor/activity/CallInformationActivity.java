/*
 * Shows a doctor's list of schedule entries (type, weekday, duration, location, price) and a memo
 * text, each fetched from the server when the screen opens. Tapping a row opens an edit screen and
 * adding opens a create screen. Their results come back through onActivityResult, which patches
 * the adapter in place, so the list is not reloaded. A long press opens a confirm dialog whose OK
 * sends a delete request, and the row is removed only after the server reports success. The
 * adapter, the request codes and the single reused dialog are shared by all these paths.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.VisitAdapter;
import com.garlalin.doctor.bean.CallInfoBean;
import com.garlalin.doctor.bean.CallInfomation;
import com.garlalin.doctor.bean.CiMemo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.CiMemoDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class CallInformationActivity extends BaseActivity {
	/**
	 * Holds the rows; positions handed to the edit screen and to delete index into this adapter,
	 * so they stay valid only while its data is unchanged.
	 */
	private VisitAdapter adapter;
	private TextView text_visit_tips;
	private ListView listView;
	/**
	 * Request codes let onActivityResult tell the three child screens apart; the three values must
	 * stay distinct.
	 */
	private int REQUEST_VISIT_TIPS = 1;
	private int REQUEST_CALL_INFORMATION = 2;
	private int REQUEST_UPDATE_CALL_INFO = 3;
	/**
	 * One dialog built in initView and reused by every long press; showDialog rebinds its buttons
	 * each time.
	 */
	private AlertDialog dlg;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.call_information_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.call_information);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				CallInformationActivity.this.finish();
			}
		});
		adapter=new VisitAdapter(getCurrentActivity());
		// Must run before getCimemo and setAdapter, because the memo response writes to
		// text_visit_tips and listView is assigned here.
		initView();
		getCimemo();
		listView.setAdapter(adapter);
		// The response replaces the adapter's data, so the adapter has to be attached first for
		// the rows to appear.
		loadCallInfo();
		// 给listview增加单击监听事件
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CallInfoBean infomation = adapter.getItem(position);
				Intent intent = new Intent(CallInformationActivity.this,
						UpdateCallInformationActivity.class);
				intent.putExtra("update_call_info", infomation);
				// The position travels to the edit screen and back, so onActivityResult can update
				// or delete the same row.
				intent.putExtra("position", position);
				startActivityForResult(intent, REQUEST_UPDATE_CALL_INFO);
			}
		});
		listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Returning true marks the long press as consumed, so the item click does not also
				// open the edit screen.
				showDialog(position, adapter.getItem(position).getId());
				return true;
			}
		});
	}

	private void initView() {
		dlg = new AlertDialog.Builder(this).create();
		text_visit_tips = (TextView) findViewById(R.id.visit_tips);
		listView = (ListView) findViewById(R.id.call_information_list);
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.call_hint_layout:
			Intent intent = new Intent(getCurrentActivity(),
					EditVisitTipsActivity.class);
			startActivityForResult(intent, REQUEST_VISIT_TIPS);
			break;
		case R.id.add_call_information:
			Intent intent2 = new Intent(getCurrentActivity(),
					AddCallInformationActivity.class);
			startActivityForResult(intent2, REQUEST_CALL_INFORMATION);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored; for RESULT_OK, data is read without a null check.
		if (resultCode == RESULT_OK) {
			if (requestCode == REQUEST_VISIT_TIPS) {
				String visit_tips = data.getStringExtra("visit_tips");
				if (visit_tips != null) {
					text_visit_tips.setText(visit_tips);
				}
			} else if (requestCode == REQUEST_CALL_INFORMATION) {
				CallInfoBean info = data.getParcelableExtra("call_info");
				adapter.addData(info);
			} else if (requestCode == REQUEST_UPDATE_CALL_INFO) {
				// Flag 1 replaces the row at the returned position and flag 2 removes it; a
				// missing flag defaults to 0 and changes nothing, and a missing position defaults
				// to row 0.
				int flag = data.getIntExtra("flag", 0);
				int position = data.getIntExtra("position", 0);
				if (flag == 1) {
					CallInfoBean info =data.getParcelableExtra("call_info");
					adapter.updateData(info, position);
				}else if(flag==2){
					adapter.deleteData(position);
				}
			}

		}
	}

	/**
	 * 获取出诊信息
	 */
	private void loadCallInfo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
				
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObject = httpResult.getJsonObject();
					int success = jsonObject.getIntOrNull("success");
					String message = jsonObject.getStringOrNull("message");
					JSONArrayPoxy data = jsonObject.getJSONArrayOrNull("data");
					// A success value of 0 means OK; any other value shows the server message
					// instead.
					if (success == 0 && data != null) {
						List<CallInfoBean> infos=new ArrayList<CallInfoBean>();
						for (int i = 0; i < data.length(); i++) {
							JSONObject obj=data.getJSONObjectOrNull(i);
							CallInfoBean bean=new CallInfoBean();
							CallInfomation info=new CallInfomation();
							info.setCi_type(obj.optString("ci_type"));
							info.setWeekday(obj.optString("weekday"));
							info.setDuration(obj.optString("duration"));
							// optString returns the text "null" for a JSON null, so that case is
							// shown as an empty location.
							info.setLocation(obj.optString("location").equals("null")?"":obj.optString("location"));
							// optDouble yields NaN when price is missing or not numeric.
							info.setPrice(obj.optDouble("price"));
							bean.setCallInfomation(info);
							bean.setId(obj.optInt("id"));
							infos.add(bean);
						}
						// An empty array leaves the existing rows untouched instead of clearing
						// them.
						if(infos!=null&&infos.size()>0){
							adapter.setData(infos);
						}
					}else {
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 is reported to the user; other failures are silent.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int arg0, int arg1) {
				
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("call_informations");
		httpSetting.setUrl("https://api.doctor-app.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// The memo request uses the same Http_type 1 as this one, while delete uses 4.
		httpSetting.setHttp_type(1);
		httpTask.executes(httpSetting);
	}

	/**
	 * 获取出诊叮嘱
	 */
	private void getCimemo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObject = httpResult.getJsonObject();
					int success = jsonObject.getIntOrNull("success");
					String message = jsonObject.getStringOrNull("message");
					JSONObjectProxy data = jsonObject.getJSONObjectOrNull("data");
					if (success == 0 && data != null) {
						Gson gson=new Gson();
						// The data object is mapped onto CiMemo by Gson, shown in the memo view,
						// then stored locally under the current user id.
						CiMemo ciMemo=gson.fromJson(data.toString(),
						new TypeToken<CiMemo>(){}.getType());
						if(ciMemo!=null){
							text_visit_tips.setText(ciMemo.getCi_memo());
						}
						CiMemoDBHelper.insertCiMemo(ciMemo, getCurrentActivity(), getUser_id());
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(),
							"网络错误，请稍后再试",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int arg0, int arg1) {

			}
		};
		HttpSetting httpSetting = new HttpSetting();
		// For user id 7 the function id becomes "clinic/doctors/7/ci_memo".
		httpSetting.setFunctionId("clinic/doctors" + "/" + getUser_id()
				+ "/ci_memo");
		httpSetting.setUrl("https://api.doctor-app.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);
		httpTask.executes(httpSetting);
	}
	
	/**
	 * 删除出诊信息
	 */
	public void delete(final int position,int id) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null
							&& httpResult.getJsonObject() != null) {
						JSONObjectProxy jsonObject = httpResult.getJsonObject();
						int success = jsonObject.getIntOrNull("success");
						String message = jsonObject.getStringOrNull("message");
						if (success == 0) {
							adapter.deleteData(position);
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError(HttpError httpError) {
					if (httpError != null
							&& httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(),
								"网络错误，请稍后再试",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int arg0, int arg1) {

				}
			};
			HttpSetting httpSetting = new HttpSetting();
			// For id 12 the function id becomes "call_informations/12".
			httpSetting.setFunctionId("call_informations/" + id);
			httpSetting.setUrl("https://api.doctor-app.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(4);
			httpTask.executes(httpSetting);
		}
		/**
		 * 显示删除确认对话框
		 */
		public void showDialog(final int position,final int id) {
			// The dialog is shown before its window content is replaced, and both listeners
			// capture this call's position and id.
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_layout);
			TextView text_title = (TextView) window.findViewById(R.id.title);
			text_title.setText(R.string.delete);
			TextView content = (TextView) window.findViewById(R.id.content);
			content.setText("确认删除该条出诊信息？");
			TextView cancle = (TextView) window.findViewById(R.id.cancle);
			TextView ok = (TextView) window.findViewById(R.id.ok);
			cancle.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dlg.cancel();
				}
			});

			ok.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The delete request is sent and the dialog closes at once, without waiting
					// for the response.
					delete(position,id);
					dlg.dismiss();
				}
			    });
			}
}
