/*
 * Shows a patient's medicine categories as an expandable list loaded from the server, and sends a
 * tap on a category entry to MedicationListActivity. init sets the title-bar buttons and calls
 * initView. initView reads patient_id from the launching intent, wires both lists and then starts
 * loadData. The HTTP callback fills the category adapter and expands its groups. patient_id is
 * read once and passed on in each intent this screen starts, and it defaults to 0 when the caller
 * supplies none.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CatelogAdapter;
import com.garlalin.doctor.adapter.DrugAdapter;
import com.garlalin.doctor.bean.CatelogInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class MedicationCategoryActivity extends BaseActivity {

	private CatelogAdapter adapter;
	private ListView drug_list;
	private ExpandableListView catelog_list;
	private DrugAdapter drug_adapter;
	/**
	 * Set in initView before any listener can fire, so the search button and both list listeners
	 * read the intent's value at click time.
	 */
	private int patient_id;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.medication_category);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		setTitleText("药品分类");
		setTitleLeftBtn(R.string.back, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MedicationCategoryActivity.this.finish();
			}
		});
		setTitleBtnRight(R.string.search, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getCurrentActivity(),
						DiseaseSearchActivity.class);
				intent.putExtra("patient_id", patient_id);
				startActivity(intent);
			}
		});
		initView();
	}

	private void initView() {
		patient_id = getIntent().getIntExtra("patient_id", 0);
		drug_list = (ListView) findViewById(R.id.drug_list);
		// The drug list starts hidden. Its adapter and click handler are still set up below, so a
		// tap on a row opens the solution editor in automatic mode with that row's item.
		drug_list.setVisibility(View.GONE);
		drug_adapter = new DrugAdapter(this);
		catelog_list = (ExpandableListView) findViewById(R.id.catelog_list);
		adapter = new CatelogAdapter(getCurrentActivity());
		catelog_list.setAdapter(adapter);
		catelog_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				Intent intent = new Intent(getCurrentActivity(),
						MedicationListActivity.class);
				intent.putExtra("patient_id", patient_id);
				// Each extra comes from the child at groupPosition and childPosition in the
				// adapter's list. When that list is null, the next screen still opens, but without
				// drug_type, form_type or title.
				if (adapter.getCatelogInfos() != null) {
					intent.putExtra("drug_type", adapter.getCatelogInfos()
							.get(groupPosition).getItems().get(childPosition)
							.getMedicine_type());
					intent.putExtra("form_type", adapter.getCatelogInfos()
							.get(groupPosition).getItems().get(childPosition)
							.getForm());
					intent.putExtra("title", adapter.getCatelogInfos()
							.get(groupPosition).getItems().get(childPosition)
							.getName());
				}
				startActivity(intent);
				// Returning false tells ExpandableListView the click was not consumed, so its
				// default child-click handling still runs after the new screen starts.
				return false;
			}
		});
		drug_list.setAdapter(drug_adapter);
		drug_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent intent = new Intent(MedicationCategoryActivity.this,
						MedicationSolutionEditActivity.class);
				// The adapter item for this row goes in as the data extra, paired with form
				// automatic. MedicationInputActivity instead sends a typed drug_name with form
				// manual.
				intent.putExtra("data", drug_adapter.getItem(position));
				intent.putExtra("type", "add");
				intent.putExtra("form", "automatic");
				intent.putExtra("patient_id", patient_id);
				startActivity(intent);
			}
		});
		loadData();
	}

	private void loadData() {
		HttpTask httpTask = new HttpTask(getCurrentActivity()) {
			@Override
			public void onStart() {
			}

			@Override
			public void onEnd(HttpResult httpResult) {
				if (httpResult != null && httpResult.getJsonObject() != null) {
					JSONObjectProxy jsonObject = httpResult.getJsonObject();
					int success = jsonObject.getIntOrNull("success");
					// Only a success value of 0 leads to parsing. Any other value, a missing JSON
					// body or a missing data array leaves the list as it was and shows no message.
					if (success == 0) {
						JSONArrayPoxy jsonArray = jsonObject.getJSONArrayOrNull("data");
						if (jsonArray != null) {
							Gson gson = new Gson();
							// Gson reads the data array as a list of CatelogInfo; the anonymous
							// TypeToken subclass keeps the generic element type available at run
							// time.
							List<CatelogInfo> infos = gson.fromJson(jsonArray.toString(),
									new TypeToken<List<CatelogInfo>>() {
									}.getType());
							adapter.addData(infos);
							// Expanding right after addData lets groups show their children
							// without a tap.
							int count = catelog_list.getCount();
							for (int i = 0; i < count; i++) {
								catelog_list.expandGroup(i);
							}
						}
					}
				}
			}

			@Override
			public void onError(HttpError httpError) {
				// Only error code 101 shows a toast; any other error is ignored here.
				if (httpError != null && httpError.getErrorCode() == 101) {
					Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
							Toast.LENGTH_SHORT).show();
				}
			}

			@Override
			public void onProgress(int progress, int max) {
			}
		};
		HttpSetting httpSetting = new HttpSetting();
		httpSetting
				.setFunctionId("/medicines/catalog?patient_id="
						+ patient_id);
		httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
		httpSetting.setType(ConstHttpProp.TYPE_JSON);
		httpTask.executes(httpSetting);
	}

}
