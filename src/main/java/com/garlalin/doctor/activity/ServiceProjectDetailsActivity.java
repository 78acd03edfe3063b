/*
 * Edits one consultation service of a doctor (its on/off state and price) and uploads the whole
 * service list. The item and the full list arrive as intent extras; init() reads them, builds the
 * views, then fills them from the item. Saving, from the title button or from the unsaved-changes
 * dialog, writes the edited values into the list entry whose service code matches the item and
 * posts every entry as JSON. A success reply returns RESULT_OK and closes the page. If either
 * extra is missing, saving only shows failure messages and closes the page.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ServicesProjectInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MySlipSwitch;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ServiceProjectDetailsActivity extends BaseActivity {
	/**
	 * The item being edited. It is matched against entries of infos by its service code, not by
	 * reference, and its own fields are never changed here.
	 */
	private ServicesProjectInfo info;
	/**
	 * Full service list sent to the server on save; the matching entry is updated in place before
	 * the list is turned into JSON.
	 */
	private List<ServicesProjectInfo> infos;
	private MySlipSwitch togglebtn;//开关
	private TextView type,type1;
	private EditText price;
	private RelativeLayout price_item;
	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.service_project_details_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		getIntentData();
		
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			// Leaves without asking when there is no item, the price text is empty, or both price
			// and switch still equal the item's values. For example, with item price 10 and
			// enabled, a box showing "10" and the switch on closes at once, while "20" opens the
			// save dialog.
			@Override
			public void onClick(View v) {
				//未更改保存直接回退
				if(info==null||StringUtils.isEmpty(price.getText().toString())||(info.getPrice()==Integer.valueOf(price.getText().toString())&&info.isEnable()==togglebtn.getSwitchState())){
					finish();
					//更改时提示保存
				}else{
					showDialog();
				}
			}
		});

		setTitleBtnRight(R.string.save, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				save();
			}
		});

		// initView must run before initViewData because it binds the views the latter fills. Its
		// default price "10" stays only when no item extra was passed.
		initView();
		initViewData();
	}
	private void initViewData(){
		if(info!=null){
			if(info.getService().equals("im")){
				setTitleText(R.string.graphic_consultation);
				type1.setText(R.string.graphic_consultation);
				type.setText(R.string.set_graphic_consultation_price);
			}else if(info.getService().equals("phone")){
				setTitleText(R.string.telephone_consultation);
				type1.setText(R.string.telephone_consultation);
				type.setText(R.string.set_telephone_consultation_price);
			}else if(info.getService().equals("booking")){
				setTitleText(R.string.outpatient_appointment);
				type1.setText(R.string.outpatient_appointment);
				price_item.setVisibility(View.GONE);
			}
			// Overrides the visibility set above, so the price row shows only for an enabled
			// service other than booking. An enabled phone service shows it; a disabled im service
			// or any booking hides it.
			if (info.isEnable() && (!info.getService().equals("booking"))){
				price_item.setVisibility(View.VISIBLE);
			}else{
				price_item.setVisibility(View.GONE);
			}
			price.setText(String.valueOf(info.getPrice()));
			// Puts the cursor after the last digit so typing appends to the price.
			price.setSelection(price.getText().toString().length());
			togglebtn.updateSwitchState(info.isEnable());
		}
	}
	/**
	 * 提示保存的dialog
	 *
	 */
	private void showDialog() {
		// The custom layout is set on the window after show(), replacing the default alert
		// content.
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口里的内容,编辑框,按钮提示
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("项目");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("保存此次修改吗?");
		Button ok = (Button)window.findViewById(R.id.ok);
		ok.setText("保存");
		Button cancle = (Button)window.findViewById(R.id.cancle);
		cancle.setText("不保存");
		ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// save() sends its request asynchronously, so dismissing here does not wait for
				// the reply. The page closes later only on a success reply or when the extras are
				// missing.
				save();
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Discards the edits: nothing is written to the list or sent.
				finish();
				dlg.dismiss();
			}
		});
		// 让提示框一直显示软键盘（仅dialog，activity使用android:windowSoftInputMode）。
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}
	private void getIntentData(){
		info=getIntent().getParcelableExtra("services_details");
		infos = getIntent().getParcelableArrayListExtra("services_list");
	}
	private void initView(){
		togglebtn = (MySlipSwitch) findViewById(R.id.togglebtn);
		// The listener reads price_item only when a switch happens, so it can be registered before
		// that view is looked up below.
		togglebtn.setOnSwitchListener(new MySlipSwitch.OnSwitchListener() {
			@Override
			public void onSwitched(boolean isSwitchOn) {
				if(isSwitchOn){
					if (info != null && info.getService().equals("booking")) {
						price_item.setVisibility(View.GONE);
					}else{
						price_item.setVisibility(View.VISIBLE);
					}
				}else{
					price_item.setVisibility(View.GONE);
					togglebtn.updateSwitchState(false);
				}
			}
		});
		price_item = (RelativeLayout) findViewById(R.id.price_item);
		type1 = (TextView) findViewById(R.id.type1);
		type = (TextView) findViewById(R.id.type);
		price = (EditText) findViewById(R.id.price);
		price.setText("10");
		price.setSelection("10".length());
	}
	/**
	 * 检查输入是否合法
	 * @return  合法返回true，非法返回false
	 */
	private boolean checkInput() {
		// Missing extras fail validation for every service. Booking skips the price check because
		// it has no price row.
		if(infos==null||info==null){
			Toast.makeText(getCurrentActivity(), "保存失败,请重试", Toast.LENGTH_SHORT).show();
			return false;
		}
		if(!info.getService().equals("booking")){
			if (price.getText() == null || "".equals(price.getText().toString().trim())) {
				Toast.makeText(this, type.getText().toString() + "定价不能为空", Toast.LENGTH_SHORT).show();
				return false;
			}
		}
		return true;
	}
	/**
	 * 保存
	 */
	private void save() {
		if(checkInput()){
			for (ServicesProjectInfo servicesInfo : infos) {
				if(info.getService().equals(servicesInfo.getService())){
					servicesInfo.setEnable(togglebtn.getSwitchState()); 
					if(!info.getService().equals("booking")){
						// Booking keeps its stored price; other services take the typed value,
						// which checkInput has required to be non-blank.
						servicesInfo.setPrice(Integer.parseInt(price.getText().toString()));
					}
					break;
				}
			}

			JSONObject jsonobject = new JSONObject();
			JSONArray jsonArray = new JSONArray();
			// Every entry, edited or not, is sent with price, enable and service, so the server
			// receives the complete list.
			for (ServicesProjectInfo info : infos) {// 将所有服务项转换为json字符串
				JSONObject jo = new JSONObject();
				try {
					jo.put("price", info.getPrice());
					jo.put("enable", info.isEnable());
					jo.put("service", info.getService());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				jsonArray.put(jo);
			}
			try {
				jsonobject.put("services", jsonArray);
			} catch (JSONException e1) {
				e1.printStackTrace();
			}


			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {

				}

				@Override
				public void onProgress(int totalLength, int finishedLength) {

				}

				@Override
				public void onError(HttpError httpError) {
					// Only error code 101 produces a message; other errors end without feedback
					// and the page stays open.
					if(httpError!=null && httpError.getErrorCode() == 101){
						Toast.makeText(getCurrentActivity(), "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onEnd(HttpResult httpResult) {
					if (httpResult != null) {
						if (httpResult.getJsonObject() != null) {
							JSONObjectProxy jSONObjectProxy = httpResult
									.getJsonObject();
							int success = jSONObjectProxy
									.getIntOrNull("success");
							String message = jSONObjectProxy
									.getStringOrNull("message");
							JSONArrayPoxy data = jSONObjectProxy
									.getJSONArrayOrNull("data");

							// Success needs both success equal to 0 and a data array; otherwise
							// the server's message is shown.
							if (success == 0 && data != null) {
								if(infos==null||info==null){
									return;
								}
								// Writes the switch and price into the list again, as they are
								// when the reply arrives, then reports success to the caller.
								for (ServicesProjectInfo servicesInfo : infos) {
									if(info.getService().equals(servicesInfo.getService())){
										servicesInfo.setEnable(togglebtn.getSwitchState());
										if(!info.getService().equals("booking")){
											servicesInfo.setPrice(Integer.parseInt(price.getText().toString()));
										}
										break;
									}
								}
								setBackResultIntent();
							} else {
								Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
							}
						}
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setJsonParams(jsonobject.toString());// 参数设置--json
			// 格式
			httpSetting.setFunctionId("doctors/services_status");// 接口名
			httpSetting.setUrl("https://api.doctor-service.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}else{
			// Invalid input shows a message without sending anything; the page closes only when the
			// extras are missing.
			Toast.makeText(getCurrentActivity(), "保存失败，请重试", Toast.LENGTH_SHORT).show();
			if(infos==null||info==null){
				finish();
			}
		}
	}
	/**
	 * 返回保存成功的结果并关闭页面
	 */
	private void setBackResultIntent() {
		// The result intent carries no extras; only RESULT_OK tells the caller the save succeeded.
		Intent intent = new Intent();
		setResult(RESULT_OK, intent);
		finish();
	}
}
