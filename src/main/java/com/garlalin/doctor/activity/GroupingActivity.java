/*
 * Shows the signed-in doctor's patient groups in a list built from the local database. The list
 * starts with a pseudo "all" entry covering every stored patient, followed by the doctor-type
 * groups saved for this user. Tapping an entry opens GroupingPatientActivity, and the delete
 * button opens DeleteGroupingActivity; when either returns RESULT_OK, refresh() rebuilds the list.
 * Adding a group goes from the input dialog to addGroup(), which on success calls updateGroups().
 * updateGroups() fetches groups changed since the last stored time, replaces them in
 * GroupDBHelper, and then calls refresh().
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.GroupListAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class GroupingActivity extends BaseActivity {
	private ListView group_list;
	private GroupListAdapter adapter;
	private TextView add_group;
	private TextView delete_group;
	private RelativeLayout error_layout;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;

	/**
	 * These request codes tell onActivityResult which child screen returned; both currently lead
	 * to the same refresh.
	 */
	private final int deleteGroupRequestCode = 11;
	private final int groupPatientsRequestCode = 12;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.grouping_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText(R.string.my_grouping);
		setTitleLeftBtn(R.string.back, new OnClickListener() {
			@Override
			public void onClick(View v) {
				GroupingActivity.this.finish();
			}
		});
		initView();
	}

	private void initView() {
		group_list = (ListView) findViewById(R.id.group_list);
		adapter = new GroupListAdapter(this.getCurrentActivity());
		group_list.setAdapter(adapter);
		group_list.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(getCurrentActivity(),
						GroupingPatientActivity.class);
				// The tapped item may be the pseudo group with id -1, whose patient id list holds
				// every stored patient rather than a saved group.
				intent.putExtra("group", adapter.getItem(position));
				startActivityForResult(intent, groupPatientsRequestCode);
			}
		});
		add_group = (TextView) findViewById(R.id.add_group);
		add_group.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showInputDialog();
			}
		});
		delete_group = (TextView) findViewById(R.id.delete_group);
		delete_group.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						DeleteGroupingActivity.class);
				// This hands over the adapter's whole current list, so it includes the pseudo
				// "all" entry whenever any patients exist.
				intent.putParcelableArrayListExtra("groups", adapter.getData());
				startActivityForResult(intent, deleteGroupRequestCode);
			}
		});
		initErrorView();
		// Entries are added in display order: the pseudo group first, then the stored groups in
		// the order GroupDBHelper returns them.
		ArrayList<GroupingInfo> groups = new ArrayList<GroupingInfo>();
		ArrayList<PatientInfo> patients = PatientDBHelper.getAllPatients(
				getUser_name(), getCurrentActivity());
		if (patients != null && patients.size() > 0) {
			// pseudo group with id -1 that holds every patient
			GroupingInfo all_group = new GroupingInfo();
			all_group.setId(-1);
			all_group.setType("doctor");
			all_group.setName(getString(R.string.all));
			// The count and the id list both come from the same patient query, so they always
			// agree; for example, three stored patients give patients_num 3 and three uids in
			// query order.
			all_group.setPatients_num(patients.size());
			ArrayList<Integer> patient_ids = new ArrayList<Integer>();
			for (Iterator<PatientInfo> iterator = patients.iterator(); iterator
					.hasNext();) {
				PatientInfo info = iterator.next();
				patient_ids.add(info.getUid());
			}
			all_group.setPatient_ids(patient_ids);
			groups.add(all_group);
		}
		ArrayList<GroupingInfo> self_groups = GroupDBHelper.getGroups(
				getUser_name(), GroupDBHelper.group_type_doctor,
				getCurrentActivity(), true);
		if (self_groups != null && self_groups.size() > 0) {
			groups.addAll(self_groups);
		}
		// groups is never null here; it is empty only when there are no patients and no stored
		// doctor groups, and that case shows the empty view.
		if (groups != null && groups.size() > 0) {
			disableErrorView();
			adapter.setData(groups);
		} else {
			setEmptyView();
		}
	}

	private void initErrorView() {
		error_layout = (RelativeLayout) findViewById(R.id.error_layout);
		error_img = (ImageView) findViewById(R.id.error_img);
		error_text = (TextView) findViewById(R.id.error_text);
		retry = (Button) findViewById(R.id.retry);
		retry.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
	}

	private void disableErrorView() {
		group_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	/**
	 * Hides the list and shows the message with the no_group image; retry is hidden because there
	 * is nothing to reload.
	 */
	private void setEmptyView() {
		group_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
		error_text.setText("您还没有创建分组");
		error_img.setImageResource(R.drawable.no_group);
		retry.setVisibility(View.GONE);
	}

	/**
	 * The views are looked up on the dialog window only after show(), once the custom input layout
	 * has been set on it.
	 */
	private void showInputDialog() {
		final Dialog dlg = new AlertDialog.Builder(getCurrentActivity())
				.create();
		dlg.show();

		Window window = dlg.getWindow();
		window.setContentView(R.layout.dialog_input_layout);
		TextView title = (TextView) window.findViewById(R.id.title);
		title.setText(R.string.new_grouping);
		final EditText content_edit = (EditText) window
				.findViewById(R.id.content_edit);
		Button ok = (Button) window.findViewById(R.id.ok);
		Button cancle = (Button) window.findViewById(R.id.cancle);
		ok.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// Trimming is used only for the emptiness test; the untrimmed text is what gets
				// sent. The dialog is dismissed in both branches, so blank input shows the toast
				// and closes the dialog.
				if (content_edit.getText().toString() != null
						&& !"".equals(content_edit.getText().toString().trim())) {
					addGroup(content_edit.getText().toString());
				} else {
					Toast.makeText(getCurrentActivity(), "请输入分组名称", Toast.LENGTH_SHORT)
							.show();
				}
				dlg.dismiss();
			}
		});
		cancle.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				dlg.dismiss();
			}
		});
		// let the dialog's EditText receive focus and show the soft keyboard
		window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
				| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
	}

	/**
	 * Pulls the group list from the server, starting from the last sync time stored locally. A
	 * success value of 0 with a data array is parsed by Gson into GroupingInfo objects, written
	 * through replaceGroups, and then shown by refresh(). Any other success value toasts the
	 * server's message.
	 */
	public void updateGroups() {
		// The 0 is immediately overwritten by the stored value read on the next line.
		long last_time = 0;
		last_time = GroupDBHelper.getLastTime(getUser_name(),
				getCurrentActivity());
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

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
					if (success == 0) {
						JSONArrayPoxy data = jSONObjectProxy
								.getJSONArrayOrNull("data");
						// If success is 0 but the data array is missing, nothing is stored and the
						// list is not redrawn.
						if (data != null) {
							Gson gson = new Gson();
							List<GroupingInfo> list = gson.fromJson(data
									.toString(),
									new TypeToken<List<GroupingInfo>>() {
									}.getType());
							GroupDBHelper.replaceGroups(getUser_name(), list,
									getCurrentActivity());
							refresh();
						}
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					// Only error code 101 produces a toast; every other error, and a null error,
					// is ignored without feedback.
					if (101 == httpError.getErrorCode()) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int countSize, int currentSize) {
			}
		};
		// This sync runs without the progress bar, unlike addGroup, which leaves the task's
		// default setting in place.
		httpTask.setShow_progressbar(false);
		HttpSetting httpSetting = new HttpSetting();
		// The since parameter carries the stored time; for example, last_time 0 requests
		// "groups/list_with_doctors?since=0".
		httpSetting.setFunctionId("groups/list_with_doctors"
				+ "?since=" + last_time);
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

	/**
	 * Sends the new group name to the server and does not insert the group locally. On success it
	 * reloads the whole list through updateGroups(), so the local copy matches the server.
	 */
	private void addGroup(String group_name) {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {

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
					JSONObjectProxy data = jSONObjectProxy
							.getJSONObjectOrNull("data");
					// Success requires both a success value of 0 and a data object; if either is
					// missing, the server's message is toasted, and that message may be null.
					if (success == 0 && data != null) {
						updateGroups();
					} else {
						Toast.makeText(getCurrentActivity(), message,
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				if (httpError != null) {
					if (101 == httpError.getErrorCode()) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			}

			@Override
			public void onProgress(int countSize, int currentSize) {
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		// Uri.encode percent-escapes the name so that spaces, "&" or non-ASCII characters cannot
		// break the query string; for example, "A B" becomes "A%20B".
		httpSetting.setFunctionId("groups" + "?name="
				+ Uri.encode(group_name));
		httpSetting.setUrl("https://api.clinic.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		// The request kind is selected by this numeric type value on HttpSetting, which differs
		// from updateGroups, where it is left unset.
		httpSetting.setHttp_type(2);
		httpTask.executes(httpSetting);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only RESULT_OK leads to a refresh; a cancelled child screen leaves the list as it was.
		// The super call runs in every case.
		if (resultCode == Activity.RESULT_OK) {
			if (requestCode == deleteGroupRequestCode) {
				refresh();
			} else if (requestCode == groupPatientsRequestCode) {
				refresh();
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Rebuilds the list from the local database only and makes no network call. It uses the same
	 * steps as initView: the pseudo "all" group first, then the stored groups, falling back to the
	 * empty view when there are none. It runs after a child screen returns RESULT_OK and after
	 * updateGroups has stored server data.
	 */
	private void refresh() {
		ArrayList<GroupingInfo> groups = new ArrayList<GroupingInfo>();
		ArrayList<PatientInfo> patients = PatientDBHelper.getAllPatients(
				getUser_name(), getCurrentActivity());
		if (patients != null && patients.size() > 0) {
			GroupingInfo all_group = new GroupingInfo();
			// Id -1 marks the pseudo group, which holds every patient and has no stored
			// counterpart.
			all_group.setId(-1);
			all_group.setType("doctor");
			all_group.setName(getString(R.string.all));
			all_group.setPatients_num(patients.size());
			ArrayList<Integer> patient_ids = new ArrayList<Integer>();
			for (Iterator<PatientInfo> iterator = patients.iterator(); iterator
					.hasNext();) {
				PatientInfo info = iterator.next();
				patient_ids.add(info.getUid());
			}
			all_group.setPatient_ids(patient_ids);
			groups.add(all_group);
		}
		ArrayList<GroupingInfo> self_groups = GroupDBHelper.getGroups(
				getUser_name(), GroupDBHelper.group_type_doctor,
				getCurrentActivity(), true);
		if (self_groups != null && self_groups.size() > 0) {
			groups.addAll(self_groups);
		}
		if (groups != null && groups.size() > 0) {
			disableErrorView();
			adapter.setData(groups);
		} else {
			setEmptyView();
		}
	}
}
