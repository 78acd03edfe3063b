/*
 * Shows the user's bank card read-only. init takes the card passed in the 'bank_card' extra, and
 * initView fills the text views from it before requesting the current card from the server. A
 * successful response replaces bank_card_info, caches it locally as JSON under
 * 'user_bank_card_type', and refills the views through setView.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.BankCardInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientHotchpotchDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

public class MyBankUneditableActivity extends BaseActivity {
	private TextView card_holder_name;
	private TextView id_card;
	private TextView issuing_bank_name;
	private TextView bank_card_num;
	private TextView sub_branch;
	private BankCardInfo bank_card_info;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.my_bank_uneditable_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// May be null when the activity starts without the extra; the fields then stay empty until
		// the server answers.
		bank_card_info = getIntent().getParcelableExtra("bank_card");
		
		setTitleText(R.string.bank_card);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		card_holder_name = (TextView) findViewById(R.id.card_holder_name);
		id_card = (TextView) findViewById(R.id.id_card);
		issuing_bank_name = (TextView) findViewById(R.id.issuing_bank_name);
		bank_card_num = (TextView) findViewById(R.id.bank_card_num);
		sub_branch = (TextView) findViewById(R.id.sub_branch);
		// Passed-in data is shown first, so the screen is not blank while the request runs.
		setView();
		loadBankCard();
	}
	
	private void setView() {
		// A card without a holder counts as empty, and nothing is written.
		if (bank_card_info != null && bank_card_info.getCard_holder() != null) {
			card_holder_name.setText(bank_card_info.getCard_holder());
			id_card.setText(bank_card_info.getId_number());
			issuing_bank_name.setText(bank_card_info.getDeposit_bank());
			bank_card_num.setText(StringUtils.formBankCard(bank_card_info.getCard_number()));
			sub_branch.setText(bank_card_info.getBank_branch());
		}
	}
	
	private void loadBankCard() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int current, int total) {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if(httpResult != null && httpResult.getJsonObject() != null){
					JSONObjectProxy jSONObjectProxy=httpResult.getJsonObject();
					// success 0 means the card was returned; other values show the server's
					// message.
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if(success == 0){
						JSONObjectProxy data = jSONObjectProxy.getJSONObjectOrNull("data");
						// Without a data object, the views keep what the extra supplied.
						if (data != null) {
							Gson gson = new Gson();
							bank_card_info = gson.fromJson(data.toString(), BankCardInfo.class);
							if (bank_card_info != null) {
								String bank_card = new Gson().toJson(bank_card_info);
								PatientHotchpotchDBHelper.insertContent(getUser_name(), 0, "user_bank_card_type", bank_card, getCurrentActivity());
							}
							setView();
						}
					}else {
						Toast.makeText(getCurrentActivity(), message,Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if(httpError==null){
					return;
				}
				// Only code 101 is reported; other errors leave the screen as it is.
				if (httpError.getErrorCode()==101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("bank_cards");
		httpSetting.setUrl("https://work.doctor-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// Type 1 with no JSON body, unlike the type 2 submit in MyBankActivity.
		httpSetting.setHttp_type(1);
		httpTask.executes(httpSetting);
	}

}
