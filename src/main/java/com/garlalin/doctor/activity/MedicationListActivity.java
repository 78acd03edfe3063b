/*
 * Shows the sub-types of one medicine type and lets the user open the drugs of a chosen sub-type
 * or switch to manual entry. init reads patient_id, drug_type, form_type and title from the
 * intent, sets the title bar, starts loadData and then builds the list in initView. The HTTP
 * callback fills a StringAdapter with the returned names. Picking a sub-type opens
 * DrugListActivity for a result, and onActivityResult forwards any returned drug to this screen's
 * own caller before closing, so a selection made further down the chain travels back up.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.StringAdapter;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class MedicationListActivity extends BaseActivity {
    protected static final int MedicationListRequestCode = 142;
    private ListView drug_list;
    private StringAdapter adapter;
    private String drug_type;
    private String form_type;
    private TextView manual_input;
    private String title;
    /**
     * Holds the most recently parsed sub-type list; each successful response replaces it.
     */
    private List<String> list;
    private int patient_id;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.medication_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        // drug_type arrives as the category screen's medicine type. It keys the sub-type request
        // and is passed on to the search and drug-list screens.
        drug_type = getIntent().getStringExtra("drug_type");
        form_type = getIntent().getStringExtra("form_type");
        title = getIntent().getStringExtra("title");
        setTitleText(title);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.search, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), DiseaseSearchActivity.class);
                intent.putExtra("medicine_type", drug_type);
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });
        loadData();
        initView();
    }

    private void initView() {
        drug_list = (ListView) findViewById(R.id.drug_list);
        manual_input = (TextView) findViewById(R.id.manual_input);
        manual_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), MedicationInputActivity.class);
                intent.putExtra("form_type", form_type);
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });
        adapter = new StringAdapter(this, R.layout.drug_name_layout);
        drug_list.setAdapter(adapter);
        drug_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(MedicationListActivity.this, DrugListActivity.class);
                // The chosen sub-type name is trimmed before sending, so surrounding whitespace in
                // the server strings does not reach DrugListActivity.
                intent.putExtra("sub_type", adapter.getItem(position).trim());
                intent.putExtra("form_type", form_type);
                intent.putExtra("medicine_type", drug_type);
                intent.putExtra("patient_id", patient_id);
                // Request code 1 is not checked when the result comes back.
                startActivityForResult(intent, 1);
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any returning intent that carries a drug parcelable is forwarded, whatever its request
        // or result code; without one, this screen stays open.
        if (data != null && data.getParcelableExtra("drug") != null) {
            Intent i = new Intent();
            // The cast selects the Parcelable overload of putExtra, so the returned object is put
            // back under the drug key as RESULT_OK data.
            i.putExtra("drug", (Parcelable) data.getParcelableExtra("drug"));
            setResult(Activity.RESULT_OK, i);
            finish();
        }

    }

    private void loadData() {
        HttpTask httpTask = new HttpTask(this) {
            @Override
            public void onStart() {
            }


            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    // Only a success value of 0 is parsed, and the adapter is fed only when the
                    // list has at least one entry; an empty array leaves it untouched.
                    if (success == 0) {
                        JSONArrayPoxy jsonArray = jsonObject.getJSONArrayOrNull("data");
                        if (jsonArray != null) {
                            Gson gson = new Gson();
                            list = gson.fromJson(jsonArray.toString(), new TypeToken<List<String>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                adapter.addData(list);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 shows a toast; other errors leave the list empty with no
                // message.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(MedicationListActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int max) {
            }

        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        // Sub-types are looked up by medicine type alone; form_type is not sent here and only
        // travels on to the next screens.
        String fun = "/medicines/sub_types?medicine_type=" + drug_type;
        httpSetting.setFunctionId(fun);
        httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }
}
