/*
 * Shows one patient's detail screen for a doctor. It reads the patient and doctor ids from the
 * launching intent, loads the locally stored patient into a field, then fetches the patient's
 * profile and a list of permission attributes from the server. A successful response is saved to
 * the local patient table and passed to setPatientView, which fills the profile views and calls
 * setPatientCard. setPatientCard turns each attribute marked show into a card or a visible button
 * and groups the cards into ViewPager pages. Each grid tap clears that card's status entry and
 * opens the matching screen with patient extras. The patient and patient_attr fields are shared by
 * all these steps, so cards are built only after a response has set both.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientCardViewPageAdapter;
import com.garlalin.doctor.bean.OnlinePatientAttributeInfo;
import com.garlalin.doctor.bean.OnlinePatientInfo;
import com.garlalin.doctor.bean.PatientCardInfo;
import com.garlalin.doctor.bean.PatientCardMultiContentInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientStatusDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.ExpandGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class OnlinePatientDetailActivity extends BaseActivity {

	private CircularImage patient_avatar;
	private TextView patient_name;
	private TextView patient_comment;
	private LinearLayout remark_layout;
	private TextView patient_yyid;
	private TextView patient_gender;
	private TextView patient_age;
	private TextView patient_weight;
	private TextView patient_height;
	/**
	 * Both buttons start hidden in initView; setPatientCard shows each one only when the server
	 * marks the matching attribute as show.
	 */
	private Button send_message,free_call;
	/**
	 * Row holding the contact buttons; it is shown when either the phone or the message attribute
	 * is show, and nothing in this class hides it again once shown.
	 */
	private LinearLayout communication;

	private LinearLayout layout_tag;
	private TextView tags_list;
	/**
	 * Starts as the copy read from the local patient table and is replaced by the server's
	 * base_info on a successful response.
	 */
	private PatientInfo patient;
	/**
	 * Permission attributes from the server's sources list; setPatientCard reads their name and
	 * visibility to decide which cards and buttons appear.
	 */
	private List<OnlinePatientAttributeInfo> patient_attr;
	/**
	 * Rebuilt on every setPatientView call, so tags from an earlier render never carry over.
	 */
	private StringBuilder tags;
	/**
	 * Page indicator whose children follow the ViewPager: the disabled child marks the current
	 * page and the others stay enabled.
	 */
	private LinearLayout pageswitching_patient_card;
	private ViewPager patient_card;
	private PatientCardViewPageAdapter pagerAdapter;
	/**
	 * Shared by every page's click listener; it holds the card picked by the most recent tap.
	 */
	private PatientCardInfo cardInfo=null;
	/**
	 * Last selected page index, kept so a rebuilt adapter can return to the same page.
	 */
	private int patientCardCurrentSelected = 0;
	// 患者id
	private int patient_id;
	/**
	 * Doctor whose patient is shown; defaults to 0 when the intent lacks it and is used both in
	 * the request path and in the check for the service-price button.
	 */
	private int doctor_id;
	/**
	 * Only ever set to true, in setPatientCard, and handed to the sleep-breathing screen as
	 * is_bind_device.
	 */
	private boolean isBindDevice=false;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_detail_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		tags = new StringBuilder();
		// Both ids default to 0 when the extra is missing, and 0 is then sent in the request path
		// unchanged.
		patient_id = getIntent().getIntExtra("patient_id", 0);
		doctor_id = getIntent().getIntExtra("doctor_id", 0);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The service-price button is added here only when the viewed doctor is the signed-in
		// user; setPatientCard can add it later when the server shows autonomous_price, and that
		// later listener sends the patient's uid instead of patient_id.
		if (doctor_id == getUser_id()){
			setTitleBtnRight(R.string.service_price, new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getCurrentActivity(),PatientServicePriceActivity.class);
					intent.putExtra("patient_id", patient_id);
					startActivity(intent);
				}
			});
		}
		// initView binds the views and starts the server request, so every view reference is set
		// before any response arrives.
		initView();
	}

	private void initView() {
		patient_avatar = (CircularImage) findViewById(R.id.patient_avatar);
		patient_name = (TextView) findViewById(R.id.patient_name);
		patient_comment = (TextView) findViewById(R.id.patient_comment);
		remark_layout = (LinearLayout) findViewById(R.id.remark_layout);
		patient_yyid = (TextView) findViewById(R.id.patient_yyid);
		patient_gender = (TextView) findViewById(R.id.patient_gender);
		patient_age = (TextView) findViewById(R.id.patient_age);
		patient_weight = (TextView) findViewById(R.id.patient_weight);
		patient_height = (TextView) findViewById(R.id.patient_height);
		send_message = (Button) findViewById(R.id.send_message);
		// Contact buttons and their row stay hidden until setPatientCard reads the phone and
		// message attributes.
		send_message.setVisibility(View.GONE);
		free_call = (Button) findViewById(R.id.free_call);
		free_call.setVisibility(View.GONE);
		communication = (LinearLayout) findViewById(R.id.communication);
		communication.setVisibility(View.GONE);

		layout_tag = (LinearLayout) findViewById(R.id.layout_tag);
		tags_list = (TextView) findViewById(R.id.tags_list_detail);
		pageswitching_patient_card = (LinearLayout) findViewById(R.id.pageswitching_patient_card);
		// Child 0 starts disabled because page 0 is selected first; the listener below keeps the
		// disabled child in step with the current page.
		pageswitching_patient_card.getChildAt(0).setEnabled(false);
		patient_card = (ViewPager) findViewById(R.id.patient_card_gallery);
		patient_card.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				patientCardCurrentSelected = position;
				// With three children and position 1, child 1 is disabled and children 0 and 2 are
				// enabled.
				for(int i=0; i<pageswitching_patient_card.getChildCount(); i++){
					if(i == position){
						pageswitching_patient_card.getChildAt(position).setEnabled(false);
					}
					else{
						pageswitching_patient_card.getChildAt(i).setEnabled(true);
					}
					
				}
			}
			@Override
			public void onPageScrolled(int position, float positionOffset,
									   int positionOffsetPixels) {
			}
			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});
		
		free_call.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// The callback request is sent and the confirmation dialog appears at once,
				// without waiting for the server; the request's outcome only shows later as a
				// toast.
				free_call();
				showDialog();
			}
		});
		// 查询患者信息
		patient = PatientDBHelper.getPatient(getUser_name(), patient_id,
				OnlinePatientDetailActivity.this);
		// The cached copy stays in patient until a successful response replaces it, but it is
		// never drawn here, so the views keep their layout defaults until the request succeeds.
		loadPatientInfo();
	}

	/**
	 * Requests this doctor's view of the patient; for doctor_id 7 and patient_id 42 the function
	 * id is corporation/doctors/7/patients/42, which is appended to the base URL set below.
	 */
	private void loadPatientInfo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// A null result or a null body is ignored without any message; only a body with
				// success 0 and a data object counts as success.
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					JSONObjectProxy data = jSONObjectProxy
							.getJSONObjectOrNull("data");
					if (success == 0 && data != null) {
						Gson gson = new Gson();
						OnlinePatientInfo online_info = gson.fromJson(
								data.toString(), OnlinePatientInfo.class);
						// The response splits into base_info, the profile, and sources, the
						// attribute list that decides which cards and buttons appear.
						patient = online_info.getBase_info();
						patient_attr = online_info.getSources();
						// Both parts must be present; otherwise the fields still take the new
						// values but nothing is stored or redrawn.
						if (patient != null && patient_attr != null) {
							// The local copy is refreshed before drawing, so later reads from the
							// patient table see the server's data.
							PatientDBHelper.insertOrUpdatePatient(getUser_name(), patient, OnlinePatientDetailActivity.this);
							setPatientView(false);
						}
					} else {
						// Any non-zero success code, or a missing data object, shows the server's
						// message text as sent.
						Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT)
								.show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 is reported to the user; any other error passes without a
				// message.
				if (httpError != null && httpError.getErrorCode() == 101) {
					// 网络链接错误
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int total, int current) {

			}
		};

		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("corporation/doctors/"+doctor_id+"/patients/"
				+ patient_id);
		httpSetting.setUrl("https://work.medsvc.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.execute(httpSetting);
	}

	/**
	 * Fills the header from patient, using -- placeholders for a missing gender, age, height or
	 * weight, then attaches the avatar and message listeners and rebuilds the cards. The init flag
	 * is only handed on to setPatientCard.
	 */
	private void setPatientView(boolean init) {
		if (patient != null && patient.getName() != null) {
			setTitleText(patient.getName());
		}
		if (patient != null) {
			// A null or empty avatar URL falls back to the default photo; otherwise ImageLoader
			// fetches the image and uses the same drawable as its placeholder.
			if (patient.getAvatar_url() != null && !"".equals(patient.getAvatar_url())) {
				ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
				imageLoader.displayImage(patient_avatar,
						patient.getAvatar_url(), null,
						R.drawable.default_user_photo);
			} else {
				patient_avatar.setImageResource(R.drawable.default_user_photo);
			}
			patient_name.setText(patient.getName());
			patient_yyid.setText(patient.getYyid());

			if (patient.getGender() != null) {
				patient_gender.setText(patient.getGender());
			}
			else{
				patient_gender.setText("--");
			}

			if (patient.getAge() != null) {
				// An age of 35 shows as 35岁 and a null age as --岁; height and weight follow the
				// same pattern with cm and kg.
				patient_age.setText(patient.getAge() + "岁");
			}
			else{
				patient_age.setText("--岁");
			}

			if (patient.getHeight() != null) {
				patient_height.setText(patient.getHeight() + "cm");
			}
			else{
				patient_height.setText("--cm");
			}

			if (patient.getWeight() != null) {
				patient_weight.setText(patient.getWeight() + "kg");
			}
			else{
				patient_weight.setText("--kg");
			}
			// 备注
			if (patient.getComment() != null) {
				// A null comment leaves the text view unchanged; whether the remark row is shown
				// at all is decided by the note attribute in setPatientCard.
				patient_comment.setText(patient.getComment());
			}

			// 标签
			if (patient.getTags() != null) {
				// A non-null but empty tag list still shows the tag row, with empty text.
				layout_tag.setVisibility(View.VISIBLE);
				List<TagsInfo> tag_data = patient.getTags();
				tags = new StringBuilder();
				// A separator goes only between items, so tags A and B give "A、 B" and a single
				// tag gives just its title.
				for (int i = 0; i < tag_data.size(); i++) {
					tags.append(tag_data.get(i).getTitle());
					if (i < tag_data.size() - 1) {
						tags.append("、 ");
					}
				}
				tags_list.setText(tags.toString().trim());
			}
			else{
				//没有标签不显示
				layout_tag.setVisibility(View.GONE);
			}
		}

		patient_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// 放大头像
				if (patient.getAvatar_url() != null
						&& !"".equals(patient.getAvatar_url().trim())) {
					// Every thumb_ is removed before the URL is opened in ImageActivity, so
					// a/thumb_p.jpg becomes a/p.jpg; a blank URL does nothing.
					String url = patient.getAvatar_url().replace("thumb_", "");
					Intent intent = new Intent(getCurrentActivity(),
							ImageActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}
			}
		});

		// Cards are rebuilt between attaching the two listeners; setPatientCard also decides
		// whether send_message and free_call become visible.
		setPatientCard(init);

		send_message.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The chat opens only for a positive uid and a non-null messaging account;
				// otherwise the tap does nothing.
				if (patient != null && patient.getUid() > 0
						&& patient.getEasemob_account() != null) {
					Intent intent = new Intent(getCurrentActivity(),
							ChatActivity.class);
					intent.putExtra("patient_id", patient.getUid());
					intent.putExtra("patient_account",
							patient.getEasemob_account());
					intent.putExtra("patient_name", patient.getName());
					intent.putExtra(
							"patient_avator",
							patient.getAvatar_url());
					// The signed-in doctor's avatar is read from the local user table when the
					// button is tapped.
					intent.putExtra(
							"my_avator",
							UserDBHelper
									.getUser(getUser_name(),
											getCurrentActivity()).getAvatar_url()
					);
					intent.putExtra("chat_type", 1);
					// CLEAR_TOP reuses a chat screen already in the task, closing the screens
					// above it instead of stacking a second one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});
	}
	
	//免费回电
	private void free_call() {
			// Asks the server to call the patient back at patients/{uid}/call, so uid 42 gives
			// patients/42/call; the uid comes from whatever patient object is held when the button
			// is tapped.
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
						JSONObjectProxy data = jSONObjectProxy
								.getJSONObjectOrNull("data");
						// Success shows a fixed callback notice; any other answer shows the
						// server's message.
						if (success == 0 && data != null) {
							Toast.makeText(getCurrentActivity(), "稍后电话回拨", Toast.LENGTH_SHORT)
							.show();
						} else {
							Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT)
							.show();
						}
					}
				}

				@Override
				public void onError(HttpError httpError) {
					if (httpError != null && httpError.getErrorCode() == 101) {
						// 网络链接错误
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}

				@Override
				public void onProgress(int total, int current) {

				}
			};

			HttpSetting httpSetting = new HttpSetting();
			httpSetting.setFunctionId("patients/"
					+ patient.getUid() + "/call");
			httpSetting.setUrl("https://work.medsvc.example/dapi/v3/");
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			// Unlike loadPatientInfo, this request sets http type 2 and is started through
			// executes rather than execute.
			httpSetting.setHttp_type(2);
			httpTask.executes(httpSetting);
		}
	
	/**
	 * Shows a one-button notice about the callback. The layout is set on the window after show(),
	 * once the dialog has built its window content, and got_it only dismisses the dialog.
	 */
	private void showDialog() {
		final AlertDialog dlg = new AlertDialog.Builder(this).create();
		dlg.show();
		Window window = dlg.getWindow();
		window.setContentView(R.layout.reservation_phone_confirm_dialog_layout);
		Button got_it = (Button) window.findViewById(R.id.got_it);
		got_it.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
	}
	

	/**
	 * Builds the card list in the order the server lists the attributes. Only attributes with
	 * visibility show produce a card, and several cards also need a match in the patient's
	 * disease, monitors or devices string, checked by substring. Nothing is rebuilt when the
	 * attribute list is null or empty.
	 */
	private void setPatientCard(boolean init) {
		if (patient_attr != null && patient_attr.size() > 0) {
			List<PatientCardInfo> mData = new ArrayList<PatientCardInfo>();

			// A key missing from the split map gives null, and every card that depends on that
			// string is then skipped.
			Map<String, String> patientCard = patient.toSplitPatientCard();
			String disease = patientCard.get("disease");
			String monitors = patientCard.get("monitors");
			String devices = patientCard.get("devices");

			for (int i = 0; i < patient_attr.size(); i++) {
				// 根据患者病历卡的权限配置，生成病历卡信息
				OnlinePatientAttributeInfo attr_info = patient_attr.get(i);
				// autonomous_price adds the title button instead of a card, so it never takes a
				// grid slot.
				if("autonomous_price".equals(attr_info.getName())&&"show".equals(attr_info.getVisilibity())){
					//添加服务价格
					setTitleBtnRight(R.string.service_price, new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent intent = new Intent(getCurrentActivity(),PatientServicePriceActivity.class);
							intent.putExtra("patient_id", patient.getUid());
							startActivity(intent);
						}
					});
				
				}else if ("anamnesis".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					//病例
					PatientCardInfo info = new PatientCardInfo();
					// cardType names the status entry that the click handler deletes to clear this
					// card's red dot; cards without a cardType are opened without touching any
					// status.
					info.setStringId(R.string.case_details);
					info.setImgId(R.drawable.case_details);
					info.setCls(CaseListActivity.class);
					info.setIs_tip(false);//不显示提示
					info.setCardType("case_status");
					mData.add(info);
				}else if ("profile".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.health_records);
					info.setImgId(R.drawable.health_records);
					info.setCls(HealthRecordsActivity.class);
					info.setIs_tip(false);//不显示提示
					info.setCardType("record_status");
					mData.add(info);
				} else if ("target".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 控制目标
					if ((disease != null && disease.contains("diabetes"))
							|| 	(monitors != null && monitors.contains("diabetes"))) {
						// The target card needs diabetes in either disease or monitors, while the
						// glucose card below needs it in monitors only.
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.control_objective);
						info.setImgId(R.drawable.control_objective);
						info.setCls(HealthContentActivity.class);
						info.setIs_tip(false);//不显示提示
						info.setCardType("diabetes_status");
						mData.add(info);
					}
				} else if ("glucose".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 血糖
					if (monitors != null && monitors.contains("diabetes")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.glucose_records);
						info.setImgId(R.drawable.glucose_records);
						info.setCls(GlucoseRecordActivity.class);
						info.setIs_tip(false);//不显示提示
						info.setCardType("glucose_status");
						mData.add(info);
					}
				} else if ("bloodpressure".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 血压
					if (monitors != null && monitors.contains("hypertension")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.blood_pressure_records);
						info.setImgId(R.drawable.pressure_records);
						info.setCls(BloodPressureActivity.class);
						info.setIs_tip(false);//不显示提示
						info.setCardType("pressure_status");
						mData.add(info);
					}
				} else if ("blood_fat".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 血脂
					if (monitors != null && monitors.contains("blood_fat")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.blood_fat_records);
						info.setImgId(R.drawable.blood_fat);
						info.setCls(LipidRecordActivity.class);
						info.setIs_tip(false);//不显示提示
						mData.add(info);
					}
				} else if ("respirator".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 睡眠呼吸暂停
					if (monitors != null && monitors.contains("respirator")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.breathing_machine);
						info.setImgId(R.drawable.breath);
						info.setCls(SleepBreathListActivity.class);
						info.setIs_tip(false);//不显示提示
						if (devices != null && devices.contains("respirator")) {
							// Device binding is checked only when the respirator card itself
							// qualifies.
							isBindDevice = true;
						}
						mData.add(info);
					}
				}
				else if ("jibu".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					//运动监测
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.pedometer);
					info.setImgId(R.drawable.pedometer);
					info.setCls(PedometerActivity.class);
					info.setIs_tip(false);//不显示提示
					mData.add(info);
				}
				 else if ("prescriptions".equals(attr_info.getName())
					&& "show".equals(attr_info.getVisilibity())) {
					//用药情况
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.medication_situation);
					info.setImgId(R.drawable.medication_plan);
					info.setCls(MedicationSolutionActivity.class);
					info.setIs_tip(false);//不显示提示
					info.setCardType("medication_plan_status");
					mData.add(info);
				}
				 else if ("devices".equals(attr_info.getName())
					&& "show".equals(attr_info.getVisilibity())) {
					//健康设备不生成病历卡
				}else if ("group".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					//小组
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.group_information);
					info.setImgId(R.drawable.group_information);
					info.setCls(PatientGroupActivity.class);
					info.setIs_tip(false);//不显示提示
					mData.add(info);
				} else if ("chats".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 聊天记录
					//只有主任医生获得查看聊天记录权限
					if("leader".equals(UserDBHelper.getUser(getCurrentActivity().getUser_name(),getCurrentActivity()).getRole())){
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.chat_record);
						info.setImgId(R.drawable.chat_record);
						info.setCls(SimpleWebView.class);
						info.setIs_tip(false);//不显示提示
						mData.add(info);
					}
				} else if ("illness_discourse".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())) {
					// 会诊讨论
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.consultation_discussion);
					info.setImgId(R.drawable.patient_consultation);
					info.setCls(ConsultationDiscussionActivity.class);
					info.setIs_tip(false);//不显示提示
					info.setCardType("opinion_status");
					mData.add(info);
				} else if("note".equals(attr_info.getName())){
					// 备注,如果为show注释可见，否则语句不可见
					if("show".equals(attr_info.getVisilibity())){
						// Unlike the card attributes, note, phone and message also act when not
						// shown, by hiding their view.
						remark_layout.setVisibility(View.VISIBLE);
					}else{
						remark_layout.setVisibility(View.GONE);
					}
				
				}else if("phone".equals(attr_info.getName())){
					if("show".equals(attr_info.getVisilibity())){
						free_call.setVisibility(View.VISIBLE);
						// Either contact button makes the shared row visible.
						communication.setVisibility(View.VISIBLE);
					}else{
						free_call.setVisibility(View.GONE);
					}
				}else if("message".equals(attr_info.getName())){
					if("show".equals(attr_info.getVisilibity())){
						send_message.setVisibility(View.VISIBLE);
						communication.setVisibility(View.VISIBLE);
					}else{
						send_message.setVisibility(View.GONE);
					}
				}else if("follow_up".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())){
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.follow_up_record);
					info.setImgId(R.drawable.suifang);
					info.setCls(SimpleWebView.class);
					info.setIs_tip(false);//不显示提示
					mData.add(info);
				}else if("perioperative".equals(attr_info.getName())
						&& "show".equals(attr_info.getVisilibity())){
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.perioperative);
					info.setImgId(R.drawable.perioperative);
					info.setCls(SimpleWebView.class);
					info.setIs_tip(false);//不显示提示
					mData.add(info);
				}
			}
			List<View> listGrideview = new ArrayList<View>();
			LayoutInflater inflater = LayoutInflater.from(this);
			final List<PatientCardMultiContentInfo> PatientCardMultiInfos = PatientCardMultiContentInfo
					.tolist(mData);
			
			// One page or none hides the whole indicator, two pages hide the third child, and
			// three or more make every child visible.
			if (PatientCardMultiInfos != null && PatientCardMultiInfos.size() <= 1) {
				pageswitching_patient_card.setVisibility(View.GONE);
			}
			else if(PatientCardMultiInfos != null && PatientCardMultiInfos.size() == 2){
				pageswitching_patient_card.getChildAt(2).setVisibility(View.GONE);
			}
			else {
				pageswitching_patient_card.setVisibility(View.VISIBLE);
				
				for(int i=0; i<pageswitching_patient_card.getChildCount(); i++){
						pageswitching_patient_card.getChildAt(i).setVisibility(View.VISIBLE);
				}
				
			}
			// Each page gets its own inflated grid, and its click listener captures that page's
			// card group.
			if (PatientCardMultiInfos != null && PatientCardMultiInfos.size() > 0) {
				for (int i = 0; i < PatientCardMultiInfos.size(); i++) {
					View view = inflater.inflate(
							R.layout.inclusion_grideview_layout, null);
					final PatientCardMultiContentInfo infos = PatientCardMultiInfos
							.get(i);
					ExpandGridView gridView = (ExpandGridView) view
							.findViewById(R.id.patient_card_grid);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							//按本页中的位置取对应的病历卡
							switch (position) {
							// Positions 0 to 5 map to card1 to card6, so each page object supplies
							// at most six cards to the grid.
							case 0:
								cardInfo = infos.getCard1();
								break;
							case 1:
								cardInfo = infos.getCard2();
								break;
							case 2:
								cardInfo = infos.getCard3();
								break;
							case 3:
								cardInfo = infos.getCard4();
								break;
							case 4:
								cardInfo = infos.getCard5();
								break;
							case 5:
								cardInfo = infos.getCard6();
								break;
							}
							if(cardInfo != null){
								// Opening a typed card clears the refresh flag and deletes the
								// stored status for this user, patient_id and card type, which
								// removes that card's red dot.
								if(cardInfo.getCardType() != null){
									//消去此项病历卡的红点
									//设定Flag
									putBooleanToPreference("patient_refresh_flag", false);
									//删除上次刷新时间戳
									PatientStatusDBHelper.deletePatientStatus(getUser_name(), patient_id, cardInfo.getCardType(), getCurrentActivity());
								}
								Intent intent = null;
								intent = new Intent(getCurrentActivity(),
										cardInfo.getCls());
								// Extras are chosen by the card's string id; uid 42 gives the
								// function path patients/42/profiles//target, sent with read set
								// to false.
								if (cardInfo.getStringId() == R.string.control_objective) {
									intent.putExtra("fun", "patients/"
											+ patient.getUid() + "/profiles//target");
									intent.putExtra("read", false);
									intent.putExtra("title", getResources().getString(R.string.control_objective));
								} else if (cardInfo.getStringId() == R.string.case_details) {
									//病例
									intent.putExtra("patient_id",patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									intent.putExtra("is_edit", false);//不能编辑
								} else if (cardInfo.getStringId() == R.string.consultation_discussion) {
									//会诊讨论
									intent.putExtra("patient_id",patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									intent.putExtra("is_edit", false);
								} else if (cardInfo.getStringId() == R.string.group_information) {
									//小组信息
									intent.putExtra("patient_id",patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									intent.putExtra("is_edit", false);
								} else if (cardInfo.getStringId() == R.string.medication_situation) {
									//用药情况
									intent.putExtra("patient_id",patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									intent.putExtra("is_edit", false);
								} else if(cardInfo.getStringId() == R.string.chat_record){
									 // The web-page cards pass a page URL built from the uid to
									 // SimpleWebView instead of patient ids.
									 intent.putExtra("url", "https://work.medsvc.example/doctors/easemob_records_with_patient.html?patient_id="+patient.getUid());
									 intent.putExtra("need_verify", true);
									 intent.putExtra("title", "聊天记录");
								}else if(cardInfo.getStringId() == R.string.follow_up_record){
									intent.putExtra("url", "https://work.medsvc.example/patients/"+patient.getUid()+"/follow_ups");
									intent.putExtra("show_title", true);
									intent.putExtra("native_back", true);
								}else if (cardInfo.getStringId() == R.string.perioperative) {
									intent.putExtra("url", "https://work.medsvc.example/perioperative/patients/"+patient.getUid()+"/pp_processes/new");
									intent.putExtra("show_title", true);
									intent.putExtra("native_back", true);
								} else if (cardInfo.getStringId() == R.string.breathing_machine) {
									//睡眠呼吸暂停
									intent.putExtra("patient_id", patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									// The respirator screen also receives the device-binding flag
									// worked out while the cards were built.
									intent.putExtra("is_bind_device", isBindDevice);
								}else {
									// Any card not matched above, such as glucose, blood pressure,
									// blood fat or pedometer, gets the uid and name plus
									// show_discussion false.
									intent.putExtra("patient_id",patient.getUid());
									intent.putExtra("patient_name", patient.getName());
									//屏蔽红点
									intent.putExtra("show_discussion", false);
								}
								startActivity(intent);
							}
						}
					});
					listGrideview.add(view);
				}
			}
			// A new adapter is built on every call, and setCurrentItem returns to the last
			// selected page index.
			pagerAdapter = new PatientCardViewPageAdapter(this, listGrideview,
					PatientCardMultiInfos);
			patient_card.setAdapter(pagerAdapter);
			patient_card.setCurrentItem(patientCardCurrentSelected);
		}

	}

}
