/*
 * Shows one existing call-information entry (weekday, time slot, clinic type, price, location),
 * lets the user edit or delete it, and reports the outcome to the launching screen. init reads the
 * entry and its list position from the Intent, and initView fills the fields from them. A tap on a
 * selector row goes through onClick, then showSelectDialog, then startActivityForResult, and
 * onActivityResult writes the picked string back into the row. save and delete both call the
 * server path "call_informations/<id>" with HTTP types 3 and 4; on success each returns RESULT_OK
 * with a "flag" extra and the position. Back asks whether to save only when checkChanged finds an
 * edit.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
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

/**出诊信息详情和修改页面
 */
public class UpdateCallInformationActivity extends BaseActivity{

	private EditText price, site;
	/** 出诊日期 */
	private TextView date;
	/** 时间段 */
	private TextView time_slot;
	/** 门诊种类 */
	private TextView clinic_style;
	
	private Button btn_delete;
	
	/**
	 * Entry passed in as "update_call_info"; its id builds the request path for both save and
	 * delete, so it must be non-null from init onward.
	 */
	private CallInfoBean bean;
	/**
	 * Baseline values from the entry; checkChanged compares the fields against it, and when it is
	 * null any typed text counts as a change.
	 */
	private CallInfomation info;
	
	/**
	 * Request codes that let onActivityResult tell which selector row launched
	 * SelectStringActivity.
	 */
	private int REQUEST_DATE = 1;
	private int REQUEST_TIME_SLOT = 2;
	private int REQUEST_CLINIC_STYLE = 3;
	
	/**更新或添加*/
	private int update = 1;
	
	/**删除*/
	private int delete = 2;
	
	/**
	 * Filled by showSelectDialog and consumed right after by startActivityForResult in onClick, so
	 * those two calls must stay paired.
	 */
	private Intent intent;
	/**
	 * One dialog shared by the delete prompt and the back prompt; each show replaces its content
	 * and listeners.
	 */
	private AlertDialog dlg;
	
	String[] titles;
	/**
	 * Kept as a field so the asynchronous onEnd of save can put the submitted values into the
	 * result bean.
	 */
	private CallInfomation new_info;
	
	/**
	 * Index of the entry in the caller's list (0 when absent), passed back unchanged so the caller
	 * can update or remove that row.
	 */
	private int position;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.add_call_information_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		
		bean = getIntent().getParcelableExtra("update_call_info");
		
		position = getIntent().getIntExtra("position", 0);
		
