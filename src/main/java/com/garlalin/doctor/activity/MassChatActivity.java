/*
 * Each send is a chain of server calls. A text goes out in one JSON request. A picture is first
 * uploaded as a file, and the key returned under data is then sent in a second request with the
 * recipient ids, the sender account and the image size. Only after the server reports success does
 * the screen store the message in the group history, append it to the list, copy it into every
 * patient's chat through the save tasks, and update the group's recent-contacts row. The patients
 * list is read once from the group's ids and reused for recipient ids and local copies. History is
 * read from the local database 20 rows at a time; page and hasMore hold the paging state.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.GroupMessageAdapter;
import com.garlalin.doctor.bean.GroupMessageInfo;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.bean.MassMultiMessageInfo;
import com.garlalin.doctor.bean.MassTextMessageInfo;
import com.garlalin.doctor.bean.MultiMessageInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.MassGroupMessageDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.task.SaveImageGroupMessageTask;
import com.garlalin.doctor.task.SaveTextGroupMessageTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Sends one message to all patients of a mass group ("mass_group_info" extra): the server sends
 * it, then a copy goes into each patient's local chat and the group's own history, which this
 * screen lists (older pages load when scrolled to the top). Text and pictures (SelectPicActivity)
 * can be sent. RESULT_OK is set once a message went out, which closes the selection screens.
 */
public class MassChatActivity extends BaseActivity {

	private static final int REQUEST_PICTURE = 1;
	private static final int PAGE_SIZE = 20;

	/** The id of the voice message being played, 0 for none; read by GroupMessageAdapter. */
	public int playMsgId;

