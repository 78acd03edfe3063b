/*
 * Shows the user's followers in a paged list, fetched from the tweets/doctors/followers endpoint.
 * init loads page 1 with a progress bar. onRefresh resets currentPage to 1 and onLoadMore
 * increments it, and both then call loadMyFansData, which reads the page when building the URL.
 * Pull-to-refresh starts off and is turned on after the first accepted response. onEnd replaces
 * the adapter's data for page 1, appends later pages, and enables loading more only when a full
 * page arrives.
 */
package com.garlalin.doctor.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MyFansAdapter;
import com.garlalin.doctor.bean.FollowAndFansInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class MyFansActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * The inflated root layout that is passed to setContentView.
     */
    private View parentView;
    private XListView listview_my_fans;
    private LinearLayout no_fans_layout;
    private RelativeLayout no_network_refresh;
    private MyFansAdapter adapter;
    /**
     * Holds only the last page parsed; onError checks it to decide whether to hide the no-network
     * view.
     */
    private List<FollowAndFansInfo> list;
    /**
     * Page number sent in the request, starting at 1. onError steps it back after a failed later
     * page.
     */
    private int currentPage = 1;
    /**
     * Threshold only: a page with at least this many items enables loading more. It is not sent to
     * the server.
     */
    private int pageSize = 10;

    @Override
    protected void setCurrentContentView() {
        parentView = getLayoutInflater().inflate(R.layout.activity_my_fans, null);
        setContentView(parentView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("粉丝");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        initView();
        loadMyFansData(true);
    }

    private void initView() {
        no_fans_layout = (LinearLayout) findViewById(R.id.no_fans_layout);
        listview_my_fans = (XListView) findViewById(R.id.listview_my_fans);
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        listview_my_fans.setPullLoadEnable(false);
        // Both gestures start off. onEnd turns on pull-to-refresh after an accepted response, and
        // turns on loading more after a full page.
        listview_my_fans.setPullRefreshEnable(false);
        listview_my_fans.setXListViewListener(this);
        adapter = new MyFansAdapter(getCurrentActivity());
        listview_my_fans.setAdapter(adapter);
        // 没有网络连接
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            // Retrying starts again from page 1 with the progress bar. A later accepted response
            // hides this view.
            no_network_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    currentPage = 1;
                    loadMyFansData(true);
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    private void loadMyFansData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Both stops are called so that whichever gesture started the load is ended, and
                // the refresh time is set to the current clock.
                listview_my_fans.stopLoadMore();
                listview_my_fans.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listview_my_fans.setRefreshTime(date);
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    // A success value of 0 means the request was accepted. Any other value shows
                    // the server's message.
                    if (success == 0) {
                        no_network_refresh.setVisibility(View.GONE);
                        JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            list = gson.fromJson(data.toString(),
                                    new TypeToken<List<FollowAndFansInfo>>() {
                                    }.getType());
                            if (list != null && list.size() > 0) {
                                no_fans_layout.setVisibility(View.GONE);
                                // Page 1 replaces the list and later pages are appended to it.
                                if (currentPage == 1) {
                                    adapter.setData(list);
                                } else {
                                    adapter.addData(list);
                                }
                                // With pageSize 10, a page of 10 keeps loading more enabled and a
                                // page of 4 ends paging.
                                if (list.size() >= pageSize) {
                                    listview_my_fans.setPullLoadEnable(true);
                                } else {
                                    listview_my_fans.setPullLoadEnable(false);
                                }
                            } else {
                                // An empty first page shows the no-fans layout. An empty later
                                // page only stops paging.
                                if (currentPage == 1) {
                                    adapter.setData(list);
                                    no_fans_layout.setVisibility(View.VISIBLE);
                                    listview_my_fans.setPullLoadEnable(false);
                                }
                                listview_my_fans.setPullLoadEnable(false);
                            }
                        } else {
                            // The response has no data array, so paging stops and a no-more-data
                            // message is shown.
                            listview_my_fans.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT)
                                    .show();
                        }
                        // This runs after any accepted response, even an empty one, so
                        // pull-to-refresh works from then on.
                        listview_my_fans.setPullRefreshEnable(true);
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                listview_my_fans.stopLoadMore();
                listview_my_fans.stopRefresh();
                // Steps back a failed later page so the next load-more asks for it again.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                // Only error code 101 shows a toast, and the no-network view is hidden only if an
                // earlier page loaded items.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                            .show();
                    if (list != null && list.size() > 0) {
                        no_network_refresh.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onProgress(int progress, int all) {
            }
        };
        // The progress bar is shown for loads from init and the retry view, but not for pull
        // gestures.
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        String FUNCTION_DOCTORSFOLLOWERS_API = "tweets/doctors/followers";
        // Page 2, for example, gives "tweets/doctors/followers?page=2".
        httpSetting.setFunctionId(FUNCTION_DOCTORSFOLLOWERS_API + "?page=" + currentPage);
        httpSetting.setUrl("https://server.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {
        // Resets to page 1 so that onEnd replaces the list instead of appending to it.
        currentPage = 1;
        loadMyFansData(false);
    }

    @Override
    public void onLoadMore() {
        // The page number goes up before the request is sent, because loadMyFansData reads
        // currentPage when it builds the URL.
        currentPage += 1;
        loadMyFansData(false);
    }
}
