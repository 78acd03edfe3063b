/*
 * Adds a visit-schedule entry made of a weekday, a time slot, a clinic type, an optional price and
 * an optional location. The public onClick dispatches on view id: showSelectDialog builds a
 * SelectStringActivity intent into the shared intent field, and onClick then starts it with that
 * row's request code. onActivityResult uses the code to route the chosen value back to the right
 * TextView. save validates the form, builds a CallInfomation wrapped in Call_Info_Json, serializes
 * it with Gson and posts it under function id "call_informations". On success it returns a
 * CallInfoBean carrying the server id. The back button asks whether to save only when checkChange
 * finds a difference from the initial values.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.bean.CallInfoBean;
import com.garlalin.doctor.bean.CallInfomation;
import com.garlalin.doctor.bean.Call_Info_Json;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

public class AddCallInformationActivity extends BaseActivity {
	private TextView date;
	private TextView time_slot;
	private TextView clinic_style;

	private EditText price;
	private EditText site;

	/**
	 * Shared between showSelectDialog, which only fills it, and onClick, which starts it
	 * immediately afterwards; each row tap replaces it.
	 */
	private Intent intent;
	
	/**
	 * Created once in initView and reused each time showBackDialog runs.
	 */
	private AlertDialog dlg;

	String[] titles;

	/**
	 * The request codes tell onActivityResult which of the three rows a picker result belongs to.
	 */
	private int REQUEST_DATE = 1;
	private int REQUEST_TIME_SLOT = 2;
	private int REQUEST_CLINIC_STYLE = 3;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_call_information_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.new_add_call_information);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				if(checkChange()){
					showBackDialog();
				}else{
					finish();
				}
			}
		});
		setTitleBtnRight(R.string.save, new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				save();
				
			}
		});
		initView();
	}

	private void initView() {
		dlg =  new AlertDialog.Builder(this).create();
		date = (TextView) findViewById(R.id.date);
		time_slot = (TextView) findViewById(R.id.time_slot);
		clinic_style = (TextView) findViewById(R.id.clinic_style);

		price = (EditText) findViewById(R.id.price);
		site = (EditText) findViewById(R.id.site);
		
		// These defaults are also the baseline checkChange compares against, so changing one here
		// means changing it there too.
		date.setText("星期一");
		time_slot.setText("上午");
		clinic_style.setText("普通门诊");
	}
	/**
	 * Builds the picker intent and stores it in the intent field without starting it. The current
	 * value is added only when it is non-empty; the options array is sent as "display".
	 */
	public void showSelectDialog(String title, String def, String[] str) {
		intent = new Intent(getCurrentActivity(), SelectStringActivity.class);
		intent.putExtra("name", title);
		if (def != null && !def.equals("")) {
			intent.putExtra("value", def);
		}
		intent.putExtra("display", str);

	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode==Activity.RESULT_OK){
			// All three pickers return their choice under "value", and the request code selects
			// the target view. A cancelled picker changes nothing.
			String value = data.getStringExtra("value");
			if (requestCode == REQUEST_DATE) {
				date.setText(value);
			} else if (requestCode == REQUEST_TIME_SLOT) {
				time_slot.setText(value);
			} else if (requestCode == REQUEST_CLINIC_STYLE) {
				// 门诊类别
				clinic_style.setText(value);
			}
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.date_layout:
			// For example, with 星期三 shown, the date picker receives "date", the current value 星期三
			// and the seven weekdays, and its result comes back under REQUEST_DATE (1).
			showSelectDialog("date", date.getText().toString().trim(),
					new String[] { "星期一","星期二","星期三","星期四","星期五","星期六","星期日",});
			startActivityForResult(intent, REQUEST_DATE);
			break;
		case R.id.time_slot_layout:
			showSelectDialog("time_slot", time_slot.getText().toString().trim(),
					new String[] { "上午","下午","夜间",});
			startActivityForResult(intent, REQUEST_TIME_SLOT);
			break;
		case R.id.clinic_style_layout:
			titles = new String[] { "普通门诊",
					"专家门诊", "特需门诊", };

			showSelectDialog("clinic_style",
					clinic_style.getText().toString().trim(), titles);
			startActivityForResult(intent, REQUEST_CLINIC_STYLE);
			break;

		default:
			break;
		}
	}
	
	public void save(){
		// When checkInput fails, nothing is sent and no message is shown.
		if(checkInput()){
			Gson gson = new Gson();
			final CallInfomation info = new CallInfomation();
			
			info.setCi_type(clinic_style.getText().toString().trim());
			info.setWeekday(date.getText().toString().trim());
			info.setDuration(time_slot.getText().toString().trim());
			
			
			// A typed price such as "80" becomes 80.0. Text that will not parse shows a toast and
			// returns before any request is built.
			if(!StringUtils.isEmpty(price.getText().toString().trim())){
				try {
					info.setPrice(Double.valueOf(price.getText().toString().trim()));
				} catch (NumberFormatException e) {
					Toast.makeText(getCurrentActivity(), "价格格式不正确",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}else{
				// -1 stands for no price given
				info.setPrice(-1.0);
			}
			String location = site.getText().toString().trim();
			// A blank location is not set on the object at all.
			if(!StringUtils.isEmpty(location)){
				info.setLocation(location);
			}
	
			Call_Info_Json json = new Call_Info_Json();
			json.setCall_information(info);
			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {

				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null && httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
						int success = jSONObjectProxy.getIntOrNull("success");
						String message = jSONObjectProxy.getStringOrNull("message");
						JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
						// Success needs both success 0 and a "data" object. The server's id is
						// joined with the submitted info into a CallInfoBean, which goes back to
						// the caller as the "call_info" extra.
						if (success == 0&&data!=null) {
							int id = data.getIntOrNull("id");
							Intent intent = new Intent();
							CallInfoBean info_bean = new CallInfoBean();
							info_bean.setCallInfomation(info);
							info_bean.setId(id);
							intent.putExtra("call_info", info_bean);
							
							setResult(Activity.RESULT_OK, intent);
							finish();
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
					if (httpError != null) {
						// Errors other than code 101 pass without any message.
						if (httpError.getErrorCode() == 101) {
							Toast.makeText(getCurrentActivity(),
									"网络错误，请稍后再试", Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting(); 
			httpSetting.setJsonParams(gson.toJson(json));
			httpSetting.setFunctionId("call_informations");
			httpSetting.setUrl("https://work.doctorapp.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
			
		}
		
	}
	
	/**
	 * The weekday, time slot and clinic type must be non-empty after trimming; price and location
	 * are optional.
	 */
	private boolean checkInput(){
		if(StringUtils.isEmpty(date.getText().toString().trim())||
				StringUtils.isEmpty(time_slot.getText().toString().trim()) ||
				StringUtils.isEmpty(clinic_style.getText().toString().trim())
				){
			return false;
		}else{
			return true;
		}
		
	}
	/**
	 * The custom layout is installed after show(), because an AlertDialog builds its own content
	 * when first shown. "No save" dismisses the dialog and finishes the screen. "Save" dismisses
	 * it and runs save, which closes the screen only after the server accepts the entry.
	 */
	public void showBackDialog(){
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window
				.findViewById(R.id.title);
		title.setText(R.string.save);
		TextView content = (TextView) window
				.findViewById(R.id.content);
		content.setText("是否保存该条出诊信息？");
		TextView cancle = (TextView) window
				.findViewById(R.id.cancle);
		TextView ok = (TextView) window
				.findViewById(R.id.ok);
		cancle.setText(R.string.no_save);
		ok.setText(R.string.save);
		cancle.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				finish();
				
			}
		});
		ok.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dlg.dismiss();
				save();
				
			}
		});
	}
	/**
	 * Returns true when any field differs from its initial value: the three texts set in initView,
	 * or an empty price or location.
	 */
	private boolean checkChange(){
		if(!date.getText().equals("星期一")||
				!time_slot.getText().equals("上午")||
				!clinic_style.getText().equals("普通门诊")||
				!price.getText().toString().equals("")||
				!site.getText().toString().equals("")){
			return true;
		}
		return false;
	}
}
