/*
 * Runs a keyword search screen whose keyword and search type arrive as intent extras. A search
 * fires as soon as the screen is set up, and results page into a list that supports load-more.
 * Each search or load-more goes through loadData, which serializes keyword, current page, page
 * size and type as JSON and sends them. Its callback replaces the list for page 1 and appends
 * later pages. current_page is shared state: onClick resets it to 1, onLoadMore increments it, and
 * failed or rejected loads roll it back. A result with no rows or no type swaps the list for a
 * message that names the searched keyword.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextWatcher;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.SearchContactAdapter;
import com.garlalin.doctor.bean.SearchContact;
import com.garlalin.doctor.bean.SearchParam;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.xlistview.XListView;
import com.garlalin.doctor.view.xlistview.XListView.IXListViewListener;

public class SearchSpecificationTypeActivity extends BaseActivity implements
        OnClickListener, IXListViewListener {

    private XListView doctor_list;
    private EditText query;
    private TextView search;
    private TextView back;
    private ImageButton search_clear;
    private InputMethodManager manager;
    private SearchContactAdapter adapter;
    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;
    private Button retry;
    /**
     * Keyword of the last started search, sent as q with every page request and quoted in the
     * empty message.
     */
    private String keyword;
    /**
     * One-based page sent with the request; 1 makes onEnd replace the adapter's items, and any
     * higher page makes it append.
     */
    private int current_page = 1;
    /**
     * Used both as the request limit and as the last-page threshold: a page with fewer items than
     * this turns load-more off.
     */
    private int page_size = 10;
    /**
     * Search type from the launching intent, sent unchanged with every request; it differs from
     * the type the response carries, which getType turns into a label.
     */
    private String type;
    private TextView type_view;
    private RelativeLayout type_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.search_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        manager = (InputMethodManager) this
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        doctor_list = (XListView) this.findViewById(R.id.patient_list);
        query = (EditText) this.findViewById(R.id.query);
        search = (TextView) this.findViewById(R.id.search);
        back = (TextView) this.findViewById(R.id.back);
        search_clear = (ImageButton) this.findViewById(R.id.search_clear);
        search_clear.setVisibility(View.GONE);
        type_view = (TextView) this.findViewById(R.id.type);
        type_layout = (RelativeLayout) this.findViewById(R.id.type_layout);
        Intent intent = getIntent();
        // Initial keyword from the launching intent; it is put into the field because onClick at
        // the end of init reads it back from there.
        keyword = intent.getStringExtra("q");
        query.setText(keyword);
        type = intent.getStringExtra("type");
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
                // The clear button tracks the field on every edit. The keyword is taken from the
                // field only when a search is started, so load-more keeps the searched keyword.
                String text = s.toString();
                if (text != null && text.trim().length() > 0) {
                    search_clear.setVisibility(View.VISIBLE);
                } else {
                    search_clear.setVisibility(View.GONE);
                }
            }
        });
        search.setOnClickListener(this);
        search_clear.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                query.setText("");
            }
        });
        back.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        adapter = new SearchContactAdapter(getCurrentActivity(), 0);
        doctor_list.setXListViewListener(this);
        doctor_list.setAdapter(adapter);
        // Load-more starts off and is switched on only after a response comes back with a full
        // page.
        doctor_list.setPullLoadEnable(false);
        doctor_list.setPullRefreshEnable(false);
        doctor_list.setOnItemClickListener(new OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getCurrentActivity(),
                        CooperationDoctorDetailActivity.class);
                // Adapter index is position - 1, so list row 0 maps to no item, and the detail
                // screen then opens without a doctor_id extra.
                if (position > 0) {
                    intent.putExtra("doctor_id",
                            adapter.getItem(position - 1).getId());
                }
                startActivity(intent);
            }
        });

        // Error views must be looked up before onClick runs, because the search path calls
        // disableErrorView, which uses error_layout.
        initErrorView();
        current_page = 1;
        // Runs the first search with the intent's keyword; a blank keyword only shows the prompt
        // toast, and nothing loads.
        onClick(null);
    }

    private void disableErrorView() {
        doctor_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    private void setEmptyView() {
        doctor_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        String str = "";
        String sts = "没有找到 “";
        String ends = "”，请检查您的输入是否有误";
        str = sts + keyword + ends;
        // The spans cover exactly the keyword: the prefix is 6 characters, so with keyword abc
        // start is 6 and end is 9, and abc is drawn in the highlight color at 20dp.
        int start = sts.length();
        int end = str.length() - ends.length();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(getCurrentActivity()
                .getResources().getColor(R.color.hilight_text_color)), start,
                end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(20, true), start, end,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        error_text.setText(style);
        error_img.setImageResource(R.drawable.search_nothing);
        retry.setVisibility(View.GONE);
    }

    /**
     * show only toggles the progress bar. The request uses current_page as it stands, so each
     * caller sets the page before calling.
     */
    private void loadData(boolean show) {
        SearchParam params = initParams(keyword, current_page, page_size, type);
        Gson gson = new Gson();
        String questparams = gson.toJson(params);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int total) {

            }

            @Override
            public void onError(HttpError httpError) {
                // The load-more footer is stopped on both outcomes so it doesn't stay busy.
                doctor_list.stopLoadMore();
                // Undo the step onLoadMore made, so the next load-more asks for the same page
                // again; page 1 is never lowered.
                if (current_page > 1) {
                    current_page -= 1;
                }
                if (httpError != null) {
                    Log.e("e", httpError.getMessage());
                }
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                doctor_list.stopLoadMore();
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult
                            .getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    // A success value of 0 marks an accepted response; any other value shows the
                    // server's message instead.
                    if (success == 0) {
                        disableErrorView();
                        JSONObjectProxy data = jsonObjectProxy
                                .getJSONObjectOrNull("data");
                        // A missing data object leaves the list, the views and the page as they
                        // were.
                        if (data != null) {
                            Gson gson = new Gson();
                            TypeToken<SearchContact> type = new TypeToken<SearchContact>() {
                            };
                            SearchContact doctors = gson.fromJson(
                                    data.toString(), type.getType());
                            if (doctors != null) {
                                // Fewer than page_size items marks the last page: with page_size
                                // 10, 7 items turn load-more off, while 10 items keep it on for
                                // the next page.
                                if (doctors != null
                                        && doctors.getItems() != null
                                        && doctors.getItems().size() < page_size) {
                                    doctor_list.setPullLoadEnable(false);
                                } else {
                                    doctor_list.setPullLoadEnable(true);
                                }
                                // Page 1 means a new search, so its items replace the old ones;
                                // later pages are appended.
                                if (current_page == 1) {
                                    adapter.setData(doctors.getItems());
                                } else {
                                    adapter.addData(doctors.getItems());
                                }
                                // Results are shown only when the adapter has rows and the
                                // response names a type; otherwise the type bar is hidden and the
                                // empty message covers the list.
                                if (adapter.getCount() > 0
                                        && doctors.getType() != null
                                        && !doctors.getType().equals("")) {
                                    type_view.setText(getType(doctors.getType()));
                                    type_layout.setVisibility(View.VISIBLE);
                                } else {
                                    type_layout.setVisibility(View.GONE);
                                    setEmptyView();
                                }
                            } else {
                                setEmptyView();
                            }
                        }
                    } else {
                        // A rejected load-more is rolled back the same way as a network error.
                        if (current_page > 1) {
                            current_page -= 1;
                        }
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    // No JSON came back, so the toast shows the result's string form, which is
                    // null when there is no result.
                    Toast.makeText(getCurrentActivity(), String.valueOf(httpResult),
                            Toast.LENGTH_LONG).show();
                }
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // The JSON built from SearchParam goes to the doctors/search_text function as JSON params,
        // with HTTP type 2 and TYPE_JSON.
        httpSetting.setFunctionId("doctors/search_text");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpSetting.setJsonParams(questparams);
        httpTask.execute(httpSetting);
    }

    private void hideKeyboard() {
        // The keyboard is hidden only when the window's input mode isn't already set to hidden and
        // some view has focus to supply the window token.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN
                && getCurrentFocus() != null) {
            manager.hideSoftInputFromWindow(getCurrentFocus()
                            .getWindowToken(),
                    InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Packs the four request fields into the object that loadData serializes with Gson.
     */
    private SearchParam initParams(String q, int page, int limit, String type) {
        SearchParam searchParams = new SearchParam();
        searchParams.setQ(q);
        searchParams.setPage(page);
        searchParams.setLimit(limit);
        searchParams.setType(type);
        return searchParams;
    }

    /**
     * Maps the three known type keys to their display labels and returns any other value
     * unchanged. It is only reached after a null and empty check, since a null argument would
     * throw here.
     */
    public String getType(String type_str) {
        if (type_str.equals("doctor_name")) {
            type_str = "医生";
        } else if (type_str.equals("clinic_name")) {
            type_str = "云诊所";
        } else if (type_str.equals("doctor_hospital")) {
            type_str = "医院";
        }
        return type_str;
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) this.findViewById(R.id.error_layout);
        error_img = (ImageView) this.findViewById(R.id.error_img);
        error_text = (TextView) this.findViewById(R.id.error_text);
        retry = (Button) this.findViewById(R.id.retry);
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });
    }

    @Override
    public void onRefresh() {
    }

    @Override
    public void onLoadMore() {
        // The page is advanced before loading so the request asks for the next page; onError and
        // rejected responses move it back.
        current_page += 1;
        loadData(false);
    }

    /**
     * Shared by the search button and by init, which passes null; v is never read.
     */
    @Override
    public void onClick(View v) {
        keyword = query.getText().toString();
        // Blank or whitespace-only input still overwrites keyword, but it stops before the page
        // reset and the request.
        if (keyword == null || keyword.trim().equals("")) {

            Toast.makeText(getCurrentActivity(), "请输入要搜索的关键字",
                    Toast.LENGTH_SHORT).show();

            return;
        }
        hideKeyboard();
        disableErrorView();
        // A new search always starts from page 1, which makes onEnd replace the list rather than
        // append to it.
        current_page = 1;
        loadData(false);
    }
}
