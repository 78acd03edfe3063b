/*
 * Shows a list of drugs fetched from the server for the medicine type and subtype passed in the
 * starting Intent, and sends the user on from it. init reads the Intent extras into fields and
 * sets up the title buttons. It then calls initView, which wires the list and the manual-entry
 * link and issues a single request through loadData. The HttpTask callback parses the JSON data
 * array with Gson and appends it to the DrugAdapter, so the list fills only once the response
 * arrives. Tapping a drug, the manual-entry link or the search button each starts another activity
 * carrying some of the same extras.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DrugAdapter;
import com.garlalin.doctor.bean.DrugInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

public class DrugListActivity extends BaseActivity {

    private TextView manual_input;
    private ListView drug_list;

    private DrugAdapter adapter;
    private String medicine_type;
    private String sub_type;
    private String form_type;
    /**
     * Defaults to 0 when the Intent carries no patient_id; it is forwarded unchanged to both the
     * manual-entry screen and the edit screen.
     */
    private int patient_id;

    /**
     * Sent as the page and page_size query parameters; loadData runs once from initView and
     * nothing here changes page, so a single request for page 0 is made.
     */
    private final int page_size = 10;
    private int page = 0;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.drug_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        medicine_type = getIntent().getStringExtra("medicine_type");
        sub_type = getIntent().getStringExtra("sub_type");
        form_type = getIntent().getStringExtra("form_type");
        setTitleText("\u836f\u54c1\u5217\u8868");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        // Search forwards only the medicine type and subtype, not the patient id or the form type.
        setTitleBtnRight(R.string.search, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getCurrentActivity(), DiseaseSearchActivity.class);
                intent.putExtra("medicine_type", medicine_type);
                intent.putExtra("sub_type", sub_type);
                startActivity(intent);
            }
        });
        initView();
    }


    private void initView() {
        manual_input = (TextView) findViewById(R.id.manual_input);
        manual_input.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(DrugListActivity.this, MedicationInputActivity.class);
                intent.putExtra("form_type", form_type);
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });

        drug_list = (ListView) findViewById(R.id.drug_list);
        adapter = new DrugAdapter(DrugListActivity.this);
        drug_list.setAdapter(adapter);
        drug_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent intent = new Intent(DrugListActivity.this, MedicationSolutionEditActivity.class);
                // The tapped DrugInfo is passed as the data extra, together with fixed add and
                // automatic markers and the patient id.
                intent.putExtra("data", adapter.getItem(position));
                intent.putExtra("type", "add");
                intent.putExtra("form", "automatic");
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });
        loadData();
    }

    private void loadData() {
        // The parameters are joined as plain strings, so an extra missing from the Intent appears
        // in the query as the text null.
        String fun = "/medicines/?sub_type=" + sub_type + "&medicine_type=" + medicine_type + "&page=" + page + "&page_size=" + page_size;

        HttpTask task = new HttpTask(this) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                // A non-null result with a JSON body is needed before any field is read; only a
                // success value of 0 counts as usable, and anything else leaves the list unchanged
                // without a message.
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int success = json.getIntOrNull("success");
                    if (success == 0) {
                        JSONArrayPoxy array = json.getJSONArrayOrNull("data");
                        if (array != null) {
                            Gson gson = new Gson();
                            // Gson maps each element of the data array onto a DrugInfo through a
                            // TypeToken, because a plain List class would lose the element type;
                            // an empty list is skipped so addData is not called with nothing.
                            List<DrugInfo> list = gson.fromJson(array.toString(), new TypeToken<List<DrugInfo>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                adapter.addData(list);
                            }
                        }

                    }
                }
            }

            @Override
            public void onError(HttpError error) {
                // Only error code 101 produces a toast; other errors and a null error are ignored
                // without a message.
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };

        HttpSetting setting = new HttpSetting();
        setting.setFunctionId(fun);
        setting.setUrl("https://api.clinic-app.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }


}
