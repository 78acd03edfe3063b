/*
 * Shows the user's notification messages in a pull-to-refresh XListView and opens a message's
 * detail screen when a row is tapped. initView configures the list with both pull gestures
 * disabled, then loadData(true) makes the first request. After that, onRefresh and onLoadMore
 * adjust page and call loadData(false). The HttpTask callback stops the list's indicators,
 * replaces or appends adapter data depending on page, and turns pull-to-load on only when a full
 * page came back. page, pageSize, flag and isFrist are shared by every request and decide which
 * query is sent, so the order of calls changes what each load fetches.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DynamicMessageAdapter;
import com.garlalin.doctor.bean.DynamicMessage;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * 我的消息列表
 */
public class DynamicMessageActivity extends BaseActivity implements XListView.IXListViewListener {

    private XListView listview_message;
    private DynamicMessageAdapter adapter;

    private int page = 1;
    private int pageSize = 10;
    /**
     * flag marks that the first new-only request has not been sent yet, and isFrist marks that the
     * second has not; together they make the first request use the caller's count and the next one
     * restart at page 1.
     */
    private boolean flag = true;
    private boolean isFrist = true;

    /**
     * Compared with equals in loadData, so the starting Intent must carry this extra;
     * MyDynamicActivity selects the query without a scope, and any other value selects the
     * scope=new query.
     */
    private String activityName;//从哪里进入的当前activity

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_dynamic_message);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        activityName = getIntent().getStringExtra("DynamicMessageActivity");
        setTitleText("消息列表");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        listview_message = (XListView) findViewById(R.id.listview_dynamic);
        // Both gestures start off; refresh is turned on after the first successful response, and
        // load-more only when a full page arrives.
        listview_message.setPullLoadEnable(false);
        listview_message.setPullRefreshEnable(false);
        listview_message.setXListViewListener(this);

        adapter = new DynamicMessageAdapter(getCurrentActivity());
        listview_message.setAdapter(adapter);
        listview_message.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                Intent messageDetailIntent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
                // The tapped position is reduced by one before the adapter lookup, so list
                // position 1 maps to adapter item 0.
                messageDetailIntent.putExtra("TARGET_ID", adapter.getPositionItem(position - 1).getTarget_id());
                startActivity(messageDetailIntent);
            }
        });
        loadData(true);
    }

    @Override
    public void onRefresh() {
        page = 1;
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        // If the request fails, the callbacks step page back, so the next load-more asks for the
        // same page again.
        page++;
        loadData(false);
    }

    private void loadData(boolean show) {

        HttpTask task = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                listview_message.stopLoadMore();
                listview_message.stopRefresh();

                // The refresh time shown in the list is the moment this response arrived,
                // formatted with a new SimpleDateFormat on each call.
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listview_message.setRefreshTime(date); //设置刷新时间


                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy array = json.getJSONArrayOrNull("data");
                        String arrayString = array != null ? array.toString() : null;
                        if (arrayString != null) {
                            Gson gson = new Gson();
                            List<DynamicMessage> list = gson.fromJson(arrayString, new TypeToken<List<DynamicMessage>>() {
                            }.getType());
                            if (list != null && list.size() > 0) {
                                // Page 1 replaces the adapter contents, as on refresh, while later
                                // pages append; a list at least pageSize long enables load-more,
                                // e.g. 10 rows with pageSize 10 enables it and 7 rows disables it.
                                if (page == 1) {
                                    adapter.setData(list);
                                } else {
                                    adapter.addData(list);
                                }
                                if (list.size() >= pageSize) {
                                    listview_message.setPullLoadEnable(true);
                                } else {
                                    listview_message.setPullLoadEnable(false);
                                }
                            } else {
                                listview_message.setPullLoadEnable(false);
                            }
                        } else {
                            // A missing data array is treated as the end of the list and reported
                            // with a toast, whereas an empty array disables load-more without a
                            // message.
                            listview_message.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
                        }
                        listview_message.setPullRefreshEnable(true);
                    } else {
                        // A server-side failure undoes the increment from onLoadMore, keeping page
                        // at least 1, and shows the server's message.
                        if (page > 1) {
                            page--;
                        }
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError error) {
                listview_message.stopLoadMore();
                listview_message.stopRefresh();
                if (page > 1) {
                    page--;
                }

                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();

                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }
        };
        // Only the initial load from initView shows the progress bar; refresh and load-more rely
        // on the list's own indicators.
        task.setShow_progressbar(show);

        HttpSetting setting = new HttpSetting();
        if (activityName.equals("MyDynamicActivity")) {
            setting.setFunctionId("tweets/notifications" + "?page=" + page + "&limit=" + pageSize);
        } else {
            // Example: when opened with tweet_notification_num 3, the first request asks for page
            // 1 with limit 3. The next refresh or load-more resets page to 1 once, even after
            // onLoadMore raised it to 2, and asks for limit 10. After that, load-more advances
            // page normally. A missing extra gives limit 10.
            if (flag) {
                pageSize = getIntent().getIntExtra("tweet_notification_num", 10);
                flag = false;
            } else {
                if (isFrist) {
                    page = 1;
                    isFrist = false;
                }
                pageSize = 10;
            }
            setting.setFunctionId("tweets/notifications" + "?scope=new&page=" + page + "&limit=" + pageSize);
        }
        setting.setUrl("https://api.clinic-app.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }
}
