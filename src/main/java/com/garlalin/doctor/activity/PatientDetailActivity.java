/*
 * Shows one patient's detail screen for the signed-in doctor, reading a cached record from the
 * local database first and then replacing it with the server copy. Rendering flows through
 * setPatientView, which fills the header fields and calls setPatientCard to build paged grids of
 * feature cards from the patient's source attributes. Opening the screen, editing the remark or
 * tapping a card can delete local status rows and set change_flag, so either back path returns
 * RESULT_OK with the list position and patient id. It can also request a callback call, open chat,
 * or clear all local data for a patient the server reports as unbound.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientCardViewPageAdapter;
import com.garlalin.doctor.bean.OnlinePatientAttributeInfo;
import com.garlalin.doctor.bean.PatientCardInfo;
import com.garlalin.doctor.bean.PatientCardMultiContentInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.PatientStatusInfo;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupPatientDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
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

public class PatientDetailActivity extends BaseActivity {
	private CircularImage patient_avatar;
	private TextView patient_name, patient_comment;
	private TextView patient_yyid, patient_gender, patient_age, patient_weight,
			patient_height, tags_list;
	private Button send_message, free_call;
	private LinearLayout pageswitching_patient_card;
	private ViewPager patient_card;
	private LinearLayout remark_layout, layout_tag;
	/**
	 * Request code for the remark editor; onActivityResult matches it to copy the edited remark
	 * back into the view and the in-memory patient.
	 */
	private final int remark_requestCode = 2;
	private StringBuilder tags;
	/**
	 * Set when a status row is consumed or the remark changes; both back paths check it to decide
	 * whether backData reports a result to the caller.
	 */
	private boolean change_flag;
	/**
	 * Holds the local database copy from initView until loadPatientInfo replaces it with the
	 * parsed server object; it stays null if neither source has the patient.
	 */
	private PatientInfo patient;
	private PatientCardViewPageAdapter pagerAdapter;
	/**
	 * Last tapped card, shared by every page's grid listener and overwritten on each tap; a tap on
	 * a position with no switch case reuses the previous value.
	 */
	private PatientCardInfo cardInfo = null;
	/**
	 * Kept in sync by the page listener so a rebuilt adapter can reopen the same page after
	 * setPatientCard runs again, for example from onResume.
	 */
	private int patientCardCurrentSelected = 0;
	private int patient_id;
	/**
	 * Row position from the caller's intent, default -1, only echoed back in backData.
	 */
	private int position;
	/**
	 * Only ever set to true, inside the respirator branch of setPatientCard, and passed to the
	 * breathing machine screen as is_bind_device.
	 */
	private boolean isBindDevice = false;
	/**
	 * Source attributes from the last successful server load; setPatientCard builds nothing while
	 * this is null or empty, so the card pager stays empty until loadPatientInfo succeeds.
	 */
	private List<OnlinePatientAttributeInfo> patient_attr;


	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.patient_detail_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		change_flag = false;
		tags = new StringBuilder();
		// Missing extras fall back to 0 for the patient id and -1 for the position.
		patient_id = getIntent().getIntExtra("patient_id", 0);
		position = getIntent().getIntExtra("position", -1);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same handling as the hardware back key in onKeyDown: report the result only when
				// something changed, then close.
				if (change_flag) {
					backData();
				}
				finish();

			}
		});
		initView();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The first onResume follows init, so a cached patient is drawn at once with init true;
		// the server reply later redraws with init false.
		if (patient != null) {
			setPatientView(true);
		}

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
		free_call = (Button) findViewById(R.id.free_call);
		layout_tag = (LinearLayout) findViewById(R.id.layout_tag);
		tags_list = (TextView) findViewById(R.id.tags_list_detail);
		pageswitching_patient_card = (LinearLayout) findViewById(R.id.pageswitching_patient_card);
		// A disabled child marks the current page, and page 0 is the one shown first.
		pageswitching_patient_card.getChildAt(0).setEnabled(false);
		patient_card = (ViewPager) findViewById(R.id.patient_card_gallery);
		// Keeps exactly one indicator disabled: the one for the selected page, with every other
		// child enabled.
		patient_card.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				patientCardCurrentSelected = position;
				for (int i = 0; i < pageswitching_patient_card.getChildCount(); i++) {
					if (i == position) {
						pageswitching_patient_card.getChildAt(position)
								.setEnabled(false);
					} else {
						pageswitching_patient_card.getChildAt(i).setEnabled(
								true);
					}
				}
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
		free_call.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
                free_call();
				showDialog();
			}
		});
		// Synchronous local read so onResume has something to draw; the asynchronous server load
		// below then overwrites patient.
		patient = PatientDBHelper.getPatient(getUser_name(), patient_id, this);
		loadPatientInfo();

	}

	/**
	 * The init flag is true when called from onResume and false after a fresh server load;
	 * setPatientCard uses it to decide whether status rows for cards that are no longer shown get
	 * deleted.
	 */
	private void setPatientView(boolean init) {

		if (patient != null && patient.getName() != null) {
			setTitleText(patient.getName());
			// A new_status row is consumed on viewing: it is deleted, change_flag is set, and the
			// patient_refresh_flag preference is written as false.
			PatientStatusInfo status = PatientStatusDBHelper.getPatientStatus(
					getUser_name(), patient.getUid(), "new_status",
					getCurrentActivity());
			if (status != null) {
				change_flag = true;
				putBooleanToPreference("patient_refresh_flag", false);
				PatientStatusDBHelper.deletePatientStatus(getUser_name(),
						patient.getUid(), "new_status", getCurrentActivity());
			}
		}
		if (patient != null) {
			// An empty or null avatar URL falls back to the default photo instead of calling the
			// image loader.
			if (patient.getAvatar_url() != null
					&& !"".equals(patient.getAvatar_url())) {
				ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
				imageLoader.displayImage(patient_avatar,
						patient.getAvatar_url(), null,
						R.drawable.default_user_photo);
			} else {
				patient_avatar.setImageResource(R.drawable.default_user_photo);
			}
			patient_name.setText(patient.getName());
			patient_yyid.setText(patient.getYyid());
			// Missing profile values show "--" placeholders, still with the unit suffix, so a null
			// age shows as "--岁".
			if (patient.getGender() != null) {
				patient_gender.setText(patient.getGender());
			} else {
				patient_gender.setText("--");
			}
			if (patient.getAge() != null) {
				patient_age.setText(patient.getAge() + "岁");
			} else {
				patient_age.setText("--岁");
			}
			if (patient.getHeight() != null) {
				patient_height.setText(patient.getHeight() + "cm");
			} else {
				patient_height.setText("--cm");
			}
			if (patient.getWeight() != null) {
				patient_weight.setText(patient.getWeight() + "kg");
			} else {
				patient_weight.setText("--kg");
			}
			if (patient.getComment() != null) {
				patient_comment.setText(patient.getComment());
			}
			// Titles are joined with "、 " between items only, so tags A, B, C give "A、 B、 C"; an
			// empty list leaves the row visible with empty text.
			if (patient.getTags() != null) {
				layout_tag.setVisibility(View.VISIBLE);
				List<TagsInfo> tag_data = patient.getTags();
				tags = new StringBuilder();
				for (int i = 0; i < tag_data.size(); i++) {
					tags.append(tag_data.get(i).getTitle());
					if (i < tag_data.size() - 1) {
						tags.append("、 ");
					}
				}
				tags_list.setText(tags.toString().trim());
			} else {
				layout_tag.setVisibility(View.GONE);
			}
		}
		// Listeners are reattached on every render and read the patient field at click time, so
		// they always use the latest loaded object.
		remark_layout.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						FillInTheNotesActivity.class);
				intent.putExtra("remark", patient.getComment());
				intent.putExtra("patient_id", patient.getUid());
				startActivityForResult(intent, remark_requestCode);
			}
		});
		patient_avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (patient.getAvatar_url() != null
						&& !"".equals(patient.getAvatar_url().trim())) {
					// Removes every "thumb_" occurrence before opening the image screen, so
					// ".../thumb_a.jpg" becomes ".../a.jpg".
					String url = patient.getAvatar_url().replace("thumb_", "");
					Intent intent = new Intent(getCurrentActivity(),
							ImageActivity.class);
					intent.putExtra("url", url);
					startActivity(intent);
				}

			}
		});
		setPatientCard(init);
		send_message.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {

				// Chat opens only for a positive uid with a chat account; otherwise the tap does
				// nothing.
				if (patient != null && patient.getUid() > 0
						&& patient.getEasemob_account() != null) {
					Intent intent = new Intent(getCurrentActivity(),
							ChatActivity.class);
					intent.putExtra("patient_id", patient.getUid());
					intent.putExtra("patient_account",
							patient.getEasemob_account());
					intent.putExtra("patient_name", patient.getName());
					intent.putExtra("patient_avator", patient.getAvatar_url());
					UserProfileInfo user = UserDBHelper.getUser(getUser_name(),
							getCurrentActivity());
					intent.putExtra("my_avator", user.getAvatar_url());
					intent.putExtra("chat_type", 1);
					// CLEAR_TOP brings an existing chat screen to the front and finishes any
					// activities above it rather than stacking another one.
					intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			}
		});

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only a RESULT_OK from the remark editor is handled; the new remark updates the view and
		// the in-memory patient, and marks the screen as changed.
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
			case remark_requestCode:
				String remark = data.getStringExtra("remark");
				change_flag = true;
				patient_comment.setText(remark);
				patient.setComment(remark);
				break;
			}

		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void free_call() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jobj = httpResult.getJsonObject();
					int success = jobj.getIntOrNull("success");
					String message = jobj.getStringOrNull("message");
                    JSONObjectProxy data = jobj.getJSONObjectOrNull("data");
                    // A nonzero success code or missing data shows the server's message; only
                    // success 0 with a data object shows the fixed callback notice.
                    if (success != 0 || data == null) {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(getCurrentActivity(), "稍后电话回拨", Toast.LENGTH_SHORT).show();
                    }
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 produces a toast; any other failure is silent.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast
							.makeText(getCurrentActivity(),
									"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("patients/" + patient_id + "/call");
		httpSetting.setUrl("https://work.doctor-service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}
	
	private void showDialog() {
		// The custom layout is set after show() because the dialog window builds its own layout on
		// first show and would overwrite content set before it.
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

	@SuppressLint("InflateParams")
	@SuppressWarnings("static-access")
	private void setPatientCard(boolean init) {
		if (patient_attr != null && patient_attr.size() > 0) {
			List<PatientCardInfo> mData = new ArrayList<PatientCardInfo>();
			UserProfileInfo doctor = UserDBHelper.getUser(
					getCurrentActivity().getUser_name(), getCurrentActivity());
            // Checks below use contains, so a marker matches anywhere in these strings; a null
            // entry simply fails every check that reads it.
            Map<String, String> patientCard = patient.toSplitPatientCard();
            String disease = patientCard.get("disease");
            String monitors = patientCard.get("monitors");
            String devices = patientCard.get("devices");
			for (int i = 0; i < patient_attr.size(); i++) {
				OnlinePatientAttributeInfo attr_info = patient_attr.get(i);
                // This attribute adds a title-bar button for the service price screen instead of a
                // card.
                if ("autonomous_price".equals(attr_info.getName())) {
                    setTitleBtnRight(R.string.service_price,
                            new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getCurrentActivity(), PatientServicePriceActivity.class);
                                    intent.putExtra("patient_id", patient.getUid());
                                    startActivity(intent);
                                }
                            });
                } else if ("target".equals(attr_info.getName())) {
					// The control objective card needs diabetes in either the disease or the
					// monitors string, while the glucose card below needs it in monitors.
					if ((disease != null && disease.contains("diabetes"))
							|| (monitors != null && monitors.contains("diabetes"))) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.control_objective);
						info.setImgId(R.drawable.control_objective);
						info.setCls(HealthContentActivity.class);
						info.setIs_tip(false);
						info.setCardType("diabetes_status");
						mData.add(info);
					}
				} else if ("glucose".equals(attr_info.getName())) {
					if (monitors != null
							&& monitors.contains("diabetes")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.glucose_records);
						info.setImgId(R.drawable.glucose_records);
						info.setCls(GlucoseRecordActivity.class);
						PatientStatusInfo status = PatientStatusDBHelper
								.getPatientStatus(getUser_name(), patient
										.getUid(), "glucose_status",
										getCurrentActivity());
						// A card shows its tip badge only when its status row exists and has a
						// value; the card type names that row so a tap can delete it.
						if (status != null
								&& status.getStatus_value() != null) {
							info.setIs_tip(true);
						} else {
							info.setIs_tip(false);
						}
						info.setCardType("glucose_status");
						mData.add(info);
					} else {
						// Only on redraws after a server load is the status row of a card that is
						// no longer shown discarded; a render from onResume leaves it.
						if (!init) {

							change_flag = true;
							putBooleanToPreference("patient_refresh_flag",
									false);
							PatientStatusDBHelper.deletePatientStatus(
									getUser_name(), patient_id,
									"glucose_status", getCurrentActivity());
						}
					}
				} else if ("bloodpressure".equals(attr_info.getName())) {
					if ((monitors != null && monitors
							.contains("hypertension"))) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.blood_pressure_records);
						info.setImgId(R.drawable.pressure_records);
						info.setCls(BloodPressureActivity.class);
						PatientStatusInfo status = PatientStatusDBHelper
								.getPatientStatus(getUser_name(), patient
										.getUid(), "pressure_status",
										getCurrentActivity());
						if (status != null
								&& status.getStatus_value() != null) {
							info.setIs_tip(true);
						} else {
							info.setIs_tip(false);
						}
						info.setCardType("pressure_status");
						mData.add(info);

					} else {
						if (!init) {

							change_flag = true;
							putBooleanToPreference("patient_refresh_flag",
									false);
							PatientStatusDBHelper.deletePatientStatus(
									getUser_name(), patient_id,
									"pressure_status", getCurrentActivity());
						}
					}
				} else if ("blood_fat".equals(attr_info.getName())) {
					if (monitors != null && monitors.contains("blood_fat")) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.blood_fat_records);
						info.setImgId(R.drawable.blood_fat);
						info.setCls(LipidRecordActivity.class);
						info.setIs_tip(false);
						PatientStatusInfo status = PatientStatusDBHelper
								.getPatientStatus(getUser_name(), patient
										.getUid(), "new_blood_fat_record",
										getCurrentActivity());
						if (status != null
								&& status.getStatus_value() != null) {
							info.setIs_tip(true);
						} else {
							info.setIs_tip(false);
						}
						info.setCardType("new_blood_fat_record");
						mData.add(info);
					} else {
						if (!init) {

							change_flag = true;
							putBooleanToPreference("patient_refresh_flag",
									false);
							PatientStatusDBHelper.deletePatientStatus(
									getUser_name(), patient_id,
									"new_blood_fat_record",
									getCurrentActivity());
						}
					}
				} else if ("anamnesis".equals(attr_info.getName())) {
					// Anamnesis, profile, prescriptions, illness discourse, group, jibu, follow_up
					// and perioperative cards are added with no monitor check whenever the
					// attribute is present.
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.case_details);
					info.setImgId(R.drawable.case_details);
					info.setCls(CaseListActivity.class);
					PatientStatusInfo status = PatientStatusDBHelper
							.getPatientStatus(getUser_name(),
									patient.getUid(), "case_status",
									getCurrentActivity());
					if (status != null && status.getStatus_value() != null) {
						info.setIs_tip(true);
					} else {
						info.setIs_tip(false);
					}
					info.setCardType("case_status");
					mData.add(info);

				} else if ("profile".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.health_records);
					info.setImgId(R.drawable.health_records);
					info.setCls(HealthRecordsActivity.class);
					PatientStatusInfo status = PatientStatusDBHelper
							.getPatientStatus(getUser_name(),
									patient.getUid(), "record_status",
									getCurrentActivity());
					if (status != null && status.getStatus_value() != null) {
						info.setIs_tip(true);
					} else {
						info.setIs_tip(false);
					}
					info.setCardType("record_status");
					mData.add(info);
				} else if ("prescriptions".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.medication_situation);
					info.setImgId(R.drawable.medication_plan);
					info.setCls(MedicationSolutionActivity.class);
					PatientStatusInfo status = PatientStatusDBHelper
							.getPatientStatus(getUser_name(),
									patient.getUid(),
									"medication_plan_status",
									getCurrentActivity());
					if (status != null && status.getStatus_value() != null) {
						info.setIs_tip(true);
					} else {
						info.setIs_tip(false);
					}
					info.setCardType("medication_plan_status");
					mData.add(info);
				} else if ("chats".equals(attr_info.getName())) {
					// The chat record card is added only when the signed-in doctor's role is
					// "leader".
					if ("leader".equals(doctor.getRole())) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.chat_record);
						info.setImgId(R.drawable.chat_record);
						info.setCls(SimpleWebView.class);
						info.setIs_tip(false);
						mData.add(info);
					}
				} else if ("illness_discourse".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.consultation_discussion);
					info.setImgId(R.drawable.patient_consultation);
					info.setCls(ConsultationDiscussionActivity.class);
					PatientStatusInfo status = PatientStatusDBHelper
							.getPatientStatus(getUser_name(),
									patient.getUid(), "opinion_status",
									getCurrentActivity());
					if (status != null && status.getStatus_value() != null) {
						info.setIs_tip(true);
					} else {
						info.setIs_tip(false);
					}
					info.setCardType("opinion_status");
					mData.add(info);
				} else if ("group".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.group_information);
					info.setImgId(R.drawable.group_information);
					info.setCls(PatientGroupActivity.class);
					info.setIs_tip(false);
					mData.add(info);

				} else if ("respirator".equals(attr_info.getName())) {
					if ((monitors != null && monitors
							.contains("respirator"))) {
						PatientCardInfo info = new PatientCardInfo();
						info.setStringId(R.string.breathing_machine);
						info.setImgId(R.drawable.breath);
						info.setCls(SleepBreathListActivity.class);
						info.setIs_tip(false);
						// A respirator in the devices string is remembered so the breathing
						// machine screen is told the device is bound.
						if (devices != null && devices.contains("respirator")) {
							isBindDevice = true;
						}
						PatientStatusInfo status = PatientStatusDBHelper
								.getPatientStatus(getUser_name(),
										patient.getUid(),
										"new_respirator_record",
										getCurrentActivity());
						if (status != null
								&& status.getStatus_value() != null) {
							info.setIs_tip(true);
						} else {
							info.setIs_tip(false);
						}
						info.setCardType("new_respirator_record");
						mData.add(info);

					} else {
						if (!init) {

							change_flag = true;
							putBooleanToPreference("patient_refresh_flag",
									false);
							PatientStatusDBHelper.deletePatientStatus(
									getUser_name(), patient_id,
									"new_respirator_record",
									getCurrentActivity());
						}
					}
				} else if ("jibu".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.pedometer);
					info.setImgId(R.drawable.pedometer);
					info.setCls(PedometerActivity.class);
					info.setIs_tip(false);
					mData.add(info);
				} else if ("follow_up".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.follow_up_record);
					info.setImgId(R.drawable.suifang);
					info.setCls(SimpleWebView.class);
					info.setIs_tip(false);
					mData.add(info);
				} else if ("perioperative".equals(attr_info.getName())) {
					PatientCardInfo info = new PatientCardInfo();
					info.setStringId(R.string.perioperative);
					info.setImgId(R.drawable.perioperative);
					info.setCls(SimpleWebView.class);
					info.setIs_tip(false);
					mData.add(info);
				}
			}

			List<View> listGrideview = new ArrayList<View>();
			LayoutInflater inflater = LayoutInflater.from(this);
			View view;
			ExpandGridView gridView;

			List<PatientCardMultiContentInfo> PatientCardMultiInfos = PatientCardMultiContentInfo
					.tolist(mData);

			// No page or one page hides the whole indicator strip; two pages hide only its third
			// child; more pages show every child.
			if (PatientCardMultiInfos != null
					&& PatientCardMultiInfos.size() <= 1) {
				pageswitching_patient_card.setVisibility(View.GONE);
			} else if (PatientCardMultiInfos != null
					&& PatientCardMultiInfos.size() == 2) {
				pageswitching_patient_card.getChildAt(2).setVisibility(
						View.GONE);
			} else {
				pageswitching_patient_card.setVisibility(View.VISIBLE);
				for (int i = 0; i < pageswitching_patient_card.getChildCount(); i++) {
					pageswitching_patient_card.getChildAt(i).setVisibility(
							View.VISIBLE);
				}
			}

			// Each page gets its own grid and click listener, and the listener captures that
			// page's card group.
			if (PatientCardMultiInfos != null && PatientCardMultiInfos.size() > 0) {
				for (int i = 0; i < PatientCardMultiInfos.size(); i++) {
					view = inflater.inflate(R.layout.inclusion_grideview_layout,
							null);
					final PatientCardMultiContentInfo infos = PatientCardMultiInfos
							.get(i);
					gridView = (ExpandGridView) view
							.findViewById(R.id.patient_card_grid);
					gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent,
								View view, int position, long id) {
							// Grid positions 0 to 5 select the page's six card slots.
							switch (position) {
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
							// Opening a card consumes its status row so the tip badge clears, and
							// marks the screen as changed; cards without a type skip this.
							if (cardInfo != null) {
								if (cardInfo.getCardType() != null) {
									change_flag = true;
									putBooleanToPreference(
											"patient_refresh_flag", false);
									PatientStatusDBHelper.deletePatientStatus(
											getUser_name(), patient_id,
											cardInfo.getCardType(),
											getCurrentActivity());
								}
								Intent intent = new Intent(
										getCurrentActivity(), cardInfo.getCls());
								// Extras depend on the card's string id: the control objective
								// gets a request path and read false, the web cards get a page URL
								// with their display flags, the breathing machine gets the bind
								// flag, and every other card gets id, name and show_discussion
								// false.
								if (cardInfo.getStringId() == R.string.control_objective) {
									intent.putExtra("fun",
											"patients/" + patient.getUid()
													+ "/profiles/" + "/target");
									intent.putExtra("read", false);
									intent.putExtra("title", getResources()
											.getString(
													R.string.control_objective));
								} else if (cardInfo.getStringId() == R.string.chat_record) {
									intent.putExtra(
											"url",
											"https://work.doctor-service.example/doctors/easemob_records_with_patient.html?patient_id="
													+ patient.getUid());
									intent.putExtra("need_verify", true);
									intent.putExtra("title", "聊天记录");
								} else if (cardInfo.getStringId() == R.string.follow_up_record) {
									intent.putExtra(
											"url",
											"https://work.doctor-service.example/patients/"
													+ patient.getUid()
													+ "/follow_ups");
									intent.putExtra("show_title", true);
									intent.putExtra("native_back", true);
								} else if (cardInfo.getStringId() == R.string.perioperative) {
									intent.putExtra(
											"url",
											"https://work.doctor-service.example/perioperative/patients/"
													+ patient.getUid()
													+ "/pp_processes/new");
									intent.putExtra("show_title", true);
									intent.putExtra("native_back", true);
								} else if (cardInfo.getStringId() == R.string.breathing_machine) {
									intent.putExtra("patient_id",
											patient.getUid());
									intent.putExtra("patient_name",
											patient.getName());
									intent.putExtra("is_bind_device",
											isBindDevice);
								} else {
									intent.putExtra("patient_id",
											patient.getUid());
									intent.putExtra("patient_name",
											patient.getName());
									intent.putExtra("show_discussion", false);
								}
								startActivity(intent);
							}
						}
					});
					listGrideview.add(view);
				}
			}
			// The adapter and page list are rebuilt from scratch each time, then the last selected
			// page is restored.
			pagerAdapter = new PatientCardViewPageAdapter(this, listGrideview,PatientCardMultiInfos );
			patient_card.setAdapter(pagerAdapter);
			patient_card.setCurrentItem(patientCardCurrentSelected);

		}
	}

	/**
	 * Requests the patient's detail; on success 0 with data it parses the patient with Gson, keeps
	 * its sources as patient_attr, saves it, refreshes the last-message entry's name and head from
	 * the saved row, and redraws with init false.
	 */
	private void loadPatientInfo() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd(HttpResult httpResult) {

				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObj = httpResult.getJsonObject();

					int success = jsonObj.getIntOrNull("success");
					String message = jsonObj.getStringOrNull("message");
					JSONObjectProxy object = jsonObj.getJSONObjectOrNull("data");
					if (success == 0 && object != null) {

						Gson gson = new Gson();
						patient = gson.fromJson(object.toString(),
								PatientInfo.class);
						if (patient != null) {
							 // Without sources nothing is saved or redrawn, even though patient
							 // already holds the new object.
							 patient_attr = patient.getSources();
							if (patient != null && patient_attr != null) {
								PatientDBHelper.insertOrUpdatePatient(
										getUser_name(), patient,
										PatientDetailActivity.this);
								// The stored row is read back so the last-message entry is
								// refreshed from the database copy rather than the parsed object.
								PatientInfo temp = PatientDBHelper.getPatient(
										getUser_name(), patient_id,
										getCurrentActivity());
								PatientLastDBHelper.refreshNameAndHead(temp,
										getCurrentActivity());
								setPatientView(false);
							}
						}
					} else {
						// the patient has ended the binding with this doctor
						if (success == 2008) {
							// unbindPatients may finish the screen; the toast is shown either way.
							unbindPatients(patient_id);

							Toast.makeText(getCurrentActivity(),
									"患者已和您解除绑定关系", Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();

						}

					}

				}
			}

			@Override
			public void onError(HttpError httpError) {
				// As in free_call, only error code 101 is reported to the user.
				if (httpError != null
						&& httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {

			}

		};

		HttpSetting httpSetting = new HttpSetting();
		// The detail call uses http type 1, while the call request uses 2.
		httpSetting.setFunctionId("patients/" + patient_id + "/detail");
		httpSetting.setUrl("https://work.doctor-service.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(1);

		httpTask.executes(httpSetting);

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Acting only on the first key-down event keeps a held back key from repeating the result
		// and finish.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getRepeatCount() == 0) {
			if (change_flag) {
				backData();
			}
			finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	/**
	 * Removes every local trace of an unbound patient: the chat conversation, but only while the
	 * chat client is connected, then the last-message entry, the patient row and its group links.
	 * It then returns RESULT_OK with an empty intent and closes the screen. Ids of 0 or less and
	 * patients missing from the local database are ignored.
	 */
	private void unbindPatients(int patient_id) {
		if (patient_id > 0) {
			PatientInfo tobechanges = PatientDBHelper.getPatient(getUser_name(),
					patient_id, getCurrentActivity());
			if (tobechanges != null) {

				if (EMClient.getInstance().isConnected()) {
					EMConversation tobeDeleteCons = EMClient.getInstance().chatManager()
							.getConversation(tobechanges.getEasemob_account(),
									EMConversation.EMConversationType.Chat, true);
					EMClient.getInstance().chatManager()
							.deleteConversation(tobeDeleteCons.conversationId(),
									tobeDeleteCons.isGroup());
				}
				PatientLastDBHelper.deleteMessage(getUser_name(),
						tobechanges.getEasemob_account(), getCurrentActivity());
				PatientDBHelper
						.deletePatient(getUser_name(), tobechanges, getCurrentActivity());
				GroupPatientDBHelper.deleteRelationship(getUser_name(),
						patient_id, getCurrentActivity());
				 Intent intent = new Intent();
				 setResult(RESULT_OK, intent);
				finish();

			}
		}

	}
	/**
	 * Only sets the result; each caller finishes the activity itself right after.
	 */
	private void backData() {
		Intent intent = new Intent();
		intent.putExtra("position", position);
		intent.putExtra("patient_id", patient_id);
		setResult(RESULT_OK, intent);
	}
}
