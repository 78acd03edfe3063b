/*
 * Lets the user pick a card-issuing bank from a list and returns the chosen name to the caller.
 * Bank names are read from a local database through BankDBHelper. Only when that is empty are they
 * fetched from the server, parsed with Gson and written back, so later opens read from the
 * database. Typing a keyword filters through a database search on every edit, and clearing it
 * reloads the full list. Tapping a row sets RESULT_OK with the name under "bank" and closes the
 * screen.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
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
import com.garlalin.doctor.adapter.BankAdapter;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.BankDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class BankListActivity extends BaseActivity {

    private EditText query;
    private ImageButton search_clear;
    private TextView search;
    private ListView bank_list_view;
    private BankAdapter adapter;// 数据展示适配器
    /**
     * Full bank list, replaced as a whole by the cached or downloaded names; search results go
     * straight to the adapter and do not touch it.
     */
    private List<String> bank_list;
    /**
     * Current text of the search box; it is null until the first edit, and the search button
     * treats null like blank.
     */
    private String keyword;
    // 软键盘管理类
    private InputMethodManager manager;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.bank_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("发卡行");
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        manager = ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE));
        query = (EditText) findViewById(R.id.query);
        search = (TextView) findViewById(R.id.search);
        search_clear = (ImageButton) findViewById(R.id.search_clear);
        // The clear button stays hidden until the box holds non-blank text.
        search_clear.setVisibility(View.GONE);
        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Runs on every change. Whitespace-only text such as "  " counts as blank and
                // brings back the full list instead of searching.
                keyword = query.getText().toString();
                if (keyword == null || keyword.trim().length() <= 0) {
                    search_clear.setVisibility(View.GONE);
                    getBankData();
                } else {
                    search_clear.setVisibility(View.VISIBLE);
                    searchBank();
                }
            }
        });
        search.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (keyword == null || keyword.trim().equals("")) {
                    Toast.makeText(getCurrentActivity(), "请输入要搜索的关键字", Toast.LENGTH_SHORT).show();
                } else {
                    // The keyboard is hidden only on an explicit search; the live search while
                    // typing keeps it open.
                    hideKeyboard();
                    searchBank();
                }
            }
        });
        search_clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // keyword is reset here directly, then the full list is shown again.
                keyword = "";
                query.setText("");
                getBankData();
            }
        });
        bank_list_view = (ListView) findViewById(R.id.bank_list);
        // The adapter gets an empty list first so the ListView is bound before getBankData fills
        // it.
        adapter = new BankAdapter(getCurrentActivity());
        bank_list = new ArrayList<String>();
        adapter.setData(bank_list);
        bank_list_view.setAdapter(adapter);
        bank_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The result goes back on the launching intent itself, so any extras it carried
                // are returned along with the chosen bank.
                Intent intent = getIntent();
                intent.putExtra("bank", adapter.getItem(position));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        getBankData();
    }

    /**
     * Database first: a null or empty result starts a download with the progress bar shown;
     * otherwise the stored names are displayed.
     */
    private void getBankData() {
        bank_list = BankDBHelper.getAllBanks(getCurrentActivity());
        if (bank_list == null || bank_list.isEmpty()) {
            loadBankData(true);
        } else {
            adapter.setData(bank_list);
        }
    }

    private void loadBankData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int count, int current) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A null result or a result without JSON is dropped without a message.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");

                    if (success == 0) {
                        // The data array is parsed as a list of bank names, saved to the database
                        // for later opens and searches, then shown. A missing array leaves the
                        // list unchanged.
                        JSONArrayPoxy data = json.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            bank_list = gson.fromJson(data.toString(), new TypeToken<List<String>>() {
                            }.getType());
                            BankDBHelper.insertBanks(bank_list, getCurrentActivity());
                            adapter.setData(bank_list);
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 is reported; other errors produce no message.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("bank_cards/bank_lists");
        httpSetting.setUrl("https://service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        // Sends no parameters to the bank_cards/bank_lists function, with http_type 1.
        httpSetting.setHttp_type(1);
        httpTask.executes(httpSetting);
    }

    /**
     * Searches only the database, never the server, so while the database is empty every search
     * finds nothing. No match passes null to the adapter rather than an empty list.
     */
    private void searchBank() {
        List<String> filterList = BankDBHelper.searchBanks(keyword, getCurrentActivity());
        if (filterList != null && filterList.size() > 0) {
            adapter.setData(filterList);
        } else {
            adapter.setData(null);
        }
    }

    private void hideKeyboard() {
        // Hides only when the window is not already set to the hidden soft-input state and some
        // view has focus to supply a window token. HIDE_NOT_ALWAYS leaves a keyboard that was
        // forced open.
        if ((getWindow().getAttributes().softInputMode) != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (getCurrentFocus() != null) {
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }
    }
}
