/*
 * Shows the doctor's medical assistants, chat-count totals and today's chat records, then pages
 * through older chat records on request. init builds the views and calls loadAssistantInfo, which
 * fetches one JSON payload. Its doctors array fills a horizontal strip of assistant cards, its
 * im_all, im_month and im_week counts fill the totals, and its messages array becomes today's
 * rows. The same assistants are also written into the locally stored user profile. Older records
 * load only after the look-more row is tapped, then page by page through onLoadMore, with the page
 * field shared between onLoadMore and the request callbacks.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.HistoryChattingAdapter;
import com.garlalin.doctor.bean.AssistantsInfo;
import com.garlalin.doctor.bean.ChattingRecordsInfo;
import com.garlalin.doctor.bean.CloudocAssistantsInfo;
import com.garlalin.doctor.bean.SmallDoctorInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.SystemUtil;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyScrollView;
import com.garlalin.doctor.view.xlistview.MyXListView;

import java.util.ArrayList;
import java.util.List;

/**
 * 医助列表及聊天记录
 */
public class CloudocAssistantActivity extends BaseActivity implements
        MyXListView.IXListViewListener {

    private TextView total_num;// 总数
    private TextView current_month_num;// 本月
    private TextView current_week_num;// 本周
    /**
     * History list whose pull-to-refresh stays off; load-more is switched on only by the history
     * callback, after a full page arrives.
     */
    private MyXListView chatting_records_list;
    private HistoryChattingAdapter historyChattingAdapter;
    /**
     * Replaced as a whole by the parsed doctors array; it starts empty, so if that array is
     * missing the database step stores no doctors.
     */
    private List<CloudocAssistantsInfo> cloudocAssistantsInfoList = new ArrayList<CloudocAssistantsInfo>();
    private ImageLoader imageLoader;
    /**
     * Today's records from the assistants payload; the history callback checks it to decide
     * whether the "today" heading and empty-text stay visible.
     */
    private List<ChattingRecordsInfo> chattingRecordsToday = new ArrayList<ChattingRecordsInfo>();
    /**
     * Holds only the most recently received history page; the rows gathered across pages live in
     * the adapter.
     */
    private List<ChattingRecordsInfo> chattingRecordsHistory = new ArrayList<ChattingRecordsInfo>();

    private int screenWidth = 0; // 屏幕宽度

    /**
     * 1-based history page for the next request; onLoadMore increments it before requesting, and
     * both failure paths decrement it again.
     */
    private int page = 1;
    private static final int limit = 10;// 每页显示的个数

    private HorizontalScrollView cloudoc_assistant_doctors;

    private TextView today_text;// 今日
    private TextView today_no_records;// 今日无患者聊天记录
    private LinearLayout click_look_more;// 点击查看更多

    private LinearLayout today_chatting_records;// 今日数据布局
    private RelativeLayout no_network_refresh;
    private MyScrollView scrollview_layout;
    /**
     * These card and row views are rebound for every inflated item, so after the builders run they
     * point at the last item's views.
     */
    private CircularImage assistant_image;
    private CircularImage assistant_image_head;
    private TextView patient_name;
    private TextView doctor_type;
    private RelativeLayout view_line;
    private LinearLayout assistant_people;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_cloudoc_assistant);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.cloudoc_assistant);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                CloudocAssistantActivity.this.finish();
            }
        });
        // Read before the views are built, because setCloudocAssistantData splits this width among
        // the assistant cards.
        screenWidth = DPIUtils.getWidth();
        imageLoader = new ImageLoader(getCurrentActivity());
        initView();
        loadAssistantInfo();
    }

    private void initView() {
        total_num = (TextView) findViewById(R.id.total_num);
        current_month_num = (TextView) findViewById(R.id.current_month_num);
        current_week_num = (TextView) findViewById(R.id.current_week_num);
        chatting_records_list = (MyXListView) findViewById(R.id.chatting_records_list);
        cloudoc_assistant_doctors = (HorizontalScrollView) findViewById(R.id.cloudoc_assistant_doctors);
        today_text = (TextView) findViewById(R.id.today_text);
        today_no_records = (TextView) findViewById(R.id.today_no_records);
        click_look_more = (LinearLayout) findViewById(R.id.click_look_more);
        today_chatting_records = (LinearLayout) findViewById(R.id.today_chatting_records);
        scrollview_layout = (MyScrollView) findViewById(R.id.scrollview_layout);
        no_network_refresh = (RelativeLayout) findViewById(R.id.no_network_refresh);
        assistant_people = (LinearLayout) findViewById(R.id.assistant_people);

        // Both gestures start disabled, so the list shows nothing until the look-more row is
        // tapped and a page arrives.
        chatting_records_list.setPullLoadEnable(false);
        chatting_records_list.setPullRefreshEnable(false);
        chatting_records_list.setXListViewListener(this);
        historyChattingAdapter = new HistoryChattingAdapter(
                getCurrentActivity());
        chatting_records_list.setAdapter(historyChattingAdapter);
        // Returning true for ACTION_MOVE consumes drags, so the list does not scroll by itself
        // inside the surrounding scroll view; all other events return false, so taps still reach
        // the item listener.
        chatting_records_list.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_MOVE:
                        return true;
                    default:
                        break;
                }
                return false;
            }
        });

        click_look_more.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                loadHistoryChatttingRecords(true);
            }
        });

        chatting_records_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                // The list position is shifted down by one before indexing the adapter, so list
                // position 1 maps to adapter row 0. The chosen record's URL opens in SimpleWebView
                // with verification requested.
                ChattingRecordsInfo item = historyChattingAdapter
                        .getItem(position - 1);
                Intent intent = new Intent(CloudocAssistantActivity.this,
                        SimpleWebView.class);
                intent.putExtra("url", item.getUrl());
                intent.putExtra("need_verify", true);
                intent.putExtra("title", "聊天记录");
                startActivity(intent);
            }
        });

        // When there is no connection at start, the content is hidden behind a retry view whose
        // tap reruns loadAssistantInfo. A later successful response hides that view and shows the
        // content.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            scrollview_layout.setVisibility(View.GONE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    loadAssistantInfo();
                }
            });

        } else {
            no_network_refresh.setVisibility(View.GONE);
        }

    }

    /**
     * 设置医助列表数据
     */
    private void setCloudocAssistantData() {
        // Card width depends on the count: 1 card takes the full width, 2 take half each, and 3 or
        // more take a third each. For example, with 5 assistants on a 1080 px screen, each card is
        // 360 px, three are visible, and the horizontal scroll view reveals the rest.
        int size = cloudocAssistantsInfoList.size();
        for (int i = 0; i < size; i++) {
            View view = LayoutInflater.from(this).inflate(
                    R.layout.cloudoc_assistant_adapter_layout, null);
            LinearLayout.LayoutParams params = null;
            if (size == 1) {
                params = new LinearLayout.LayoutParams(screenWidth, LinearLayout.LayoutParams.WRAP_CONTENT);
            } else if (size == 2) {
                params = new LinearLayout.LayoutParams(screenWidth / 2,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            } else if (size >= 3) {
                params = new LinearLayout.LayoutParams(screenWidth / 3,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
            }
            view.setLayoutParams(params);
            assistant_image = (CircularImage) view
                    .findViewById(R.id.assistant_image);
            doctor_type = (TextView) view.findViewById(R.id.doctor_type);
            view_line = (RelativeLayout) view.findViewById(R.id.view_line);
            imageLoader.displayImage(assistant_image, cloudocAssistantsInfoList
                    .get(i).getAvatar_url(), null, R.drawable.default_user_photo);
            doctor_type.setText(cloudocAssistantsInfoList.get(i).getLevel());
            // The divider is hidden only on the last card, so dividers appear only between cards.
            if (i == size - 1) {
                view_line.setVisibility(View.GONE);
            }
            assistant_people.addView(view);
            // Captured in a final local so each card's click listener passes its own assistant to
            // the detail screen.
            final CloudocAssistantsInfo cloudocAssistantsInfo = cloudocAssistantsInfoList
                    .get(i);
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CloudocAssistantActivity.this,
                            CloudocAssistantDetailActivity.class);
                    intent.putExtra("cloudocAssistantsInfo",
                            cloudocAssistantsInfo);
                    startActivity(intent);
                }
            });
        }
    }

    /**
     * 加载医助数据
     */
    private void loadAssistantInfo() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // A missing result or body returns without touching the UI, so the retry view
                // stays as it was.
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }
                JSONObjectProxy jsonObject = httpResult.getJsonObject();
                // A success value of 0 means the data is valid; any other value shows the server's
                // message as a toast.
                int success = jsonObject.getIntOrNull("success");
                String message = jsonObject.getStringOrNull("message");
                if (success == 0) {
                    no_network_refresh.setVisibility(View.GONE);
                    scrollview_layout.setVisibility(View.VISIBLE);
                    JSONObjectProxy dataObject = jsonObject
                            .getJSONObjectOrNull("data");
                    if (dataObject != null) {
                        Gson gson = new Gson();
                        JSONArrayPoxy doctorsArray = dataObject
                                .getJSONArrayOrNull("doctors");
                        if (doctorsArray != null) {
                            // Gson maps the doctors JSON array to a typed list via the anonymous
                            // TypeToken subclass, which keeps the generic element type at runtime.
                            cloudocAssistantsInfoList = gson.fromJson(
                                    doctorsArray.toString(),
                                    new TypeToken<List<CloudocAssistantsInfo>>() {
                                    }.getType());
                            if (cloudocAssistantsInfoList != null
                                    && cloudocAssistantsInfoList.size() > 0) {
                                setCloudocAssistantData();
                            }
                        }

                        // 本地数据库记录保存医助信息列表
                        int total = dataObject.getIntOrNull("im_all");
                        AssistantsInfo assistantsInfo = new AssistantsInfo();
                        // Each assistant is reduced to id, name, level and avatar and tagged with
                        // type 1, and the resulting list is stored together with the im_all total.
                        List<SmallDoctorInfo> doctors = new ArrayList<>();
                        if (cloudocAssistantsInfoList != null
                                && cloudocAssistantsInfoList.size() > 0) {
                            for (int i = 0; i < cloudocAssistantsInfoList.size(); i++) {
                                CloudocAssistantsInfo c = cloudocAssistantsInfoList
                                        .get(i);
                                SmallDoctorInfo sdi = new SmallDoctorInfo();
                                sdi.setId(c.getId());
                                sdi.setName(c.getName());
                                sdi.setLevel(c.getLevel());
                                sdi.setAvatar_url(c.getAvatar_url());
                                sdi.setType(1);
                                doctors.add(sdi);
                            }
                        }
                        assistantsInfo.setDoctors(doctors);
                        assistantsInfo.setIm_all(total);

                        UserProfileInfo user = UserDBHelper.getUser(
                                getUser_name(), getCurrentActivity());
                        // If no local user matches getUser_name(), nothing is saved and the screen
                        // still renders normally.
                        if (user != null) {
                            user.setCloudoc_assistants(assistantsInfo);
                            UserDBHelper
                                    .updateUser(user, getCurrentActivity());
                        }

                        int current_month = dataObject.getIntOrNull("im_month");
                        int current_week = dataObject.getIntOrNull("im_week");
                        // Appending "" turns each count into a String, so setText is not given an
                        // int, which it would treat as a resource id.
                        total_num.setText(total + "");
                        current_month_num.setText(current_month + "");
                        current_week_num.setText(current_week + "");
                        JSONArrayPoxy todayRecords = dataObject
                                .getJSONArrayOrNull("messages");
                        // If messages is absent, the today section is left unchanged; an empty
                        // array shows the no-records text instead.
                        if (todayRecords != null) {
                            chattingRecordsToday = gson.fromJson(
                                    todayRecords.toString(),
                                    new TypeToken<List<ChattingRecordsInfo>>() {
                                    }.getType());
                            if (chattingRecordsToday != null
                                    && chattingRecordsToday.size() > 0) {
                                today_no_records.setVisibility(View.GONE);
                                setTodayChattingRecords();
                            } else {
                                today_no_records.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                } else {
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int current, int count) {

            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError == null) {
                    return;
                }
                // Only error code 101 produces a toast; every other error is ignored silently.
                if (httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),
                            "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("clinic/cloudoc_assistants");
        httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);

    }

    /**
     * 设置今日新增患者的聊天记录
     */
    private void setTodayChattingRecords() {
        // Today's rows reuse the history item layout with the timestamp hidden. They are added
        // directly to today_chatting_records rather than through the adapter, so they do not take
        // part in paging.
        int size = chattingRecordsToday.size();
        for (int i = 0; i < size; i++) {
            // Final so each row's click listener opens its own record's URL.
            final ChattingRecordsInfo chattingTodayInfo = chattingRecordsToday
                    .get(i);
            View view = LayoutInflater.from(this).inflate(
                    R.layout.history_chatting_list_item, null);
            assistant_image_head = (CircularImage) view
                    .findViewById(R.id.assistant_image);
            patient_name = (TextView) view.findViewById(R.id.patient_name);
            TextView history_chatting_time = (TextView) view
                    .findViewById(R.id.history_chatting_time);
            history_chatting_time.setVisibility(View.GONE);
            imageLoader.displayImage(assistant_image_head,
                    chattingTodayInfo.getAvatar_url(), null,
                    R.drawable.default_user_photo);
            patient_name.setText(chattingTodayInfo.getName());
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(CloudocAssistantActivity.this,
                            SimpleWebView.class);
                    intent.putExtra("url",
                            chattingTodayInfo.getUrl());
                    intent.putExtra("need_verify", true);
                    intent.putExtra("title", "聊天记录");
                    startActivity(intent);
                }
            });
            today_chatting_records.addView(view);
        }
    }

    private void loadHistoryChatttingRecords(boolean isShowProgressbar) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // The footer and header loading states are stopped first, so they end even when
                // the response turns out to be empty.
                chatting_records_list.stopLoadMore();
                chatting_records_list.stopRefresh();

                if (httpResult == null || httpResult.getJsonObject() == null) {
                    return;
                }
                JSONObjectProxy jsonObject = httpResult.getJsonObject();
                int success = jsonObject.getIntOrNull("success");
                String message = jsonObject.getStringOrNull("message");
                if (success == 0) {
                    // The look-more row is hidden after the first successful page; from then on,
                    // further pages come only through the load-more footer.
                    click_look_more.setVisibility(View.GONE);
                    JSONObjectProxy jsonObjectProxy = jsonObject
                            .getJSONObjectOrNull("data");
                    JSONArrayPoxy messageArray = jsonObjectProxy
                            .getJSONArrayOrNull("messages");
                    if (messageArray != null) {
                        Gson gson = new Gson();
                        chattingRecordsHistory = gson.fromJson(
                                messageArray.toString(),
                                new TypeToken<List<ChattingRecordsInfo>>() {
                                }.getType());
                        // A full page of limit rows means more pages may exist, so load-more is enabled; a
                        // shorter page is treated as the last. limit must match the limit=10
                        // in the request.
                        if (chattingRecordsHistory.size() >= limit) {
                            chatting_records_list.setPullLoadEnable(true);
                        } else {
                            chatting_records_list.setPullLoadEnable(false);
                        }
                        // The size check above assumes a non-null list, so this null test covers
                        // only the branches below it.
                        if (chattingRecordsHistory != null
                                && chattingRecordsHistory.size() > 0) {
                            // The "today" heading and its empty-text are hidden only when today
                            // has no records but history does, so the history list is not shown
                            // under an empty "today" label.
                            if (chattingRecordsToday != null
                                    && chattingRecordsToday.size() > 0) {

                            } else {
                                today_text.setVisibility(View.GONE);
                                today_no_records.setVisibility(View.GONE);
                            }

                            // Page 1 replaces the adapter's rows and later pages append to them.
                            // For example, two pages of 10 give 20 rows, and going back to page 1
                            // resets to 10.
                            if (page == 1) {
                                historyChattingAdapter
                                        .setData(chattingRecordsHistory);
                            } else {
                                historyChattingAdapter
                                        .addData(chattingRecordsHistory);
                            }
                        } else {
                            // An empty first page clears the list and keeps load-more off; an
                            // empty later page leaves the existing rows as they are.
                            if (page == 1) {
                                historyChattingAdapter.setData(null);
                                chatting_records_list.setPullLoadEnable(false);
                            }
                        }
                    }
                } else {
                    // Rolling page back means the next load-more asks for the same page again. For
                    // example, if page 2 fails, page returns to 1, and the next onLoadMore
                    // requests page 2 once more.
                    if (page > 1) {
                        page--;
                    }
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int current, int count) {

            }

            @Override
            public void onError(HttpError httpError) {
                chatting_records_list.stopLoadMore();
                chatting_records_list.stopRefresh();
                // The same rollback as for a server-reported failure, done before the null check
                // so that a null error also restores the page.
                if (page > 1) {
                    page--;
                }

                if (httpError == null) {
                    return;
                }
                if (httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),
                            "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

        };
        httpTask.setShow_progressbar(isShowProgressbar);
        HttpSetting httpSetting = new HttpSetting();
        // The page number is sent in the query together with a fixed limit of 10, which the
        // full-page check in onEnd compares against.
        httpSetting.setFunctionId("clinic/cloudoc_assistants/history?page="
                + page + "&limit=10");
        httpSetting.setUrl("https://work.medapp.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // The page is advanced before the request so the query string picks it up. The request
        // runs without the progress overlay because the list footer already shows loading.
        page++;
        loadHistoryChatttingRecords(false);
    }
}
