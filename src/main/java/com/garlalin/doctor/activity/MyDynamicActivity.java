/*
 * Shows the current user's dynamic posts in a paged list with pull-to-refresh, fetched from the
 * tweets/myself endpoint. init sets up the title buttons and views, then loads page 1 with a
 * progress bar. onRefresh and onLoadMore set currentPage before calling loadData, which reads it
 * to build the request URL. Both response callbacks step currentPage back after a failed later
 * page. onEnd replaces the adapter's data for page 1 and appends it for later pages. Tapping a row
 * opens the detail screen for a result, and onActivityResult then deletes or replaces that row.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MyDynamicAdapter;
import com.garlalin.doctor.bean.GroupDynamicInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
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

public class MyDynamicActivity extends BaseActivity implements XListView.IXListViewListener {
    /**
     * Request code for the detail screen; onActivityResult handles a result only when it carries
     * this code.
     */
    public static final int REQUEST_DETAILS = 17;
    private LinearLayout no_my_dynamic_layout;
    private XListView listview_dynamic;
    private RelativeLayout no_network_refresh;
    /**
     * The page number sent to the server, starting at 1. It is changed before each load and
     * stepped back when a later page fails.
     */
    private int currentPage = 1;
    /**
     * Used only as a threshold. A response with at least this many items means more may follow, so
     * pulling up to load more is enabled. It is not sent to the server.
     */
    private int pageSize = 10;
    private MyDynamicAdapter adapter;
    /**
     * Holds only the last page parsed, not everything the adapter shows. onError checks it to
     * decide whether to hide the no-network view.
     */
    private List<GroupDynamicInfo> list;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_my_dynamic);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("我的动态");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        setImageTitleBtnRight(R.drawable.my_message,new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent messageIntent = new Intent(getCurrentActivity(),
                        DynamicMessageActivity.class);
                messageIntent.putExtra("DynamicMessageActivity","MyDynamicActivity");
                startActivity(messageIntent);

            }
        });
        initView();
        loadData(true);
    }

    private void initView() {
        no_my_dynamic_layout = (LinearLayout) findViewById(R.id.no_my_dynamic_layout);
        listview_dynamic = (XListView) findViewById(R.id.listview_dynamic);
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        // Loading more starts off; onEnd turns it on once a full page arrives.
        listview_dynamic.setPullLoadEnable(false);
        listview_dynamic.setPullRefreshEnable(true);
        listview_dynamic.setXListViewListener(this);
        adapter = new MyDynamicAdapter(getCurrentActivity());
        listview_dynamic.setAdapter(adapter);

        listview_dynamic.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row positions are offset by one from adapter indexes, so tapped row 3 maps to
                // adapter item 2.
                GroupDynamicInfo dynamic = adapter.getPositionItem(position - 1);
                Intent intent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
                intent.putExtra("COMMUNITY_ARTICLE", dynamic);
                // The unshifted row position is sent. It comes back in onActivityResult, which
                // subtracts 1 again.
                intent.putExtra("POSITION", position);
                startActivityForResult(intent, REQUEST_DETAILS);
            }
        });
        // 没有网络连接
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            // Retrying starts again from page 1 with the progress bar. This view is shown only
            // when there is no network at creation, and a successful response hides it.
            no_network_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    currentPage = 1;
                    loadData(true);
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }

    @Override
    public void onRefresh() {
        // Resets to page 1 so that onEnd replaces the list instead of appending to it.
        currentPage = 1;
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        // Incremented before loading so the request asks for the next page. A failed response
        // undoes this, so the next pull retries the same page.
        currentPage += 1;
        loadData(false);
    }

    /**
     * 加载数据
     */
    private void loadData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Both stops are called so that whichever gesture started the load is ended.
                listview_dynamic.stopLoadMore();
                listview_dynamic.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listview_dynamic.setRefreshTime(date);
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    // A success value of 0 means the request was accepted. Any other value shows
                    // the server's message instead.
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        no_network_refresh.setVisibility(View.GONE);
                        JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            list = gson.fromJson(data.toString(),
                                    new TypeToken<List<GroupDynamicInfo>>() {
                                    }.getType());
                            if (list != null && list.size() > 0) {
                                no_my_dynamic_layout.setVisibility(View.GONE);
                                // Page 1 replaces the adapter's contents and later pages append.
                                // For example, a refresh after 25 items were shown leaves only the
                                // new first page.
                                if (currentPage == 1) {
                                    adapter.setData(list);
                                } else {
                                    adapter.addData(list);
                                }
                                // With pageSize 10, a page of 10 items enables loading more and a
                                // page of 7 disables it. A final page of exactly 10 leads to one
                                // more request, which comes back empty and stops paging.
                                if (list.size() >= pageSize) {
                                    listview_dynamic.setPullLoadEnable(true);
                                } else {
                                    listview_dynamic.setPullLoadEnable(false);
                                }
                            } else {
                                // An empty first page means there are no posts. The empty layout
                                // is shown and the stored user's tweet count is set to 0. An empty
                                // later page only stops paging.
                                if (currentPage == 1) {
                                    adapter.setData(list);
                                    no_my_dynamic_layout.setVisibility(View.VISIBLE);
                                    listview_dynamic.setPullLoadEnable(false);
                                    UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity()
                                            .getUser_name(), getCurrentActivity());
                                    info.setTweets_count(0);
                                    UserDBHelper.updateDynamicData(info, getCurrentActivity());
                                }
                                listview_dynamic.setPullLoadEnable(false);
                            }
                        } else {
                            // The response has no data array, so paging stops and a no-more-data
                            // message is shown.
                            listview_dynamic.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT)
                                    .show();
                        }
                    } else {
                        // Steps the page back so the next load-more asks for the same page again.
                        if (currentPage > 1) {
                            currentPage -= 1;
                        }
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                listview_dynamic.stopLoadMore();
                listview_dynamic.stopRefresh();
                // A failed later page is rolled back, just as for a rejected response in onEnd.
                if (currentPage > 1) {
                    currentPage -= 1;
                }
                // Only error code 101 shows a toast. Any other error shows nothing.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                            .show();
                    // The no-network view is hidden only if an earlier page loaded items.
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
        // The page is sent as a query parameter; page 3 gives "tweets/myself/?page=3".
        httpSetting.setFunctionId("tweets/myself/?page=" + currentPage);
        httpSetting.setUrl("https://server.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK && requestCode == REQUEST_DETAILS) {
            int position = data.getIntExtra("POSITION", -1);
            GroupDynamicInfo groupDynamicInfo = data.getParcelableExtra("DYNAMIC_ITEM");
            String delete = data.getStringExtra("STATE");
            // -1 is the default when the result carries no position, and such results are ignored.
            if (position != -1) {
                // A STATE of "delete" removes the row. Any other value replaces the row with the
                // returned item, using the same one-off shift.
                if (delete.equals("delete")) {
                    adapter.deleteDynamicItem(position - 1);
                    // The empty layout is shown again once the last item has been deleted.
                    if (adapter.getCount() <= 0) {
                        no_my_dynamic_layout.setVisibility(View.VISIBLE);
                    } else {
                        no_my_dynamic_layout.setVisibility(View.GONE);
                    }
                } else {
                    adapter.upDataItem(position - 1, groupDynamicInfo);
                }

            }
        }
    }
}
