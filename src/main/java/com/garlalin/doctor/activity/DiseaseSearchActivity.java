/*
 * Searches medicines by a typed keyword, filtered by the diagnosis, use status and OTC status
 * passed in the starting Intent, and lists the matches. A TextWatcher keeps the keyword field in
 * sync with the input box and shows the clear button for non-blank text; the search button reads
 * that field, hides the keyboard and calls search. search posts a JSON body and hands the parsed
 * DrugInfo list to DrugAdapter. Tapping a result opens MedicationSolutionEditActivity in add mode
 * for the patient.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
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

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 推荐药物,搜索页面
 */
public class DiseaseSearchActivity extends BaseActivity {
	/**
	 * Used only by hideKeyboard.
	 */
	private InputMethodManager manager;
	private ListView drug_list;
	private DrugAdapter adapter;
	private EditText query;
	private TextView search, back;
	private ImageButton search_clear;
	/**
	 * Mirrors the input box text; the clear button resets it to an empty string together with the
	 * box.
	 */
	private String keyword;
	/**
	 * Falls back to 0 when the Intent carries no patient_id; it is only forwarded to the edit
	 * screen.
	 */
	private int patient_id;
	// 诊断
	private String disease;
	// 使用状态
	private String medicine_type;
	// OTC状态
	private String sub_type;

	@Override
	protected void setCurrentContentView() {
		setContentView(R.layout.disease_search_layout);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
		patient_id = getIntent().getIntExtra("patient_id", 0);
		// These string extras may be null; org.json's put drops a key whose value is null, so an
		// absent filter is left out of the request body.
		disease = getIntent().getStringExtra("disease");
		medicine_type = getIntent().getStringExtra("medicine_type");
		sub_type = getIntent().getStringExtra("sub_type");
		manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		drug_list = (ListView) findViewById(R.id.drug_list);
		query = (EditText) findViewById(R.id.query);
		search = (TextView) findViewById(R.id.search);
		back = (TextView) findViewById(R.id.back);
		search_clear = (ImageButton) findViewById(R.id.search_clear);
		search_clear.setVisibility(View.GONE);

		query.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				keyword = query.getText().toString();
				// Whitespace-only text counts as empty, so the clear button stays hidden for it.
				if (keyword != null && keyword.trim().length() > 0) {
					search_clear.setVisibility(View.VISIBLE);
				} else {
					search_clear.setVisibility(View.GONE);
				}
			}
		});

		search.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A blank keyword shows a prompt instead of sending a request.
				if (keyword != null && !keyword.trim().equals("")) {
					hideKeyboard();
                    search();
				} else {
					Toast.makeText(getCurrentActivity(), "请输入要搜索的关键字",
							Toast.LENGTH_SHORT).show();
				}
			}
		});
		search_clear.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				keyword = "";
				query.setText("");
                // The adapter is given null in place of results, so the list no longer shows the
                // previous search.
                adapter.setData(null);
			}
		});
        back.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                finish();
			}
		});

		// Created after the listeners that use it are registered; they only run after init
		// returns, by which time it is set.
		adapter = new DrugAdapter(getCurrentActivity());
		drug_list.setAdapter(adapter);
        drug_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(), MedicationSolutionEditActivity.class);
                // The row position is used directly as the adapter index, and the chosen item is
                // passed as "data" together with the add and automatic flags.
                intent.putExtra("data", adapter.getItem(position));
                intent.putExtra("type", "add");
                intent.putExtra("form", "automatic");
                intent.putExtra("patient_id", patient_id);
                startActivity(intent);
            }
        });
	}


	// 搜索
	private void search() {
        JSONObject json=new JSONObject();
        try{
            json.put("query", keyword);
            json.put("disease", disease);
            json.put("medicine_type", medicine_type);
            json.put("sub_type", sub_type);
        }catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }
            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = (int) jSONObjectProxy.getIntOrNull("success");
                    // Non-zero success codes are ignored, with no message, and the current results
                    // remain.
                    if(success==0){
                        JSONArrayPoxy data=jSONObjectProxy.getJSONArrayOrNull("data");
                        // A missing data array also leaves the earlier results on screen.
                        if(data!=null){
                            Gson gson=new Gson();
                            // This local list shadows the ListView field of the same name inside
                            // the callback.
                            List<DrugInfo> drug_list=gson.fromJson(data.toString(),new TypeToken<List<DrugInfo>>(){}.getType());
                            adapter.setData(drug_list);
                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 produces a toast; other errors pass silently.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onProgress(int useSize, int totalSize) {

            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("/medicines/search");
        httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
        httpSetting.setJsonParams(json.toString());
        httpSetting.setHttp_type(2);
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
	}

	// 隐藏键盘
	private void hideKeyboard() {
		// The keyboard is hidden only when the window's soft-input mode is not already
		// state-hidden, and only when a view has focus, since the window token comes from the
		// focused view.
		if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
			if (getCurrentFocus() != null)
				manager.hideSoftInputFromWindow(getCurrentFocus()
						.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
		}
	}
}
