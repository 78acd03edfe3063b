/*
 * Collects and submits the signed-in user's bank card details: holder name, ID number, issuing
 * bank, card number and sub-branch. init reads intent extras and the local user record, then
 * initView wires the inputs so that focus moves from ID number to card number to sub-branch. The
 * issuing bank comes back from BankListActivity through onActivityResult. save runs
 * validateBankCard and then saveBankCard, which posts the card as JSON. On success it caches the
 * card locally and moves on, depending on showSkip, either to the main screen or to the read-only
 * card screen.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.BankCardInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientHotchpotchDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

public class MyBankActivity extends BaseActivity{
	private UserProfileInfo info;
	private ScrollView scrollView;
	private TextView card_holder_name;
	private EditText id_card;
	private RelativeLayout issuing_bank_layout;
	private TextView issuing_bank_name;
	private EditText bank_card_num;
	private EditText sub_branch;
	private Button saveBtn;
	private String doctor_name;
	/**
	 * Request code for BankListActivity, matched again in onActivityResult.
	 */
	private final int bank_list_requestCode = 1;//银行列表
	private ImageView tips_info;
	/**
	 * Set from the showSkip extra. When true, a skip button replaces back, and a successful save
	 * leads to MainActivity instead of the read-only screen.
	 */
	private boolean showSkip;//是否显示‘跳过’按钮
	/**
	 * Built from the form by saveBankCard, and passed to MyBankUneditableActivity after a
	 * successful save.
	 */
	private BankCardInfo bank_card_info;
	private String id_card_num;

	@Override
	protected void setCurrentContentView() {
		this.setContentView(R.layout.my_bank_layout);
		// The window resizes when the soft keyboard opens, so lower fields stay reachable.
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		doctor_name = getIntent().getStringExtra("doctor_name");
		showSkip = getIntent().getBooleanExtra("showSkip", false);
		id_card_num = getIntent().getStringExtra("id_card_num");
		// May be null when no local record exists; initView checks before reading the name.
		info = UserDBHelper.getUser(getUser_name(),
				getCurrentActivity());
		setTitleText(R.string.bank_card);
		// Exactly one title button is set: back when showSkip is false, skip when it is true.
		if (!showSkip) {
			setTitleLeftBtn(R.string.back, new OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}
		if (showSkip) {
			setTitleBtnRight(R.string.skip, new OnClickListener() {

				@Override
				public void onClick(View v) {
					skip();
				}
			});
		}
		initView();
	}
	
	private void skip(){
		// Only the card number and ID number are checked, so a chosen bank or a typed sub-branch
		// alone leaves without a prompt.
		if (StringUtils.isEmpty(bank_card_num.getText().toString().trim()) && StringUtils.isEmpty(id_card.getText().toString().trim())) {
			Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
			startActivity(intent);
			finish();
		} else {
			showConfirmDialog();
		}
	}
	
	/**
	 * Warns that entered data will be lost. OK discards it and opens MainActivity; cancel only
	 * dismisses, keeping the user on the form.
	 */
	private void showConfirmDialog(){
		final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
		.create();
		// show() comes first so the AlertDialog has built its own content; the custom layout set
		// next then replaces it.
		dlg.show();
		final Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText("注意");
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText("您已填写内容,跳过将不保留你的填写");
		final Button ok = (Button) window.findViewById(R.id.ok);
		final Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setText("主操作");
		ok.setTextColor(getResources().getColor(R.color.hilight_text_color));
		ok.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
				startActivity(intent);
				finish();
			}
		});
		cancle.setText("留在该页");
		cancle.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// Clearing these flags lets the dialog window take focus and show the soft keyboard, which
		// AlertDialog windows block by default.
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * 保存
	 */
	public void save(View v) {
		// Nothing is sent unless every field passes; saveBankCard(true) shows a progress bar
		// during the request.
		if (validateBankCard()) {
			saveBankCard(true);
		}
	}

	/**
	 * 验证提交
	 */
	protected boolean validateBankCard() {
		// Checks run in field order and stop at the first failure. That failure shows one toast
		// and, for text inputs, moves focus there; the result is true only when all checks pass.
		boolean isOk = false;
		if (StringUtils.isEmpty(id_card.getText()) || !StringUtils.isIdCard(id_card.getText().toString())) {
			Toast.makeText(getCurrentActivity(), R.string.id_card_error, Toast.LENGTH_SHORT).show();
			id_card.clearFocus();
			// Clearing before requesting makes the focus change fire even if the field already had
			// focus, so its listener left-aligns the text and puts the cursor at the end.
			id_card.requestFocus();
		} else if (StringUtils.isEmpty(issuing_bank_name.getText())) {
			Toast.makeText(getCurrentActivity(), R.string.input_issuing_bank, Toast.LENGTH_SHORT).show();
		} else if (StringUtils.isEmpty(bank_card_num.getText()) || !StringUtils.removeSpaces(bank_card_num.getText().toString()).matches("^\\d{12,20}$")) {
			Toast.makeText(getCurrentActivity(), R.string.bank_card_num_error, Toast.LENGTH_SHORT).show();
			bank_card_num.clearFocus();
			bank_card_num.requestFocus();
		} else if (StringUtils.isEmpty(sub_branch.getText())) {
			Toast.makeText(getCurrentActivity(), R.string.input_sub_branch, Toast.LENGTH_SHORT).show();
			sub_branch.clearFocus();
			sub_branch.requestFocus();
		} else {
			isOk = true;
		}
		return isOk;
	}

	private void initView() {
		card_holder_name = (TextView) findViewById(R.id.card_holder_name);
		if (info != null && !StringUtils.isEmpty(info.getName())) {
			card_holder_name.setText(info.getName());
		}
		saveBtn = (Button) findViewById(R.id.save);
		tips_info = (ImageView) findViewById(R.id.tips_info);
		tips_info.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String content = "为了你的账户资产安全，只能绑定用户本人的银行卡。如有疑问请拨打客服400-000-0000";
				String title_msg = "持卡人说明";
				// No target class is given, so OK only closes the dialog.
				showDialog(true, title_msg, content, null);
			}
		});
		id_card = (EditText) findViewById(R.id.id_card);
		if(!StringUtils.isEmpty(id_card_num)) {
			id_card.setText(id_card_num);
		}
		// Each input left-aligns with the cursor at the end while focused, and returns to
		// top-right alignment when focus leaves; the card number and sub-branch repeat this
		// pattern.
		id_card.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					id_card.setGravity(Gravity.LEFT);
					id_card.setSelection(id_card.getText().length());
				} else {
					id_card.setGravity(Gravity.TOP | Gravity.RIGHT);
				}
			}
		});
		id_card.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// DONE only drops focus, while NEXT also moves focus to the card number. Returning
				// false keeps the keyboard's default action handling.
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					id_card.clearFocus();
					id_card.setGravity(Gravity.TOP | Gravity.RIGHT);
				} else if(actionId == EditorInfo.IME_ACTION_NEXT) {
					id_card.clearFocus();
					id_card.setGravity(Gravity.TOP | Gravity.RIGHT);
					bank_card_num.clearFocus();
					bank_card_num.requestFocus();
				}
				return false;
			}
		});
		issuing_bank_name = (TextView) findViewById(R.id.issuing_bank_name);
		issuing_bank_layout = (RelativeLayout) findViewById(R.id.issuing_bank_layout);
		bank_card_num = (EditText) findViewById(R.id.bank_card_num);
		bank_card_num.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					bank_card_num.setGravity(Gravity.LEFT);
					bank_card_num.setSelection(bank_card_num.getText().length());
				} else {
					bank_card_num.setGravity(Gravity.TOP | Gravity.RIGHT);
				}
			}
		});
		bank_card_num.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					bank_card_num.clearFocus();
					bank_card_num.setGravity(Gravity.TOP | Gravity.RIGHT);
				} else if(actionId == EditorInfo.IME_ACTION_NEXT) {
					bank_card_num.clearFocus();
					bank_card_num.setGravity(Gravity.TOP | Gravity.RIGHT);
					sub_branch.clearFocus();
					sub_branch.requestFocus();
				}
				return false;
			}
		});
		// Reformats the card number while typing. That setText re-enters this watcher: the nested
		// onTextChanged sees isChanged already set, clears it and returns, so formatting is not
		// repeated. It also updates onTextLength to the new text's length, which is why the cursor
		// lands at the end of the formatted text.
		bank_card_num.addTextChangedListener(new TextWatcher() {
			int beforeTextLength = 0;
			int onTextLength = 0;
			boolean isChanged = false;

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				beforeTextLength = s.length();
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				onTextLength = s.length();
				// Same-length edits are not reformatted. A call made while isChanged is set comes
				// from the setText in afterTextChanged and only resets the flag.
				if (onTextLength == beforeTextLength || isChanged) {
					isChanged = false;
					return;
				}

				isChanged = true;
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (isChanged) {
					String card_num = StringUtils.removeSpaces(bank_card_num.getText().toString());
					// Only all-digit input, including an empty string, is reformatted; anything
					// else shows an error toast and stays as typed.
					if (card_num != null && card_num.matches("^(\\d*)$")) {
						bank_card_num.setText(StringUtils.formBankCard(card_num));
						bank_card_num.setSelection(onTextLength);
					} else {
						Toast.makeText(getCurrentActivity(), R.string.bank_card_num_error, Toast.LENGTH_SHORT).show();
					}
					isChanged = false;
				}
				// The save button is enabled as soon as the card number has any text.
				if (s.length() > 0) {
					saveBtn.setEnabled(true);
				}
			}
		});
		sub_branch = (EditText) findViewById(R.id.sub_branch);
		sub_branch.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					sub_branch.setGravity(Gravity.LEFT);
					sub_branch.setSelection(sub_branch.getText().length());
				} else {
					sub_branch.setGravity(Gravity.TOP | Gravity.RIGHT);
				}
			}
		});
		sub_branch.setOnEditorActionListener(new OnEditorActionListener() {
			
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				if (actionId == EditorInfo.IME_ACTION_DONE) {
					sub_branch.clearFocus();
					sub_branch.setGravity(Gravity.TOP | Gravity.RIGHT);
				}
				return false;
			}
		});
		// Opens the bank list; the chosen name returns through onActivityResult under
		// bank_list_requestCode.
		issuing_bank_layout.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(MyBankActivity.this, BankListActivity.class);
				startActivityForResult(intent, bank_list_requestCode);
			}
		});
		// Runs after every view is found. It may overwrite the holder name taken from info and the
		// ID taken from id_card_num.
		setBankView();
	}
	
	/**
	 * A card with a holder fills every field, with the number formatted by formBankCard. Otherwise
	 * a non-null doctor_name replaces the holder name.
	 */
	private void setBankView() {
		if (bank_card_info != null && bank_card_info.getCard_holder() != null) {
			card_holder_name.setText(bank_card_info.getCard_holder());
			id_card.setText(bank_card_info.getId_number());
			issuing_bank_name.setText(bank_card_info.getDeposit_bank());
			bank_card_num.setText(StringUtils.formBankCard(bank_card_info.getCard_number()));
			sub_branch.setText(bank_card_info.getBank_branch());
		} else if (doctor_name != null){
			card_holder_name.setText(doctor_name);
		}
	}
	
	/**
	 * One-button message dialog. A null cls only dismisses; otherwise the activity finishes and
	 * opens cls with bank_card_info under the 'bank_card' extra, which MyBankUneditableActivity
	 * reads.
	 */
	private void showDialog(boolean hasTitle, String title_msg, String content_msg, final Class<?> cls) {
		final AlertDialog dlg = new AlertDialog.Builder(MyBankActivity.this)
				.create();
		dlg.show();
		Window window = dlg.getWindow();
		// 设置窗口的内容页面
		window.setContentView(R.layout.dialog_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		if (hasTitle) {
			title.setText(title_msg);
		} else {
			title.setVisibility(View.GONE);
		}
		TextView content = (TextView) window.findViewById(R.id.content);
		content.setText(content_msg);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		cancle.setVisibility(View.GONE);
		ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
				if (cls != null) {
					finish();
					Intent intent = new Intent(MyBankActivity.this, cls);
					intent.putExtra("bank_card", bank_card_info);
					startActivity(intent);
				}
			}
		});
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// A cancelled pick, or a null 'bank' extra, leaves the bank name unchanged.
		if (resultCode == Activity.RESULT_OK){
			switch (requestCode) {
			case bank_list_requestCode:
				String bank = data.getStringExtra("bank");
				if (bank != null) {
					issuing_bank_name.setText(bank);
				}
				break;

			default:
				break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * 保存银行卡
	 */
	private void saveBankCard(final boolean show) {
		// A fresh card is built from the current fields on each save. The card number is stored
		// without spaces; the other values are stored exactly as shown.
		bank_card_info = new BankCardInfo();
		bank_card_info.setCard_holder(card_holder_name.getText().toString());
		bank_card_info.setId_number(id_card.getText().toString());
		bank_card_info.setDeposit_bank(issuing_bank_name.getText().toString());
		bank_card_info.setCard_number(StringUtils.removeSpaces(bank_card_num.getText().toString()));
		bank_card_info.setBank_branch(sub_branch.getText().toString());
		GsonBuilder gb = new GsonBuilder();
		gb.disableHtmlEscaping();
		String json = gb.create().toJson(bank_card_info);
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {
			}

			@Override
			public void onProgress(int current, int total) {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// A null result or body is ignored. success 0 means the save was accepted; any
				// other value shows the server's message.
				if(httpResult != null && httpResult.getJsonObject() != null){
					JSONObjectProxy jSONObjectProxy=httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if(success == 0){
						if (bank_card_info != null) {
							String bank_card = new Gson().toJson(bank_card_info);
							// The saved card is cached locally as JSON for this user under the
							// 'user_bank_card_type' key.
							PatientHotchpotchDBHelper.insertContent(getUser_name(), 0, "user_bank_card_type", bank_card, getCurrentActivity());
						}
						if (showSkip) {
							Toast.makeText(getCurrentActivity(), "提交成功!",Toast.LENGTH_SHORT).show();
							Intent intent = new Intent(getCurrentActivity(), MainActivity.class);
							startActivity(intent);
							finish();
						} else {
							showDialog(false, null, "提交成功!", MyBankUneditableActivity.class);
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
				// Only error code 101 shows a toast; other errors give no feedback.
				if (httpError.getErrorCode()==101) {
					Toast.makeText(getCurrentActivity(),
							"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}
		};
		httpTask.setShow_progressbar(show);// 显示进度条
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("bank_cards");
		httpSetting.setUrl("https://work.doctor-api.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// Type 2 is used to submit; MyBankUneditableActivity loads the same function id with type
		// 1.
		httpSetting.setHttp_type(2);
		httpSetting.setJsonParams(json);
		httpTask.executes(httpSetting);
	}
}
