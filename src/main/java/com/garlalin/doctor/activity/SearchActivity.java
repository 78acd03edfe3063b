/*
 * Searches patients by keyword and shows the results page by page in an XListView, or a "nothing
 * found" panel with the keyword highlighted. init wires the views, reads the keyword and search
 * type from the launching intent and puts the keyword in the field. It then calls onClick(null),
 * so a search starts at once. Each new search resets current_page to 1 and calls loadData, which
 * posts keyword, page, page size and type as JSON. onEnd replaces the adapter data on page 1 and
 * appends it on later pages. onLoadMore raises current_page before loading and onError lowers it
 * again, so the counter matches what was actually loaded.
 */
package com.garlalin.doctor.activity;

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
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.garlalin.doctor.adapter.SearchAdapter;
import com.garlalin.doctor.bean.PatientSearchInfo;
import com.garlalin.doctor.bean.SearchParam;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.lang.reflect.Type;

/**
 * 类描述：搜索患者页面
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener, XListView.IXListViewListener {
    private EditText query;
    private RelativeLayout error_layout, type_layout;
    private ImageView error_img;
    private TextView error_text;
    private Button retry;
    private TextView search, back, type_view;
    private ImageButton search_clear;
    /**
     * Search type from the intent's "type" extra, sent unchanged with every request; it is
     * separate from the result type that onEnd shows in type_view.
     */
    private String type;

    private XListView patient_list;
    private SearchAdapter adapter;
    /**
     * 1-based page for the next request; at 1 the response replaces the adapter data, above 1 it
     * is appended.
     */
    private int current_page = 1;
    /**
     * Items asked for per request, and also the count a response must reach before load-more is
     * enabled.
     */
    private int page_size = 10;

    private InputMethodManager manager;
    /**
     * Keyword of the current search, used both in the request and in the empty-view message;
     * onClick is the only place that refreshes it from the field.
     */
    private String keyword;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.search_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Kept for hideKeyboard.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        patient_list = (XListView) findViewById(R.id.patient_list);
        query = (EditText) findViewById(R.id.query);
        search = (TextView) findViewById(R.id.search);
        back = (TextView) findViewById(R.id.back);
        search_clear = (ImageButton) findViewById(R.id.search_clear);
        search_clear.setVisibility(View.GONE);
        type_view = (TextView) findViewById(R.id.type);
        type_layout = (RelativeLayout) findViewById(R.id.type_layout);


        Intent intent = getIntent();
        keyword = intent.getStringExtra("q");
        query.setText(keyword);
        // The text watcher is added only after this, so the prefilled keyword does not trigger it
        // and the clear button stays hidden until the next edit.
        type = intent.getStringExtra("type");
        query.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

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

        search_clear.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                query.setText("");
            }
        });

        back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });

        adapter = new SearchAdapter(getCurrentActivity());
        patient_list.setXListViewListener(this);
        patient_list.setAdapter(adapter);
        // Both pull gestures start off; onEnd turns load-more on once a full page arrives, and
        // refresh stays off.
        patient_list.setPullLoadEnable(false);
        patient_list.setPullRefreshEnable(false);
        patient_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(), PatientDetailActivity.class);
                // List positions run one ahead of adapter indexes, so position 3 reads adapter
                // item 2; position 0 opens the detail page with no patient_id extra.
                if (position > 0) {
                    intent.putExtra("patient_id", adapter.getItem(position - 1).getId());
                }
                startActivity(intent);
            }
        });

        // Must run before onClick below, because disableErrorView touches error_layout, which is
        // only set here.
        initErrorView();

        current_page = 1;
        // The View argument is not read, so null is fine; the search uses the field text set from
        // the intent, and an empty keyword only shows a toast.
        onClick(null);
    }

    private void disableErrorView() {
        patient_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    /**
     * Hides the list and builds the message around keyword; start and end bracket the keyword.
     * With keyword "王", the prefix is 6 characters long, so start is 6, str is 6 + 1 + ends.length
     * long and end is 7. Only that one character gets the highlight color and the 20dp size.
     */
    private void setEmptyView() {
        patient_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        String sts = "没有找到 “";
        String ends = "”，请检查您的输入是否有误";
        String str = sts + keyword + ends;
        int start = sts.length();
        int end = str.length() - ends.length();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(getCurrentActivity().getResources().getColor(R.color.hilight_text_color)), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        style.setSpan(new AbsoluteSizeSpan(20, true), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        error_text.setText(style);
        error_img.setImageResource(R.drawable.search_nothing);
        retry.setVisibility(View.GONE);
    }

    /**
     * show decides whether HttpTask displays its progress bar; both callers in this class pass
     * false.
     */
    private void loadData(boolean show) {
        SearchParam params = initParams(keyword, current_page, page_size, type);
        Gson gson = new Gson();
        String questparams = gson.toJson(params);

        HttpTask ht = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int progress, int count) {
            }

            @Override
            public void onError(HttpError error) {
                // Stops the load-more footer on failure as well as on success, so it does not keep
                // spinning.
                patient_list.stopLoadMore();
                // Undoes the increment from onLoadMore so the next attempt asks for the same page;
                // page 1 is never lowered.
                if (current_page > 1) {
                    current_page--;
                }
                if (error != null) {
                    Log.e("e", error.getMessage());
                }

            }

            @Override
            public void onEnd(HttpResult result) {
                patient_list.stopLoadMore();
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int status = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    // A "success" value of 0 is handled as a good response; any other value shows
                    // the server's message.
                    if (status == 0) {
                        disableErrorView();

                        JSONObjectProxy dataJson = json.getJSONObjectOrNull("data");
                        if (dataJson != null) {
                            Gson gson = new Gson();
                            Type type = new TypeToken<PatientSearchInfo>() {
                            }.getType();

                            PatientSearchInfo res = gson
                                    .fromJson(dataJson.toString(), type);
                            if (res != null) {
                                // A full page (at least `page_size` items) may have more behind it, so
                                // load-more is enabled. A shorter page is treated as the last.
                                if (res.getItems() != null && res.getItems().size() >= page_size) {
                                    patient_list.setPullLoadEnable(true);
                                } else {
                                    patient_list.setPullLoadEnable(false);
                                }
                                // onClick and init reset the page to 1, so only onLoadMore
                                // requests reach the append branch.
                                if (current_page == 1) {
                                    adapter.setData(res);
                                } else {
                                    adapter.addData(res);
                                }
                                // The type label appears only when the adapter holds items and the
                                // response gives a non-empty type; otherwise the label is hidden
                                // and the empty view replaces the list.
                                if (adapter.getCount() > 0 && res.getType() != null && !res.getType().equals("")) {
                                    type_view.setText(getType(res.getType()));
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
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Reached when there is no result or it has no JSON body; for a null result
                    // String.valueOf shows "null".
                    Toast.makeText(getCurrentActivity(), String.valueOf(result), Toast.LENGTH_LONG).show();
                }

            }

        };
        ht.setShow_progressbar(show);
        HttpSetting hs = new HttpSetting();
        hs.setFunctionId("patients/search_text");
        hs.setUrl("https://api.clinic.example/dapi/v3/");
        hs.setType(ConstHttpProp.TYPE_JSON);
        hs.setHttp_type(2);
        hs.setJsonParams(questparams);
        ht.execute(hs);
    }

    private void hideKeyboard() {
        // Hides the keyboard only if the window's soft-input mode is not already set to hidden and
        // some view has focus to supply a window token.
        if ((this.getWindow().getAttributes().softInputMode)
                != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            if (this.getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(this
                        .getCurrentFocus().getWindowToken(),
                        InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }


    private SearchParam initParams(String q, int page, int limit, String type) {
        SearchParam search = new SearchParam();
        search.setQ(q);
        search.setPage(page);
        search.setLimit(limit);
        search.setType(type);
        return search;
    }

    @Override
    public void onRefresh() {


    }

    /**
     * Moves to the next page before loading; onError steps back if the request fails.
     */
    @Override
    public void onLoadMore() {
        current_page++;
        loadData(false);
    }

    /**
     * Maps the known result-type keys to Chinese labels, e.g. "comment" becomes "备注"; any other
     * string is returned unchanged. onEnd calls it only with a non-null, non-empty value.
     */
    public String getType(String type_str) {

        if (type_str.equals("patients_name")) {
            type_str = "患者姓名";
        } else if (type_str.equals("comment")) {
            type_str = "备注";
        } else if (type_str.equals("disease_text")) {
            type_str = "病种标签";
        } else if (type_str.equals("doctors_name")) {
            type_str = "医生标签";
        }
        return type_str;
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);
        error_img = (ImageView) findViewById(R.id.error_img);
        error_text = (TextView) findViewById(R.id.error_text);
        retry = (Button) findViewById(R.id.retry);
        retry.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

            }
        });

    }

    @Override
    public void onClick(View v) {
        // Reads the field on each search, so later load-more pages reuse this keyword even if the
        // field is edited afterwards.
        keyword = query.getText().toString();
        // Blank or whitespace-only input stops here with a toast; no request is sent and the
        // current list stays as it is.
        if (keyword == null || keyword.trim().equals("")) {
            Toast.makeText(getCurrentActivity(), "请输入要搜索的关键字", Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        disableErrorView();
        // A new search always restarts from the first page so the response replaces the old
        // results.
        current_page = 1;
        loadData(false);
    }


}
