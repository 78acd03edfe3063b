/*
 * Shows the patients of one group, resolved through the local database, and removes the ticked
 * ones from that group on the server and then locally. The group from the intent is reloaded from
 * GroupDBHelper, its patient ids are looked up one by one in PatientDBHelper, and ids without a
 * stored patient are left out of the list; with no group or no ids an empty-state panel replaces
 * the list. Clicking delete splits the rows into delete_data and surplus_data, a confirmation
 * dialog follows, and confirming sends the whole group with its rewritten patient list to
 * groups/<id>. Only a response with success 0 removes the local group-patient relationships and
 * returns RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.GsonBuilder;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PatientSelectAdapter;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.GroupPatientDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class DeletePatientFromGroupActivity extends BaseActivity {
	/**
	 * Set from the intent extra, then replaced by the database copy in setGroupPatients;
	 * deletePatientToGrouping overwrites its patient_ids in place before serializing it.
	 */
	private GroupingInfo group;
	private TextView delete;
	private ListView patient_list;
	private ImageView error_img;
	private TextView error_text;
	private Button retry;
	private PatientSelectAdapter adapter;
	private ArrayList<PatientInfo> surplus_data;// 剩余不用删除的patient
	private ArrayList<PatientInfo> delete_data;// 要删除的patient
	private RelativeLayout error_layout;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.delete_patient_from_group);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		// May be null when the extra is absent; setGroupPatients then shows the empty view, so no
		// rows can be ticked and the delete path never reaches a null group.
		group = getIntent().getParcelableExtra("group");
		setTitleText(R.string.delete_patient);
		setTitleLeftBtn(R.string.back, new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		initView();
	}

	private void initView() {
		delete = (TextView) findViewById(R.id.delete);
		delete.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// deletePatients rebuilds both lists from the current ticks before the size check;
				// with an empty adapter it leaves earlier lists in place.
				deletePatients();
				if (delete_data != null && delete_data.size() > 0) {
					showConfirmDialog();
				} else {
					Toast.makeText(getCurrentActivity(), "选中要删除的患者",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		patient_list = (ListView) findViewById(R.id.patient_list);
		adapter = new PatientSelectAdapter(getCurrentActivity());
		patient_list.setAdapter(adapter);
		initErrorView();
		setGroupPatients();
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

	private void setGroupPatients() {
		if (group != null) {
			// The stored record replaces the intent copy so patient_ids reflects the database; a
			// null result falls through to the empty view.
			group = GroupDBHelper.getGroup(getUser_name(), group.getId(),
					group.getType(), getCurrentActivity());
		}
		if (group != null && group.getPatient_ids() != null
				&& group.getPatient_ids().size() > 0) {
			disableErrorView();
			ArrayList<Integer> patient_ids = group.getPatient_ids();
			List<PatientInfo> data = new ArrayList<PatientInfo>();
			// Ids with no stored patient are skipped, so the list can hold fewer rows than
			// patient_ids has entries.
			for (int id : patient_ids) {
				PatientInfo patient = PatientDBHelper.getPatient(getUser_name(),
						id, getCurrentActivity());
				if (patient != null) {
					data.add(patient);
				}
			}
			adapter.setData(data);
		} else {
			setEmptyView();
		}
	}

	private void disableErrorView() {
		patient_list.setVisibility(View.VISIBLE);
		error_layout.setVisibility(View.GONE);
	}

	private void setEmptyView() {
		patient_list.setVisibility(View.GONE);
		error_layout.setVisibility(View.VISIBLE);
			error_text.setText("当前分组中还没有患者");
			error_img.setImageResource(R.drawable.no_group);
			// Only the message and image remain for the empty state; the retry button is hidden.
			retry.setVisibility(View.GONE);
	}

	private void deletePatients() {
		List<PatientInfo> data = adapter.getData();
		if (data != null && data.size() > 0) {
			// Both lists are rebuilt together so every adapter row lands in exactly one of them,
			// in adapter order.
			delete_data = new ArrayList<PatientInfo>();
			surplus_data = new ArrayList<PatientInfo>();
			for (PatientInfo info : data) {
				if (info.isChecked()) {
					delete_data.add(info);
				}else{
					surplus_data.add(info);
				}
			}
		}
	}

	/**
	 * The server takes the group's full remaining membership, so patient_ids is replaced by the
	 * unchecked patients' uids plus any ids with no local patient record. With nothing left it is
	 * set to null rather than an empty list.
	 */
	private void deletePatientToGrouping() {
		if (delete_data != null && delete_data.size() > 0) {
			// Worked example: patient_ids [1,2,3], rows for uids 1 and 2, only 1 ticked; copying
			// gives [1,2,3], removing every row uid gives [3], adding the surplus gives [3,2], so
			// the order can change.
			ArrayList<Integer> patient_ids = new ArrayList<Integer>();
			// Copied into a new list, so the group's own list stays unchanged until
			// setPatient_ids.
			if (group.getPatient_ids() != null) {
				patient_ids.addAll(group.getPatient_ids());
			}
			for (PatientInfo info : adapter.getData()) {
				// Integer.valueOf selects remove(Object), dropping the first matching id rather
				// than the element at that index; a duplicated id keeps its later copies.
				patient_ids.remove(Integer.valueOf(info.getUid()));
			}
			if (surplus_data != null) {
				for (PatientInfo info : surplus_data) {
					patient_ids.add(info.getUid());
				}
			}
			if (patient_ids.size() > 0) {
				group.setPatient_ids(patient_ids);
			} else {
				group.setPatient_ids(null);
			}
			GsonBuilder gb = new GsonBuilder();
			gb.disableHtmlEscaping();
			// The whole group object is serialized, so every field Gson writes for GroupingInfo
			// goes into the body along with the new patient_ids.
			String json = gb.create().toJson(group);

			HttpTask httpTask = new HttpTask(getCurrentActivity()) {
				@Override
				public void onStart() {

				}

				public void onEnd(HttpResult httpResult) {
					if (httpResult != null
							&& httpResult.getJsonObject() != null) {
						JSONObjectProxy jSONObjectProxy = httpResult
								.getJsonObject();
						int success = jSONObjectProxy
								.getIntOrNull("success");
						String message = jSONObjectProxy
								.getStringOrNull("message");

						// Only success 0 removes the ticked patients' links to this group from the
						// local database and closes with RESULT_OK; otherwise the server message
						// is shown and the screen stays.
						if (success == 0) {
							GroupPatientDBHelper.deleteRelationship(
									getUser_name(), group.getId(), "group",
									delete_data, getCurrentActivity());
							Intent intent = new Intent();
							setResult(RESULT_OK, intent);
							finish();
						} else {
							Toast.makeText(getCurrentActivity(), message,
									Toast.LENGTH_SHORT).show();
						}
					}
				}

				@Override
				public void onProgress(int bytesWritten, int totalSize) {
				}

				@Override
				public void onError(HttpError httpError) {
					// 101: connection error
					if (httpError != null
							&& httpError.getErrorCode() == 101) {
						Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
								Toast.LENGTH_SHORT).show();
					}
				}
			};
			HttpSetting httpSetting = new HttpSetting();
			// The group id in the function path selects which group the server updates.
			httpSetting.setFunctionId("groups/" + group.getId());
			httpSetting.setUrl("https://api.example/dapi/v3/");
			httpSetting.setJsonParams(json.toString());
			// JSON request sent as PUT
			httpSetting.setType(ConstHttpProp.TYPE_JSON);
			httpSetting.setHttp_type(3);
			httpTask.executes(httpSetting);
		}
	}

		private void showConfirmDialog() {
			final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
					.create();
			// show() precedes setContentView so the custom layout replaces the content the dialog
			// installs when first shown.
			dlg.show();
			Window window = dlg.getWindow();
			window.setContentView(R.layout.dialog_layout);
			((TextView) window.findViewById(R.id.title)).setText("删除确认");
			((TextView) window.findViewById(R.id.content))
					.setText("是否从当前群众中删除选中的患者?");
			Button ok = (Button) window.findViewById(R.id.ok);
			Button cancle = (Button) window.findViewById(R.id.cancle);
			ok.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					deletePatientToGrouping();
					// The dialog is dismissed as soon as deletePatientToGrouping returns, without
					// waiting for the request callbacks.
					dlg.dismiss();
				}
			});
			cancle.setOnClickListener(new View.OnClickListener() {
	
				@Override
				public void onClick(View v) {
					dlg.dismiss();
				}
			});
			// Clearing these flags lets the dialog window take focus and reach the input method,
			// which the soft-input mode below asks to show.
			window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
					| WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
			window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

		}
}
