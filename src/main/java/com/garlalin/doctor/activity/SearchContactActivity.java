/*
 * Doctor contact search screen: typing only toggles the clear button, and a search runs when the
 * search button is pressed with non-blank text. The keyword is URL-encoded into the function id as
 * a q parameter and sent through HttpTask. The reply's "data" array is decoded by Gson into
 * SearchContact objects for an expandable list whose groups are all expanded; a missing or empty
 * array shows the empty view. resultKeyWord keeps the keyword of the last search that returned
 * contacts, and the "more" rows use it.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.SearchAllContactAdapter;
import com.garlalin.doctor.bean.SearchContact;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.util.List;

/**
 * 搜索医生联系人。
 */

public class SearchContactActivity extends BaseActivity {


    private TextView back;
    private EditText query;
    private ExpandableListView expandable_listview;
    private ImageButton search_clear;
    private TextView btn_search;
    private RelativeLayout layout_empty_view;
    /**
     * Set by the text watcher, but the search button reads the box text directly rather than this
     * field.
     */
    private String keyWord;
    /**
     * Null until a search returns at least one contact. Empty replies leave it unchanged, so it
     * matches the data the adapter holds.
     */
    private String resultKeyWord;
    private SearchAllContactAdapter result_adapter;


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_search_contact);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initView();
    }

    private void initView() {
        query = (EditText) findViewById(R.id.query);
        search_clear = (ImageButton) findViewById(R.id.search_clear);
        btn_search = (TextView) findViewById(R.id.search);
        back = (TextView) findViewById(R.id.back);
        layout_empty_view = (RelativeLayout) findViewById(R.id.layout_empty_view);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        expandable_listview = (ExpandableListView) findViewById(R.id.expandable_listview);
        // Attached once here; every later result or clear goes through setData on this same
        // instance.
        result_adapter = new SearchAllContactAdapter(this);
        expandable_listview.setAdapter(result_adapter);
        // Consuming group clicks keeps the expanded groups from collapsing.
        expandable_listview.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        expandable_listview.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Type 0 rows open SearchSpecificationTypeActivity with resultKeyWord and the
                // group. Other rows open the doctor detail screen with that child's account.
                int type = result_adapter.getChildType(groupPosition, childPosition);
                if (type != 0) {
                    Intent intent = new Intent(getCurrentActivity(), CooperationDoctorDetailActivity.class);
                    intent.putExtra("easemob_account", result_adapter.getChild(groupPosition, childPosition).getEasemob_account());
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(getCurrentActivity(), SearchSpecificationTypeActivity.class);
                    intent.putExtra("q", resultKeyWord);
                    intent.putExtra("type", result_adapter.getGroup(groupPosition));
                    startActivity(intent);
                }
                return false;
            }
        });
        query.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                keyWord = s.toString().trim();
                // Tests the untrimmed length. Input of two spaces has length 2, so the clear
                // button shows and results stay, while keyWord becomes "".
                if (s.length() == 0) {
                    search_clear.setVisibility(View.GONE);
                    layout_empty_view.setVisibility(View.GONE);
                    // An emptied box drops the shown results and hides the empty view.
                    result_adapter.setData(null);
                } else {
                    search_clear.setVisibility(View.VISIBLE);
                }
            }
        });
        search_clear.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.setText("");
                layout_empty_view.setVisibility(View.GONE);
                result_adapter.setData(null);
            }
        });
        btn_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (check()) {
                    // Passes the trimmed box text, with true so HttpTask shows its progress bar.
                    search(query.getText().toString().trim(), true);
                }
                // The keyboard is hidden even when check rejects the input.
                hideSoftKeyboard();
            }
        });
    }

    private void search(final String keyword, boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int i, int j) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    JSONArrayPoxy arrayPoxy = jsonObjectProxy.getJSONArrayOrNull("data");
                    Gson gson = new Gson();
                    TypeToken<List<SearchContact>> type = new TypeToken<List<SearchContact>>() {
                    };
                    List<SearchContact> contacts = null;
                    if (arrayPoxy != null) {
                        contacts = gson.fromJson(arrayPoxy.toString(), type.getType());
                    }
                    // In the empty case the adapter keeps its earlier data and only the list is
                    // hidden; resultKeyWord is not changed.
                    if (contacts == null || contacts.isEmpty()) {
                        layout_empty_view.setVisibility(View.VISIBLE);
                        expandable_listview.setVisibility(View.GONE);
                    } else {
                        result_adapter.setData(contacts);
                        resultKeyWord = keyword;
                        layout_empty_view.setVisibility(View.GONE);
                        expandable_listview.setVisibility(View.VISIBLE);
                    }
                    // Runs in both branches and expands every group the adapter holds, including
                    // any earlier data behind a hidden list.
                    for (int i = 0; i < result_adapter.getGroupCount(); i++) {
                        expandable_listview.expandGroup(i);
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 shows a toast; any other error, or a null error, is
                    // ignored without a message.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // Uri.encode percent-encodes the keyword for the query string, e.g. "a b" becomes "a%20b".
        httpSetting.setFunctionId("/doctors/general_search?q=" + android.net.Uri.encode(keyword));
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setHttp_type(2);
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * The second test, on trimmed text, rejects whitespace-only input: "  " trims to "", so a
     * toast shows and false is returned.
     */
    private boolean check() {
        boolean result = false;
        if (StringUtils.isEmpty(query.getText().toString()) || StringUtils.isEmpty(query.getText().toString().trim()))
            Toast.makeText(this, "输入内容不能为空！", Toast.LENGTH_SHORT).show();
        else result = true;
        return result;
    }

}