	private MassGroupInfo massGroupInfo;
	private ArrayList<PatientInfo> patients;
	private String my_avator;
	private ListView list;
	private EditText edit_content;
	private GroupMessageAdapter adapter;
	/**
	 * Next page number to read, starting at 1; it advances only when a page returned rows.
	 */
	private int page = 1;
	/**
	 * Cleared once a page comes back null or short, which stops further loads on scroll.
	 */
	private boolean hasMore = true;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.activity_chat);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		massGroupInfo = getIntent().getParcelableExtra("mass_group_info");
		// Without the group there is nothing to show or send to, so the screen closes at once.
		if (massGroupInfo == null) {
			finish();
			return;
		}
		patients = PatientDBHelper.getPatients(getUser_name(), massGroupInfo.getPatient_ids(), this);
		// A null lookup counts as a group with no patients: sends then carry an empty id list and
		// save no copies to patient chats.
		if (patients == null) {
			patients = new ArrayList<PatientInfo>();
		}
		UserProfileInfo me = UserDBHelper.getUser(getUser_name(), this);
		my_avator = me == null ? null : me.getAvatar_url();

		// The group name is the title; an unnamed group with 12 patients shows the mass label
		// followed by (12).
		setTitleText(StringUtils.isEmpty(massGroupInfo.getName())
				? getString(R.string.mass) + "(" + patients.size() + ")" : massGroupInfo.getName());
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		// The quick reply, article and assist buttons of the shared chat layout are hidden here.
		findViewById(R.id.btn_quick_reply).setVisibility(View.GONE);
		findViewById(R.id.btn_article).setVisibility(View.GONE);
		findViewById(R.id.btn_assist).setVisibility(View.GONE);
		findViewById(R.id.btn_picture).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivityForResult(new Intent(getCurrentActivity(), SelectPicActivity.class), REQUEST_PICTURE);
			}
		});
		edit_content = (EditText) findViewById(R.id.edit_content);
		findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				String text = edit_content.getText().toString().trim();
				// Blank or whitespace-only text is not sent; the field is cleared only after the
				// server accepts the message.
				if (!StringUtils.isEmpty(text)) {
					sendText(text);
				}
			}
		});

		list = (ListView) findViewById(R.id.list);
		adapter = new GroupMessageAdapter(this);
		list.setAdapter(adapter);
		loadPage();
		// After the first page is loaded, jumps to the bottom row.
		list.setSelection(adapter.getCount() - 1);
		list.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Loads only when scrolling stops with the first row in view and the last page was
				// full.
				if (scrollState == SCROLL_STATE_IDLE && view.getFirstVisiblePosition() == 0 && hasMore) {
					int before = adapter.getCount();
					loadPage();
					// Keeps the row that was on top in place: with 20 rows shown and 20 older ones
					// put in front, the selection moves to index 20, the old first row.
					list.setSelection(adapter.getCount() - before);
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
			}
		});
	}

	/** Puts the next older page in front of the list. */
	private void loadPage() {
		ArrayList<GroupMessageInfo> older = MassGroupMessageDBHelper.getGroupsMessages(getUser_name(),
				massGroupInfo.getId(), page, PAGE_SIZE, this);
		// A page shorter than PAGE_SIZE is the last one: 20 rows means there may be more, 7 rows
		// ends paging.
		if (older == null || older.size() < PAGE_SIZE) {
			hasMore = false;
		}
		if (older != null && older.size() > 0) {
			adapter.addMoreData(older);
			// page moves on only when rows came back, so an empty read leaves it where it was.
			page++;
		}
	}

	public String getMy_avator() {
		return my_avator;
	}

	private List<Integer> patientIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for (PatientInfo patient : patients) {
			// Patient uids in the order of the patients list, used as the recipients of both
			// message kinds.
			ids.add(patient.getUid());
		}
		return ids;
	}

	private void sendText(final String text) {
		MassTextMessageInfo info = new MassTextMessageInfo();
		info.setMessage(text);
		info.setIds(patientIds());
		// With HTML escaping off, characters such as < and & reach the server as typed rather than
		// as unicode escapes.
		String json = new GsonBuilder().disableHtmlEscaping().create().toJson(info);
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				// isSuccess shows the server's message itself on failure, so only success is
				// handled here.
				if (isSuccess(httpResult == null ? null : httpResult.getJsonObject())) {
					edit_content.setText("");
					// addMessage also sets RESULT_OK for the caller.
					GroupMessageInfo message = addMessage("text", text, null);
					saveText(text);
					updateLastMessage(message.getMessage());
				}
			}

			@Override
			public void onError(HttpError error) {
				showNetworkError(error);
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("messages");
		httpSetting.setUrl(ConstHttpProp.clinic_url);
		httpSetting.setJsonParams(json);
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	/** Uploads the picture, then has the server send it under the returned key. */
	private void sendPicture(final String filePath) {
		HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
		List<File> files = new ArrayList<File>();
		files.add(new File(filePath));
		// The file goes under the field source; no form parameters are sent with it.
		fileMap.put("source", files);
		new HttpMultiUploadFileTask(this, null, fileMap, true) {

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(JSONObjectProxy result) {
				if (isSuccess(result)) {
					JSONObjectProxy data = result.getJSONObjectOrNull("data");
					// A success reply without data or key still goes on to the second request,
					// with a null key.
					sendPictureInfo(filePath, data == null ? null : data.getStringOrNull("key"));
				}
			}

			@Override
			public void onError() {
				Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public boolean isStop() {
				return false;
			}

			@Override
			public void stop() {
			}
		}.executes(ConstHttpProp.clinic_url + "easemob_groups/send_group_message_source");
	}

	private void sendPictureInfo(final String filePath, String key) {
		UserProfileInfo doctor = UserDBHelper.getUser(getUser_name(), this);
		MassMultiMessageInfo info = new MassMultiMessageInfo();
		info.setKey(key);
		info.setTo(patientIds());
		// The sender is the doctor's easemob account from the local user table, or null when that
		// user is missing.
		info.setFrom(doctor == null ? null : doctor.getEasemob_account());
		MultiMessageInfo file_ha = new MultiMessageInfo();
		// inJustDecodeBounds reads only the image header, so the size is found without loading the
		// pixels.
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filePath, bounds);
		// A file that can't be decoded leaves non-positive bounds, so 800 high by 480 wide are
		// sent instead.
		file_ha.setHeight(bounds.outHeight > 0 ? bounds.outHeight : 800);
		file_ha.setWidth(bounds.outWidth > 0 ? bounds.outWidth : 480);
		file_ha.setType("img");
		info.setFile_ha(file_ha);
		String json = new GsonBuilder().disableHtmlEscaping().create().toJson(info);
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

			@Override
			public void onProgress(int progress, int max) {
			}

			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (isSuccess(httpResult == null ? null : httpResult.getJsonObject())) {
					// The local copy keeps the file path, not the server key, so the history shows
					// the picture from the device.
					addMessage("img", null, filePath);
					savePicture(filePath);
					updateLastMessage("[图片]");
				}
			}

			@Override
			public void onError(HttpError error) {
				showNetworkError(error);
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting.setFunctionId("easemob_groups/send_group_message_info");
		httpSetting.setUrl(ConstHttpProp.clinic_url);
		httpSetting.setJsonParams(json);
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	private boolean isSuccess(JSONObjectProxy json) {
		// Null means no parsed reply and fails without a toast; a success value other than 0, or a
		// missing one, shows the server's message.
		if (json == null) {
			return false;
		}
		Integer success = json.getIntOrNull("success");
		if (success != null && success == 0) {
			return true;
		}
		Toast.makeText(this, json.getStringOrNull("message"), Toast.LENGTH_SHORT).show();
		return false;
	}

	private void showNetworkError(HttpError error) {
		// Only error code 101 produces a toast; any other error, or a null one, passes silently.
		if (error != null && error.getErrorCode() == 101) {
			Toast.makeText(this, "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
		}
	}

	/** Stores the sent message in the group's history and shows it. */
	private GroupMessageInfo addMessage(String type, String text, String filePath) {
		GroupMessageInfo message = new GroupMessageInfo();
		message.setGroupId(massGroupInfo.getId());
		message.setType(type);
		message.setMessage(text);
		message.setFilePath(filePath);
		message.setMsgTime(System.currentTimeMillis());
		// The row id returned by the insert becomes the message id, so the list item matches its
		// database row.
		message.setMsgId(MassGroupMessageDBHelper.insertGroupMessage(getUser_name(), message, this));
		adapter.addNewMsg(message);
		list.setSelection(adapter.getCount() - 1);
		// The result is set here, after a confirmed send, which is what lets the selection screens
		// close.
		setResult(RESULT_OK);
		return message;
	}

	/** The group's row in the recent-contacts list shows the last message. */
	private void updateLastMessage(String lastMessage) {
		UserMsgSm item = new UserMsgSm();
		item.setId(massGroupInfo.getId());
		item.setName(massGroupInfo.getName());
		// A group has no single chat account, so an empty one is stored; the row carries the group
		// id with type mass.
		item.setEasemob_account("");
		item.setMsg_type("mass");
		item.setLastmessage(lastMessage);
		item.setLast_time(System.currentTimeMillis());
		PatientLastDBHelper.updateMassLastUser(getUser_name(), item, this);
	}

	private void saveText(String text) {
		// The task copies the text into each patient's chat; its callbacks are empty, so the
		// outcome of the local save is not shown.
		new SaveTextGroupMessageTask(this, patients) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onError() {
			}
		}.executes(text);
	}

	private void savePicture(String filePath) {
		MultiMessageInfo imageInfo = new MultiMessageInfo();
		// Only the path is set; the save task gets no size or key.
		imageInfo.setFilePath(filePath);
		new SaveImageGroupMessageTask(this, patients) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd() {
			}

			@Override
			public void onError() {
			}
		}.executes(imageInfo);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Sends only when the picker returned OK with a path to an existing file; a cancelled pick
		// does nothing.
		if (requestCode == REQUEST_PICTURE && resultCode == RESULT_OK && data != null) {
			String path = data.getStringExtra("photo_path");
			if (path != null && new File(path).exists()) {
				sendPicture(path);
			}
		}
	}
}
