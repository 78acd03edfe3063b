/*
 * Patient search screen that switches one layout between three panes, a tip hint, the saved
 * history list and a grouped result list, based on the query text and the last server reply. Each
 * edit of the query box stores the trimmed text in keyWord and picks a pane: history when the box
 * is empty, and no pane while text is present. The search button sends keyWord to the server
 * through HttpTask. onEnd saves the keyword to the per-user history store, decodes the "data"
 * array with Gson and passes it to showSearchResultView. Result rows open a patient detail screen
 * or a per-group search screen, and history rows refill the query box, which runs the text watcher
 * again.
 */
package com.garlalin.doctor.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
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
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.AutoBaseAdapter;
import com.garlalin.doctor.adapter.GeneralSearchAdapter;
import com.garlalin.doctor.bean.PatientSearchInfo;
import com.garlalin.doctor.bean.Questbean;
import com.garlalin.doctor.bean.SearchHistoryInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.SearchHistoryDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.MyListView;

import java.util.List;

/**
 * 搜索病人首页
 */
public class SearchClassifyActivity extends BaseActivity {

    private EditText query;
    private ImageButton clear_search;
    private TextView back;
    private TextView search;
    /**
     * Trimmed text of the query box, updated on every edit. It is null until the first edit. The
     * search button, the empty-result text and the "more" rows all read this
     * field, so they see the text as it is at that moment, not as it was sent.
     */
    private String keyWord;

    private RelativeLayout result_layout;
    private ExpandableListView patient_list;
    private GeneralSearchAdapter result_adapter;
    private RelativeLayout error_layout;
    private TextView error_text;
    private ImageView error_img;
    private Button retry;

