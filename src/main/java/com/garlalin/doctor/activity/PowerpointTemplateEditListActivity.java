/*
 * Shows a paged list of editable course items for the project id passed as the intent extra
 * "video_prj_id", with pull-to-refresh and load-more, and opens a different screen for each item
 * depending on its workflow state. init reads the extra, builds the list, then calls loadData,
 * which always requests page 1 and replaces the adapter contents. Pull-to-refresh repeats
 * loadData, while load-more calls loadMore, which requests currentPage and appends. Both loaders
 * share currentPage and keep load-more enabled only while a page comes back full (page_size
 * items). Screens started with TO_REFRESH trigger a fresh page-1 load when they return RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.PowerpointTemplateEditListeAdapter;
import com.garlalin.doctor.bean.ArticleInfo;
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

public class PowerpointTemplateEditListActivity extends BaseActivity implements
        XListView.IXListViewListener {

    private XListView listView;
    private PowerpointTemplateEditListeAdapter adapter;
    /**
     * Stays -1 when the intent has no "video_prj_id" extra, and is then sent in the query string
     * as -1.
     */
    private int videoPrjId;
    /**
     * Request code for preview screens whose RESULT_OK return should reload the list from page 1.
     */
    private final int TO_REFRESH = 0;
    /**
     * Next page to request. loadData asks for page 1 and sets it to 2 once that page arrives, and
     * each successful load-more advances it, so after the first load a load-more asks for page 2.
     */
    private int currentPage = 1;
    /**
     * Sent as "limit". A page with at least this many items is taken to mean more may follow, so
     * it also decides whether load-more stays enabled.
     */
    private int page_size = 10;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.powerpoint_template_edit_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText("任务详情");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackResultIntent();
            }
        });
        // Must run before loadData, because loadData builds its query from videoPrjId.
        initExtra();
        initView();
        loadData(true);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK leaves the list as it is.
        if (resultCode == this.RESULT_OK) {
            switch (requestCode) {
                case TO_REFRESH:
                    if (videoPrjId != -1) {
                        // Re-reads the id from the activity's current intent before the reload.
                        initExtra();
                    }
                    loadData(true);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void initExtra() {
        videoPrjId = getIntent().getIntExtra("video_prj_id", -1);
    }

    private void initView() {
        currentPage = 1;
        listView = (XListView) findViewById(R.id.article_list_self_edit);
        adapter = new PowerpointTemplateEditListeAdapter(getCurrentActivity());
        listView.setPullRefreshEnable(true);
        // Load-more stays off until the first page arrives full, so an empty or short list never
        // offers it.
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Subtracts one from the list position to get the adapter index, so row 1 maps to
                // item 0.
                ArticleInfo item = adapter.getItem(position - 1);
                if (item != null) {
                    // Only items of type "course" react to a tap; taps on other types do nothing.
                    if ("course".equals(item.getType())) {
                        SharedPreferences sp = getSharedPreferences("education_doamin", MODE_PRIVATE);
                        // Written with a synchronous commit before the state branches, so the
                        // value is stored even when the item is still being made and no screen
                        // opens.
                        sp.edit().putInt("to_ppt_edit_preview_activity", 3).commit();
                        // Published items open in a web view started without a result, so coming
                        // back from it does not reload the list.
                        if ("published".equals(item.getWorkflow_state())) {
                            Intent intent = new Intent(getCurrentActivity(),
                                    SimpleWebView.class);
                            intent.putExtra("article_info", item);
                            startActivity(intent);
                        } else if ("ready".equals(item.getWorkflow_state())) {
                            Intent intent = new Intent(getCurrentActivity(),
                                    PowerpointTemplateEditPreviewActivity.class);
                            intent.putExtra("article_info", item);
                            startActivityForResult(intent, TO_REFRESH);
                        } else if ("making".equals(item.getWorkflow_state()) || "re_making".equals(item.getWorkflow_state()) || "unpublish_making".equals(item.getWorkflow_state())) {
                            Toast.makeText(getCurrentActivity(), "视频制作中，请稍后再试！", Toast.LENGTH_SHORT).show();
                        } else {
                            Intent intent = new Intent(getCurrentActivity(),
                                    PowerpointTemplateEditPreviewActivity.class);
                            intent.putExtra("article_info", item);
                            startActivityForResult(intent, TO_REFRESH);
                        }
                    }
                }
            }
        });
    }

    private void loadData(boolean isShowDialog) {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult r) {
                // Both indicators are stopped because this callback ends whichever gesture started
                // the request.
                listView.stopLoadMore();
                listView.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listView.setRefreshTime(date);
                if (r != null && r.getJsonObject() != null) {
                    JSONObjectProxy op = r.getJsonObject();
                    int success = op.getIntOrNull("success");
                    String message = op.getStringOrNull("message");
                    // A "success" of 0 means the request worked; any other value shows the
                    // server's "message" and keeps the current list.
                    if (success == 0) {
                        JSONArrayPoxy new_data = op.getJSONArrayOrNull("data");
                        if (new_data != null) {
                            List<ArticleInfo> list = new Gson().fromJson(
                                    new_data.toString(),
                                    new TypeToken<List<ArticleInfo>>() {
                                    }.getType());
                            // With page_size 10, a page of 10 items keeps load-more on and a page
                            // of 7 turns it off.
                            if (list != null && list.size() >= page_size) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            if (list != null) {
                                // Page 1 was just loaded, so the next load-more asks for page 2;
                                // setData replaces whatever was listed before.
                                currentPage = 2;
                                adapter.setData(list);
                            }
                        } else {
                            // A missing "data" array, like a missing response below, turns
                            // load-more off and leaves the current list in place.
                            listView.setPullLoadEnable(false);
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    listView.setPullLoadEnable(false);
                }
            }

            @Override
            public void onError(HttpError e) {
                // Only error code 101 gives feedback, and only when items are already listed. An
                // empty list fails silently.
                if (e != null && e.getErrorCode() == 101) {
                    if (adapter.getCount() > 0) {
                        Toast.makeText(getCurrentActivity(),
                                "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onProgress(int currentRate, int rateCount) {
            }
        };
        // The progress dialog appears on the first load and on reloads after an edit, but not on
        // pull-to-refresh, which passes false.
        task.setShow_progressbar(isShowDialog);
        HttpSetting setting = new HttpSetting();
        // The page is fixed at 1. For project 42 the function id reads
        // "courses/status_list?type=editable&project_id=42&page=1&limit=10".
        setting.setFunctionId("courses/status_list?type=editable&project_id=" + videoPrjId + "&page=" + 1 + "&limit=" + page_size);
        setting.setUrl("https://api.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    @Override
    public void onRefresh() {
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        loadMore();
    }

    private void loadMore() {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(HttpResult r) {
                listView.stopLoadMore();
                listView.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listView.setRefreshTime(date);
                if (r != null && r.getJsonObject() != null) {
                    JSONObjectProxy op = r.getJsonObject();
                    int success = op.getIntOrNull("success");
                    String message = op.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy new_data = op.getJSONArrayOrNull("data");
                        if (new_data != null) {
                            List<ArticleInfo> list = new Gson().fromJson(
                                    new_data.toString(),
                                    new TypeToken<List<ArticleInfo>>() {
                                    }.getType());
                            if (list != null && list.size() >= page_size) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }

                            if (list != null) {
                                // The page only advances after a parsed page, so a failed request
                                // asks for the same page again on the next load-more.
                                currentPage++;
                                adapter.addData(list);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                        } else {
                            listView.setPullLoadEnable(false);
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                } else {
                    listView.setPullLoadEnable(false);
                }
            }

            @Override
            public void onError(HttpError e) {
                if (e != null && e.getErrorCode() == 101) {
                    if (adapter.getCount() > 0) {
                        Toast.makeText(getCurrentActivity(),
                                "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    }
                }

            }

            @Override
            public void onProgress(int currentRate, int rateCount) {
            }
        };
        // Load-more never shows the progress dialog; the list footer shows the loading instead.
        task.setShow_progressbar(false);
        HttpSetting setting = new HttpSetting();
        // Unlike loadData, this asks for currentPage. Right after the first load that is page 2.
        setting.setFunctionId("courses/status_list?type=editable&project_id=" + videoPrjId + "&page=" + currentPage + "&limit=" + page_size);
        setting.setUrl("https://api.service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Handles only the first back event of a key press and returns true, so the default back
        // handling does not run as well.
        if ((keyCode == KeyEvent.KEYCODE_BACK)
                && event.getRepeatCount() == 0) {
            setBackResultIntent();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void setBackResultIntent() {
        // Finishes without setting a result, so a caller waiting for a result gets
        // RESULT_CANCELED.
        finish();
    }

}
