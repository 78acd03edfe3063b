/*
 * Lets the doctor pick patients from an expandable list of groups and send one text, image or
 * voice message to all of them at once. init reads the message type, content, file path and length
 * from the launching Intent. initView builds the groups from the local database and hands them to
 * ForwardingAdapter, whose selection map the send button reads. Text goes out in a single request.
 * Images and voice are first uploaded as a file, and the returned key is then posted together with
 * the recipients and the file details. After the server accepts the send, a save task records the
 * message locally and then closes the screen.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.ForwardingAdapter;
import com.garlalin.doctor.bean.GroupExpandInfo;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.MassMultiMessageInfo;
import com.garlalin.doctor.bean.MassTextMessageInfo;
import com.garlalin.doctor.bean.MultiMessageInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.task.SaveAudioGroupMessageTask;
import com.garlalin.doctor.task.SaveImageGroupMessageTask;
import com.garlalin.doctor.task.SaveTextGroupMessageTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 选择分组表
 */
public class ForwardingSelectPatientActivity extends BaseActivity {
	private ExpandableListView group_list;
	/**
	 * Chooses the send path in the button handler. Only "text", "audio" and "image" are handled;
	 * any other value makes the button do nothing once patients are chosen.
	 */
	private String type;
	private String content;
	/**
	 * Used for image and audio. length is the voice duration as a decimal string, parsed later in
	 * sendVoiceInfo.
	 */
	private String file_path;
	private String length;
	/**
	 * Created in initView and owns the checked patients. The send handler reads its selection map,
	 * so initView must run before any click.
	 */
	private ForwardingAdapter adapter;
	private Button send;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.forwarding_select_patient_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		type = getIntent().getStringExtra("type");
		content = getIntent().getStringExtra("content");
		file_path = getIntent().getStringExtra("file_path");
		length = getIntent().getStringExtra("length");
		setTitleText(R.string.mass);
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		send = (Button) findViewById(R.id.send);
		send.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ConcurrentHashMap<String, PatientInfo> select_patient = adapter
						.getSelect_patient();
				// A null or empty selection only shows a toast asking the doctor to choose
				// recipients.
				if (select_patient != null && select_patient.size() > 0) {
					ArrayList<PatientInfo> patients = new ArrayList<PatientInfo>();
					Set<String> keySet = select_patient.keySet();
					// Copies the map values into a list and skips entries whose value is null. The
					// map's iteration order decides the order of the recipient ids.
					for (String key : keySet) {
						PatientInfo patientInfo = select_patient.get(key);
						if (patientInfo != null) {
							patients.add(patientInfo);
						}
					}
					// Each branch gets the same recipient list. Text uses content; audio and image
					// use file_path, and audio also uses length.
					if ("text".equals(type)) {
						sendText(content, patients);
					} else if ("audio".equals(type)) {
						sendVoiceSource(file_path, length, patients);
					} else if ("image".equals(type)) {
						sendPictureSource(file_path, patients);
					}
				} else {
					Toast.makeText(getCurrentActivity(), "请选择发送成员",
							Toast.LENGTH_SHORT).show();
				}
			}

		});
		group_list = (ExpandableListView) findViewById(R.id.group_list);
		adapter = new ForwardingAdapter(this);
		group_list.setAdapter(adapter);
		ArrayList<PatientInfo> allPatients = PatientDBHelper.getAllPatients(
				getUser_name(), getCurrentActivity());
		// With no patients in the local table the adapter gets no data, and the list stays empty.
		if (allPatients != null && allPatients.size() > 0) {
			List<GroupExpandInfo> all_group_patients = new ArrayList<GroupExpandInfo>();
			// A first group with id -1, named 全部, holds every patient, so the doctor can pick from
			// the full list as well as by group.
			GroupExpandInfo all_patients = new GroupExpandInfo();
			GroupingInfo all = new GroupingInfo();
			all.setId(-1);
			all.setName("全部");
			all.setPatients_num(allPatients.size());
			all_patients.setGroup(all);
			all_patients.setPatients(allPatients);
			all_group_patients.add(all_patients);
			List<GroupingInfo> groups = GroupDBHelper.getGroups(getUser_name(),
					GroupDBHelper.group_type_doctor, getCurrentActivity(),
					false);
			if (groups != null && groups.size() > 0) {
				for (GroupingInfo groupingInfo : groups) {
					GroupExpandInfo group_info = new GroupExpandInfo();
					group_info.setGroup(groupingInfo);
					// Groups with zero patients are still added to the list, but without a patient
					// list set.
					if (groupingInfo.getPatients_num() > 0) {
						ArrayList<PatientInfo> patients = PatientDBHelper
								.getPatients(getUser_name(),
										groupingInfo.getPatient_ids(),
										getCurrentActivity());
						group_info.setPatients(patients);
					}
					all_group_patients.add(group_info);
				}
			}
			adapter.setData(all_group_patients);
		}

	}

	// 发送文字
	private void sendText(final String text, final ArrayList<PatientInfo> patients) {
		// The server receives patient uids rather than PatientInfo objects; three selected
		// patients give an ids list of three uids.
		List<Integer> ids = new ArrayList<Integer>();
		for (PatientInfo patientInfo : patients) {
			ids.add(patientInfo.getUid());
		}
		MassTextMessageInfo massTextMessageInfo = new MassTextMessageInfo();
		massTextMessageInfo.setMessage(text);
		massTextMessageInfo.setIds(ids);
		GsonBuilder gb = new GsonBuilder();
		// Keeps characters such as < and & literal in the JSON instead of Gson's unicode escapes,
		// so the message text reaches the server as typed.
		gb.disableHtmlEscaping();
		final String json = gb.create().toJson(massTextMessageInfo);

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					// On success the same patient list goes to updateText to store the message
					// locally. On failure the server's message is shown and nothing is stored.
					if (success == 0) {// 发送成功
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "发送成功",
								Toast.LENGTH_SHORT).show();
						updateText(text, patients);
					} else {
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("messages");
		httpSetting.setUrl("https://api.doctorapp.example/dapi/v3/");
		httpSetting.setJsonParams(json.toString());
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);

	}

	// 群发文字
	private void updateText(final String text, final ArrayList<PatientInfo> patients) {
		// Runs only after the server accepted the text. When the local save ends, the screen
		// returns RESULT_OK with an empty Intent and closes. onError is empty, so a failed save
		// leaves the screen open.
		SaveTextGroupMessageTask saveTextGroupMessageTask = new SaveTextGroupMessageTask(
				getCurrentActivity(), patients) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {
				Intent intent = new Intent();
				ForwardingSelectPatientActivity.this
						.setResult(RESULT_OK, intent);
				ForwardingSelectPatientActivity.this.finish();
			}

			@Override
			public void onError() {

			}
		};
		saveTextGroupMessageTask.executes(text);
	}

	// 群发图片
	private void sendPictureSource(final String filePath, final ArrayList<PatientInfo> patients) {// 向环信服务器上传图片
		// The file is sent under the form field "source" as a one-element list. The upload reply's
		// data.key identifies the stored file for the follow-up info request.
		HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();
		file_list.add(new File(filePath));
		fileMap.put("source", file_list);
		HttpMultiUploadFileTask task = new HttpMultiUploadFileTask(this, null,
				fileMap, true) {

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {

			}

			@Override
			public void onError() {

			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				// A null result does nothing. A success of 0 without a data object shows the
				// server message, and so does any other success value.
				if (result != null) {
					int success = result.getIntOrNull("success");
					String message = result.getStringOrNull("message");
					if (success == 0) {// 上传图片成功
						JSONObjectProxy jsonObjectProxy = result
								.getJSONObjectOrNull("data");
						if (jsonObjectProxy != null) {
							final String key = jsonObjectProxy
									.getStringOrNull("key");
							// The image goes out in two steps: this upload returns the key, and
							// sendPictureInfo posts that key with the recipients and dimensions.
							sendPictureInfo(filePath, key, patients);
						} else {
							Toast.makeText(ForwardingSelectPatientActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ForwardingSelectPatientActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

		};
		// Image and voice uploads both go to this same endpoint; the type is told apart only in
		// the later info request.
		task.executes("https://api.doctorapp.example/dapi/v3/easemob_groups/send_group_message_source");

	}

	private void sendPictureInfo(final String filePath,
			final String remote_path, final ArrayList<PatientInfo> patients) {
		// The doctor's profile from the local user table supplies the sender account. It is used
		// without a null check, so the logged-in user's row must exist.
		UserProfileInfo doctor = UserDBHelper.getUser(getUser_name(),
				getCurrentActivity());
		List<Integer> ids = new ArrayList<Integer>();
		for (PatientInfo patientInfo : patients) {
			ids.add(patientInfo.getUid());
		}
		MassMultiMessageInfo info = new MassMultiMessageInfo();
		info.setKey(remote_path);
		info.setTo(ids);
		info.setFrom(doctor.getEasemob_account());
		MultiMessageInfo file_ha = new MultiMessageInfo();
		// The image's real dimensions are sent; 800 by 480 only when they cannot be read.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		// With inJustDecodeBounds set, decodeFile reads only the size and returns no bitmap, so a
		// large photo costs no pixel memory. An unreadable file leaves the sizes non-positive,
		// which selects the fallback.
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bounds);
		file_ha.setHeight(bounds.outHeight > 0 ? bounds.outHeight : 800);
		file_ha.setWidth(bounds.outWidth > 0 ? bounds.outWidth : 480);
		file_ha.setType("img");
		info.setFile_ha(file_ha);
		GsonBuilder gb = new GsonBuilder();
		gb.disableHtmlEscaping();
		final String json = gb.create().toJson(info);

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {// 发送成功
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "发送成功",
								Toast.LENGTH_SHORT).show();
						// The image is stored locally only after the info request succeeds, using
						// the local file path rather than the remote key.
						updatePicture(filePath, patients);
					} else {
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting
				.setFunctionId("easemob_groups/send_group_message_info");
		httpSetting.setUrl("https://api.doctorapp.example/dapi/v3/");
		httpSetting.setJsonParams(json.toString());
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);

	}

	// 群发图片
	private void updatePicture(final String filePath, final ArrayList<PatientInfo> patients) {
		// Saves the image message for the chosen patients. When the save ends the screen closes
		// without calling setResult.
		SaveImageGroupMessageTask saveImageGroupMessageTask = new SaveImageGroupMessageTask(
				getCurrentActivity(), patients) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {
				ForwardingSelectPatientActivity.this.finish();
			}

			@Override
			public void onError() {

			}
		};
		MultiMessageInfo imageInfo = new MultiMessageInfo();
		imageInfo.setFilePath(filePath);
		saveImageGroupMessageTask.executes(imageInfo);
	}

	// 群发语音
	private void sendVoiceSource(final String filePath, final String length,
			final ArrayList<PatientInfo> patients) { // 向环信服务器上传语音
		// A missing voice file returns silently, before any upload or request is made.
		if (!new File(filePath).exists()) {
			return;
		}
		HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> file_list = new ArrayList<File>();
		file_list.add(new File(filePath));
		fileMap.put("source", file_list);
		HttpMultiUploadFileTask task = new HttpMultiUploadFileTask(this, null,
				fileMap, false) {

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {

			}

			@Override
			public void onError() {

			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				// Handled the same way as the image upload: a null result is ignored, and a
				// missing data object or a nonzero success shows the server message.
				if (result != null) {
					int success = result.getIntOrNull("success");
					String message = result.getStringOrNull("message");
					if (success == 0) {// 上传语音成功
						JSONObjectProxy jsonObjectProxy = result
								.getJSONObjectOrNull("data");
						if (jsonObjectProxy != null) {
							final String key = jsonObjectProxy
									.getStringOrNull("key");
							sendVoiceInfo(filePath, length, key, patients);
						} else {
							Toast.makeText(ForwardingSelectPatientActivity.this, message,
									Toast.LENGTH_SHORT).show();
						}
					} else {
						Toast.makeText(ForwardingSelectPatientActivity.this, message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onProgress(int progress, int max) {

			}

		};
		task.executes("https://api.doctorapp.example/dapi/v3/easemob_groups/send_group_message_source");

	}

	private void sendVoiceInfo(final String filePath, final String length,
			final String remote_path, final ArrayList<PatientInfo> patients) {
		// length must be a decimal integer string: "7" becomes 7. It is parsed before the request,
		// so the same int goes into the payload and into updateVoice.
		final int len = Integer.parseInt(length);
		UserProfileInfo doctor = UserDBHelper.getUser(getUser_name(),
				getCurrentActivity());
		List<Integer> ids = new ArrayList<Integer>();
		for (PatientInfo patientInfo : patients) {
			ids.add(patientInfo.getUid());
		}
		MassMultiMessageInfo info = new MassMultiMessageInfo();
		info.setKey(remote_path);
		info.setTo(ids);
		info.setFrom(doctor.getEasemob_account());
		// Voice entries carry a duration and the type "audio", but no width or height.
		MultiMessageInfo file_ha = new MultiMessageInfo();
		file_ha.setLength(len);
		file_ha.setType("audio");
		info.setFile_ha(file_ha);
		GsonBuilder gb = new GsonBuilder();
		gb.disableHtmlEscaping();
		final String json = gb.create().toJson(info);

		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jSONObjectProxy = httpResult
							.getJsonObject();
					int success = jSONObjectProxy.getIntOrNull("success");
					String message = jSONObjectProxy.getStringOrNull("message");
					if (success == 0) {// 发送成功
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "发送成功",
								Toast.LENGTH_SHORT).show();
						updateVoice(filePath, len, patients);
					} else {
						Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError error) {
				if (error != null && error.getErrorCode() == 101) {
					Toast.makeText(ForwardingSelectPatientActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}
		};
		// Only this request turns off the HttpTask progress bar.
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		httpSetting
				.setFunctionId("easemob_groups/send_group_message_info");
		httpSetting.setUrl("https://api.doctorapp.example/dapi/v3/");
		httpSetting.setJsonParams(json.toString());
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);

	}

	private void updateVoice(final String filePath, final int length,
			final ArrayList<PatientInfo> patients) {
		// Stores the voice message locally with its path and length once the server has accepted
		// it, then closes without calling setResult.
		SaveAudioGroupMessageTask saveAudioGroupMessageTask = new SaveAudioGroupMessageTask(
				getCurrentActivity(), patients) {

			@Override
			public void onStart() {

			}

			@Override
			public void onEnd() {
				ForwardingSelectPatientActivity.this.finish();
			}

			@Override
			public void onError() {

			}
		};
		MultiMessageInfo voiceInfo = new MultiMessageInfo();
		voiceInfo.setFilePath(filePath);
		voiceInfo.setLength(length);
		saveAudioGroupMessageTask.executes(voiceInfo);
	}
}
