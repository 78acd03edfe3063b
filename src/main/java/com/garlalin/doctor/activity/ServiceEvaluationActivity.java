/*
 * Shows the current user's service comments in a paged list fetched over HTTP. current_page is the
 * shared cursor: init resets it to 0 and onLoadMore advances it. loadData turns it into a
 * start/end window, and the response handler uses it to choose between replacing and appending
 * rows. A failed request steps it back. Pull-to-refresh stays off, and load-more is switched on
 * only after a full page arrives.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.CommentAdapter;
import com.garlalin.doctor.bean.CommentInfo;
import com.garlalin.doctor.bean.QueryListInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

public class ServiceEvaluationActivity extends BaseActivity {
    private XListView listview;
    private TextView error_text;
    private CommentAdapter adapter;
    /**
     * Zero-based page index. While it is 0, the next response replaces the adapter contents
     * instead of appending to them.
     */
    private int current_page = 0;
    /**
     * Rows requested per page. It is also the threshold that decides whether another page may
     * exist.
     */
    private int page_size = 10;


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.evaluation_layout);

    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.service_comment);

        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();
        current_page = 0;
        loadData();
    }

    private void initView() {
        listview = (XListView) findViewById(R.id.listview_evaluation);
        error_text = (TextView) findViewById(R.id.error_text);
        adapter = new CommentAdapter(getCurrentActivity());
        listview.setAdapter(adapter);
        // Both gestures start disabled. onEnd enables load-more once a page comes back with
        // page_size rows. Refresh is never switched on here.
        listview.setPullRefreshEnable(false);
        listview.setPullLoadEnable(false);
        listview.setXListViewListener(new XListView.IXListViewListener() {
            @Override
            public void onRefresh() {
            }

            @Override
            public void onLoadMore() {
                // Advances the cursor before requesting. onError undoes this, so a later scroll
                // asks for the same page again.
                current_page++;
                loadData();
            }
        });

    }

    private void loadData() {
        QueryListInfo info = new QueryListInfo();
        // Example: on page 2 with page_size 10, start is 20 and end is 30, one page wide.
        int start = current_page * page_size;
        int end = (current_page + 1) * page_size;
        info.setStart(start);
        info.setEnd(end);
        info.setStatus(0);
        info.setSource(1);
        info.setValue(getUser_id());

        loadComment(info);
    }

    private void loadComment(QueryListInfo info) {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int total_length, int current_length) {

            }

            @Override
            public void onError(HttpError error) {
                // Hides the loading footer and rolls the page index back, never below 0. Only
                // error code 101 shows a toast; other errors pass silently.
                listview.stopLoadMore();
                if (current_page > 0)
                    current_page--;
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();

                }

            }

            @Override
            public void onEnd(HttpResult result) {
                // Both indicators are stopped whatever the response, even if it cannot be parsed.
                listview.stopLoadMore();
                listview.stopRefresh();
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int code = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    // A success value of 0 marks a good response. Any other value shows the
                    // server's message and leaves the list as it was.
                    if (code == 0) {
                        Gson gson = new Gson();
                        JSONArrayPoxy array = json.getJSONArrayOrNull("data");
                        // A missing data array gives null, which falls into the empty-page
                        // branches below.
                        List<CommentInfo> datas = array != null ? gson.<List<CommentInfo>>fromJson(array.toString(), new TypeToken<List<CommentInfo>>() {
                        }.getType()) : null;
                        if (datas != null && datas.size() > 0) {
                            // The first page replaces the adapter rows; later pages append to
                            // them.
                            if (current_page == 0)
                                adapter.setData(datas);
                            else
                                adapter.addData(datas);
                            // A full page (for example 10 of 10 rows) means more may follow, so
                            // load-more is enabled. A short page turns it off.
                            if (datas.size() >= page_size)
                                listview.setPullLoadEnable(true);
                            else
                                listview.setPullLoadEnable(false);
                            error_text.setVisibility(View.GONE);
                            listview.setVisibility(View.VISIBLE);
                        } else if (current_page == 0) {
                            error_text.setVisibility(View.VISIBLE);
                            listview.setVisibility(View.GONE);
                        } else {
                            listview.setPullLoadEnable(false);
                        }

                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }

            }
        };

        Gson gson = new Gson();
        HttpSetting setting = new HttpSetting();
        // The query bean is serialised by Gson and sent as the JSON body.
        setting.setJsonParams(gson.toJson(info));
        setting.setFunctionId("/product/getCommentListByProductId");
        setting.setUrl("https://shop.medsvc.example");
        setting.setHttp_type(2);
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.execute(setting);

    }


}