		setTitleText(R.string.update_call_information);
		
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				if(checkChanged()){
					showBackDialog();
				}else{
					finish();
				}
				
			}
		});
		
		setTitleBtnRight(R.string.save, new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				save();
				
			}
		});
		
		initView();
	}
	
	private void initView(){
		
		dlg = new AlertDialog.Builder(this).create();
		date = (TextView) findViewById(R.id.date);
		time_slot = (TextView) findViewById(R.id.time_slot);
		clinic_style = (TextView) findViewById(R.id.clinic_style);
		
		price = (EditText) findViewById(R.id.price);
		site = (EditText) findViewById(R.id.site);
		
		info = bean.getCallInfomation();
		
		if(info != null){
			date.setText(info.getWeekday()==null?"":info.getWeekday());
			time_slot.setText(info.getDuration()==null?"":info.getDuration());
			clinic_style.setText(info.getCi_type()==null?"":info.getCi_type());
			// A price of -1 means "no price" and shows as empty text; save maps empty text back to
			// -1, so the round trip keeps it.
			price.setText(info.getPrice()==-1?"":String.valueOf(info.getPrice()));
			
			// Moves the cursor to the end of the prefilled text.
			price.setSelection(price.getText().length());
			
			site.setText(info.getLocation()==null?"":info.getLocation());
			site.setSelection(site.getText().length());
		}
		
		btn_delete = (Button) findViewById(R.id.btn_delete);
		btn_delete.setVisibility(View.VISIBLE);
		btn_delete.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				showDialog();
				
			}
		});
	}
	
	/**
	 * Only prepares the field intent; it does not start anything. The current value is added only
	 * when non-empty, and the caller must then call startActivityForResult.
	 */
	public void showSelectDialog(String name, String value, String[] display){
		
		intent = new Intent(getCurrentActivity(), SelectStringActivity.class);
		intent.putExtra("name", name);
		if (value != null && !value.equals("")) {
			intent.putExtra("value", value);
		}
		intent.putExtra("display", display);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// A cancelled selection leaves the field unchanged.
		if (resultCode == Activity.RESULT_OK) {
			String value = data.getStringExtra("value");
			if (requestCode == REQUEST_DATE) {
				date.setText(value);
			} else if (requestCode == REQUEST_TIME_SLOT) {
				time_slot.setText(value);
			} else if (requestCode == REQUEST_CLINIC_STYLE) {
				clinic_style.setText(value);
			} 
		}
	}
	
	
	/**
	 * Handles taps on the three selector rows by view id; each row offers a fixed list of choices
	 * and its own request code.
	 */
	public void onClick(View view){
		switch (view.getId()) {
		case R.id.date_layout:
			
			showSelectDialog("date", date.getText().toString().trim(), 
					new String[] { "星期一", "星期二", "星期三", "星期四", "星期五", "星期六", "星期日" });
			
			startActivityForResult(intent, REQUEST_DATE);
			
			break;
		case R.id.time_slot_layout:
			
			showSelectDialog("time_slot", time_slot.getText().toString().trim(), 
					new String[] { "上午", "下午", "夜间" });
			
			startActivityForResult(intent, REQUEST_TIME_SLOT);
			
			break;
		case R.id.clinic_style_layout:
			
			titles = new String[] { "普通门诊", "专家门诊", "特需门诊"};
			showSelectDialog("clinic_style", clinic_style.getText().toString().trim(), 
					titles);
			
			startActivityForResult(intent, REQUEST_CLINIC_STYLE);
			
			break;
		default:
			break;
		}
	}
	
	/**
	 * Returns silently when checkInput fails. Price text maps as follows: empty becomes -1, "12.5"
	 * becomes 12.5, and "abc" shows a toast and sends nothing.
	 */
	public void save(){
		
		if(checkInput()){
			
			Gson gson = new Gson();
			new_info = new CallInfomation();
			
			new_info.setCi_type(clinic_style.getText().toString().trim());
			new_info.setWeekday(date.getText().toString().trim());
			new_info.setDuration(time_slot.getText().toString().trim());
			String price_string = price.getText().toString().trim();
			
			if(price_string.equals("")){
				new_info.setPrice(-1);
			}else{
				try {
					new_info.setPrice(Double.valueOf(price_string));
				} catch (NumberFormatException e) {
					Toast.makeText(getCurrentActivity(), "价格格式不正确",
							Toast.LENGTH_SHORT).show();
					return;
				}
			}
			
			String location = site.getText().toString().trim();
			// An empty location is left unset on new_info rather than stored as an empty string.
			if(!StringUtils.isEmpty(location)){
				new_info.setLocation(location);
			}
			
			Call_Info_Json json = new Call_Info_Json();
			json.setCall_information(new_info);	
			
			HttpTask httpTask = new HttpTask(getCurrentActivity()){

				@Override
				public void onStart() {
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult!=null&&httpResult.getJsonObject()!=null) {
						JSONObjectProxy jSONObjectProxy=httpResult.getJsonObject();
						int success=jSONObjectProxy.getIntOrNull("success");
						String message=jSONObjectProxy.getStringOrNull("message");
						JSONObjectProxy data=jSONObjectProxy.getJSONObjectOrNull("data");
						// Success requires success == 0 and a data object. The result bean pairs
						// new_info with the id the server returns, and the flag marks it as an
						// update.
						if(success==0&&data!=null){
							Intent intent = new Intent();
							CallInfoBean bean = new CallInfoBean();
							bean.setCallInfomation(new_info);
							bean.setId(data.optInt("id"));
							intent.putExtra("call_info", bean);
							intent.putExtra("position", position);
							
							intent.putExtra("flag", update);
							
							setResult(Activity.RESULT_OK, intent);
							finish();
						}else{
							Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onError(HttpError httpError) {
					// Only error code 101 produces a toast; other errors leave the screen silently
					// unchanged.
					if(httpError!=null&&httpError.getErrorCode()==101){
						Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int progress, int max) {
				}
				
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(gson.toJson(json));
			// The path uses the original entry's id, and the same path is used by delete, which
			// differs only by HTTP type 4 and by having no JSON body.
			httpSetting.setFunctionId("call_informations/" + bean.getId());
			httpSetting.setUrl("https://work.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(3);
			httpTask.executes(httpSetting);
			
		}
	}
	
	/**
	 * Price and location are optional; only the three selector values must be non-empty after
	 * trimming.
	 */
	private boolean checkInput(){
		
		return !StringUtils.isEmpty(date.getText().toString().trim()) && 
				!StringUtils.isEmpty(time_slot.getText().toString().trim()) && 
				!StringUtils.isEmpty(clinic_style.getText().toString().trim());
	}
	
	/**
	 * On success the result carries only the delete flag and the position, with no bean.
	 */
	public void delete(){
		
		HttpTask httpTask = new HttpTask(getCurrentActivity()){

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult!=null&&httpResult.getJsonObject()!=null) {
					JSONObjectProxy jSONObjectProxy=httpResult.getJsonObject();
					int success=jSONObjectProxy.getIntOrNull("success");
					String message=jSONObjectProxy.getStringOrNull("message");
					if(success==0){
						Toast.makeText(getCurrentActivity(), "删除成功!", Toast.LENGTH_SHORT).show();
						Intent intent = new Intent();
						intent.putExtra("flag", delete);
						intent.putExtra("position", position);
						setResult(Activity.RESULT_OK, intent);
						finish();
						
					}else{
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
					}
					
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if(httpError!=null&&httpError.getErrorCode()==101){
					Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
			
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("call_informations/" + bean.getId());
		httpSetting.setUrl("https://work.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(4);
		httpTask.executes(httpSetting);
		
	}
	
/**
 * show() comes before replacing the window content because the AlertDialog sets up its own content
 * when first shown; the custom layout is installed afterwards.
 */
public void showDialog(){
		
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
		window.setContentView(R.layout.dialog_layout);
		((TextView) window.findViewById(R.id.title)).setText(R.string.delete);
		((TextView) window.findViewById(R.id.content)).setText("确认删除该条出诊信息？");
		TextView cancel = (TextView) window.findViewById(R.id.cancle);
		TextView confirm = (TextView) window.findViewById(R.id.ok);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.cancel();

			}
		});
		confirm.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// The delete request is sent before the dialog closes; the activity finishes only
				// when the server reports success.
				delete();
				dlg.dismiss();
			}
		});
	}
	
	/**
	 * "No save" discards edits and finishes. "Save" runs save, which finishes only on server
	 * success, so failed validation or a failed request keeps the user on the screen.
	 */
	public void showBackDialog(){
		
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(R.string.save);
		((TextView) window.findViewById(R.id.content)).setText("是否保存此次修改？");
		TextView cancel = (TextView) window.findViewById(R.id.cancle);
		TextView confirm = (TextView) window.findViewById(R.id.ok);
		cancel.setText(R.string.no_save);
		confirm.setText(R.string.save);
		cancel.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {

				dlg.dismiss();
				finish();

			}
		});
		confirm.setOnClickListener(new android.view.View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				save();
			}
		});
	}
	
	/**
	 * With no baseline, any non-empty field counts as a change. Otherwise each text is compared
	 * with its stored value, with null treated as "". The price clause is skipped only when the
	 * field is empty and the stored price is -1; otherwise trimmed text is parsed, with empty
	 * meaning -1. For example, stored 20.0 with field "20" gives no change, while stored 20.0 with
	 * an empty field gives -1 != 20, a change.
	 */
	private boolean checkChanged(){
		
		if(info == null){
			return date.getText().length() > 0 || time_slot.getText().length() > 0 || 
					clinic_style.getText().length() > 0 || price.getText().length() > 0 || 
					site.getText().length() > 0;
		}
		
		// 价格为空时按-1比较，与保存时一致；价格无法解析时按已修改处理
		try {
		return !date.getText().toString().equals(info.getWeekday()==null?"":info.getWeekday()) || 
				!time_slot.getText().toString().equals(info.getDuration()==null?"":info.getDuration()) || 
				!clinic_style.getText().toString().equals(info.getCi_type()==null?"":info.getCi_type()) || 
				(!price.getText().toString().equals("") || info.getPrice()!=-1) && 
				(price.getText().toString().trim().equals("") ? -1.0 : Double.valueOf(price.getText().toString().trim()))!=info.getPrice() ||
				!site.getText().toString().equals(info.getLocation()==null?"":info.getLocation());
		} catch (NumberFormatException e) {
			// Unparsable price text counts as changed, so Back opens the save prompt, and saving
			// then shows the format toast.
			return true;
		}
	}
}