    private LinearLayout empty_hint;
    private LinearLayout history_ly;
    private MyListView history_list;
    private AutoBaseAdapter historyAdapter;
    private InputMethodManager manager;
    private TextView delete_history;


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.first_search_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        initView();
    }

    private void initView() {
        // Cached here so hideKeyboard can use it; hideKeyboard must not run before initView.
        manager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        search = (TextView) findViewById(R.id.search);
        query = (EditText) findViewById(R.id.query);
        back = (TextView) findViewById(R.id.back);
        clear_search = (ImageButton) findViewById(R.id.search_clear);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Tapping an empty box reopens the history pane; a null keyWord, before any edit, counts
        // as empty.
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (keyWord == null || keyWord.length() <= 0) {
                    showSearchHistoryView();
                }
            }
        });
        // Setting the text to "" fires afterTextChanged, which hides this button and shows the
        // history pane.
        clear_search.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                query.setText("");
            }
        });
        search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reads the field rather than the box; both match because the watcher updates
                // keyWord on every edit.
                if (keyWord != null && keyWord.length() > 0) {
                    hideKeyboard();
                    search(keyWord);
                } else {
                    Toast.makeText(getCurrentActivity(), "输入内容不能为空！", Toast.LENGTH_SHORT).show();
                }
            }
        });
        query.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                keyWord = query.getText().toString().trim();
                if (keyWord != null && keyWord.length() > 0) {
                    clear_search.setVisibility(View.VISIBLE);
                    // showSuggestionView hides all three panes, so while text is present and no
                    // search has run, nothing shows below the box.
                    showSuggestionView();
                } else {
                    clear_search.setVisibility(View.GONE);
                    showSearchHistoryView();
                }
            }
        });
        //搜索结果
        result_layout = (RelativeLayout) findViewById(R.id.result_layout);
        patient_list = (ExpandableListView) findViewById(R.id.patient_list);
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);
        error_text = (TextView) findViewById(R.id.error_text);
        error_img = (ImageView) findViewById(R.id.error_img);
        retry = (Button) findViewById(R.id.retry);
        // Removing the indicator suits groups that are always expanded by showSearchResultView and
        // cannot be collapsed.
        patient_list.setGroupIndicator(null);
        result_adapter = new GeneralSearchAdapter(getCurrentActivity());
        // Returning true consumes the group click, so the expanded groups stay open.
        patient_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                return true;
            }
        });
        patient_list.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                // Child type 0 opens SearchActivity with the current keyWord and the group object
                // as "type". Any other type opens PatientDetailActivity for that row's id.
                int type = result_adapter.getChildType(groupPosition, childPosition);
                if (type != 0) {
                    Intent intent = new Intent(getCurrentActivity(), PatientDetailActivity.class);
                    // getChildId returns a long, and the cast keeps only its low 32 bits, so ids
                    // outside int range would change.
                    int patient_id = (int) result_adapter.getChildId(groupPosition, childPosition);
                    intent.putExtra("patient_id", patient_id);
                    startActivity(intent);
                } else if (type == 0) {
                    Intent intent = new Intent(getCurrentActivity(), SearchActivity.class);
                    intent.putExtra("q", keyWord);
                    intent.putExtra("type", result_adapter.getGroup(groupPosition));
                    startActivity(intent);
                }
                return true;
            }
        });

        //搜索历史界面
        empty_hint = (LinearLayout) findViewById(R.id.empty_hint);
        history_ly = (LinearLayout) findViewById(R.id.history_ly);
        history_list = (MyListView) findViewById(R.id.history_list);
        historyAdapter = new AutoBaseAdapter(getCurrentActivity());
        delete_history = (TextView) findViewById(R.id.delete_history);
        history_list.setAdapter(historyAdapter);
        history_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // setText fires the text watcher, which shows the suggestion state. The cursor
                // then moves to the end, e.g. to index 3 for a three-character keyword.
                query.setText(historyAdapter.getItem(position).getKeyWord());
                query.setSelection(query.getText().length());
            }
        });

        delete_history.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Deletes every stored keyword for the current user, then re-reads the store. With
                // no rows left, the tip hint shows in place of the list.
                SearchHistoryDBHelper.delAll(getUser_name(), getCurrentActivity());
                showSearchHistoryView();
            }
        });
        // The first state is always the tip hint, even when history exists; history appears once
        // the box is tapped or emptied.
        showTipView();
    }

    /**
     * Re-reads the store for the current user on each call. A null or empty list shows the tip
     * hint instead, and results are hidden in both cases.
     */
    private void showSearchHistoryView() {
        List<SearchHistoryInfo> historyData = SearchHistoryDBHelper.getSearchHistoryInfo(getUser_name(), getCurrentActivity());
        if (historyData != null && historyData.size() > 0) {
            empty_hint.setVisibility(View.GONE);
            history_ly.setVisibility(View.VISIBLE);
            historyAdapter.setData(historyData);
        } else {
            empty_hint.setVisibility(View.VISIBLE);
            history_ly.setVisibility(View.GONE);
        }
        result_layout.setVisibility(View.GONE);
    }

    private void showTipView() {
        empty_hint.setVisibility(View.VISIBLE);
        history_ly.setVisibility(View.GONE);
        result_layout.setVisibility(View.GONE);
    }

    private void showSuggestionView() {
        empty_hint.setVisibility(View.GONE);
        history_ly.setVisibility(View.GONE);
        result_layout.setVisibility(View.GONE);
    }

    /**
     * A null or empty list, whether from a failure code or from a missing "data" array, goes to
     * the empty-result text. Otherwise the adapter is set again and every group is expanded.
     */
    private void showSearchResultView(List<PatientSearchInfo> infos) {
        empty_hint.setVisibility(View.GONE);
        history_ly.setVisibility(View.GONE);
        result_layout.setVisibility(View.VISIBLE);
        if (infos != null && infos.size() > 0) {
            patient_list.setVisibility(View.VISIBLE);
            error_layout.setVisibility(View.GONE);
            result_adapter.setData(infos);
            patient_list.setAdapter(result_adapter);
            for (int i = 0; i < result_adapter.getGroupCount(); i++) {
                patient_list.expandGroup(i);
            }
        } else {
            setEmptyResultView();
        }
    }

    /**
     * Builds the "not found" text with keyWord highlighted. The span runs from the end of the
     * prefix to the start of the suffix. For keyWord "abc", the prefix is 6 characters, so the
     * span covers indexes 6 to 9, exactly "abc".
     */
    private void setEmptyResultView() {
        patient_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        String sts = "没有找到 “";
        String ends = "”，请检查您的输入是否有误";
        String str = sts + keyWord + ends;
        int start = sts.length();
        int end = str.length() - ends.length();
        SpannableStringBuilder style = new SpannableStringBuilder(str);
        style.setSpan(new ForegroundColorSpan(getCurrentActivity().getResources().getColor(R.color.hilight_text_color)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        // The size is 20 in density-independent pixels because the second argument is true.
        style.setSpan(new AbsoluteSizeSpan(20, true), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        error_text.setText(style);
        error_img.setImageResource(R.drawable.search_nothing);
        // The retry button stays hidden because an empty result is shown as an answer, not as an
        // error.
        retry.setVisibility(View.GONE);
    }

    /**
     * The request body is the Questbean holding the keyword, serialized to JSON by Gson.
     */
    private void search(final String keyword) {
        Gson gson = new Gson();
        Questbean quest = new Questbean();
        quest.setQ(keyword);
        String questparams = gson.toJson(quest);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int i, int j) {

            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null)
                    Log.e("e", String.valueOf(httpError.getMessage()));
                Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_LONG).show();
            }

            // The keyword is saved to history before the reply is checked, so failed or empty
            // replies are recorded too.
            @Override
            public void onEnd(HttpResult httpResult) {
                SearchHistoryInfo info = new SearchHistoryInfo();
                info.setKeyWord(keyword);
                SearchHistoryDBHelper.insertSearchHistory(getUser_name(), info, getCurrentActivity());
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    List<PatientSearchInfo> infos = null;
                    // Only success 0 reads "data". Any other value shows the server message, and
                    // infos stays null, which leads to the empty-result text.
                    if (success == 0) {
                        JSONArrayPoxy arrayPoxy = jsonObjectProxy.getJSONArrayOrNull("data");
                        if (arrayPoxy != null) {
                            Gson gson = new Gson();
                            TypeToken<List<PatientSearchInfo>> type = new TypeToken<List<PatientSearchInfo>>() {
                            };

                            infos = gson.fromJson(arrayPoxy.toString(), type.getType());
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_LONG).show();
                    }
                    showSearchResultView(infos);
                } else {
                    result_layout.setVisibility(View.VISIBLE);
                    Toast.makeText(getCurrentActivity(), String.valueOf(httpResult), Toast.LENGTH_LONG).show();
                }
            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("patients/general_search");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpSetting.setJsonParams(questparams);
        httpTask.execute(httpSetting);
    }

    /**
     * Public with a View argument so a layout can use it as an onClick handler. It clears the
     * "search_history" preferences file in private mode. That file is separate from the
     * SearchHistoryDBHelper store.
     */
    public void cleanHistory(View v) {
        SharedPreferences sp = getSharedPreferences("search_history", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.clear();
        editor.commit();
        super.onDestroy();
    }
    /*隐藏键盘*/
    private void hideKeyboard() {
        // Skips hiding when the window's soft input mode is already the hidden state, or when no
        // view has focus. HIDE_NOT_ALWAYS leaves a keyboard open if it was shown with SHOW_FORCED.
        if (getWindow().getAttributes().softInputMode != WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN) {
            // 隐藏软键盘
            if (getCurrentFocus() != null)
                manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }
}
