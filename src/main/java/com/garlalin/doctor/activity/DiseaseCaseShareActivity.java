/*
 * Shows the shared disease-case posts as a paged list of GroupDynamicInfo items, fetched from the
 * server ten per page. The XListView callbacks onRefresh and onLoadMore change the shared page
 * field and then call loadDiseaseCaseShare, whose onEnd either replaces the adapter data (page 1)
 * or appends to it, and decides whether load-more stays enabled. Failed loads step page back, so
 * the next attempt asks for the same page again. Tapping a row opens DynamicDetailActivity for a
 * result, and onActivityResult then deletes, updates or toggles follow state on the matching
 * adapter row.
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
import com.garlalin.doctor.adapter.CaseShareListAdapter;
import com.garlalin.doctor.bean.GroupDynamicInfo;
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

/**
 * 疾病/病例分享
 */
public class DiseaseCaseShareActivity extends BaseActivity implements XListView.IXListViewListener{
    private View parentView;//当前界面view
    /**
     * Request code for the detail screen; onActivityResult switches on it to pick how the returned
     * extras are applied.
     */
    public static final int DISEASE_DETAIL = 13;
    /**
     * Request code whose result toggles a row's follow state; no request with it is started in
     * this class.
     */
    public static final int PERSON_DETAIL = 16;
    private LinearLayout no_disease_case_layout;//无病例提示
    private XListView listview_disease_case;//列表
    private CaseShareListAdapter adapter;
    /**
     * One-based page index sent in the request query; onLoadMore raises it before loading and a
     * failed load lowers it again.
     */
    private int page=1;//当前页数
    /**
     * Sent as the page size and reused as the full-page threshold: with 10, a page of 10 items
     * keeps load-more on, while a page of 7 turns it off.
     */
    private int limitSize=10;//单页数量
    /**
     * Holds only the most recently parsed page, not the whole list; onError reads it to decide
     * whether to hide the no-network view.
     */
    private List<GroupDynamicInfo> infos;//实体类集
    private RelativeLayout no_network_refresh;//断网刷新页面

    @Override
    protected void setCurrentContentView() {
        parentView = getLayoutInflater().inflate(
                R.layout.activity_disease_case_share, null);
        setContentView(parentView);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.disease_case_share);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });
        initView();
        // The first load shows the task's progress bar; refresh and load-more pass false because
        // the list draws its own indicator.
        loadDiseaseCaseShare(true);
    }

    private void initView() {
        no_disease_case_layout=findViewById(R.id.no_disease_case_layout);
        listview_disease_case = findViewById(R.id.listview_disease_case);
        no_network_refresh = findViewById(R.id.no_network_refresh);
        // Both pull gestures stay off until a successful response turns refresh on and, for a full
        // page, load-more.
        listview_disease_case.setPullRefreshEnable(false);
        listview_disease_case.setPullLoadEnable(false);
        listview_disease_case.setXListViewListener(this);
        adapter=new CaseShareListAdapter(getCurrentActivity(),getUser_id(),CaseShareListAdapter.TYPE_SHARE_CASE);
        listview_disease_case.setAdapter(adapter);
        listview_disease_case.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The adapter index is position - 1, while the raw position goes out as POSITION
                // and is adjusted again when the result comes back.
                GroupDynamicInfo dynamic = adapter.getPositionItem(position - 1);
                Intent detailIntent = new Intent(getCurrentActivity(), DynamicDetailActivity.class);
                detailIntent.putExtra("POSITION", position);
                detailIntent.putExtra("COMMUNITY_ARTICLE", dynamic);
                startActivityForResult(detailIntent, DISEASE_DETAIL);
            }
        });
        // Connectivity is checked only here; when offline, the no-network view stays up and a tap
        // on it reloads page 1 with the progress bar.
        if (!SystemUtil.isNetWorkConnected(getCurrentActivity())) {
            no_network_refresh.setVisibility(View.VISIBLE);
            no_network_refresh.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    page=1;
                    loadDiseaseCaseShare(true);
                }
            });
        } else {
            no_network_refresh.setVisibility(View.GONE);
        }
    }
    /** 获取病例和疾病数据*/
    private void loadDiseaseCaseShare(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {
            }
            @Override
            public void onEnd(HttpResult httpResult) {
                // Both indicators are stopped whichever gesture started the request, so neither
                // keeps spinning.
                listview_disease_case.stopLoadMore();
                listview_disease_case.stopRefresh();
                SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
                String date = sDateFormat.format(new Date());
                listview_disease_case.setRefreshTime(date);
                // A null result or body is ignored entirely: page is not rolled back and nothing
                // is shown.
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    // A success value of 0 is the only case handled as data; any other value shows
                    // the server's message.
                    int success = (int) jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        no_network_refresh.setVisibility(View.GONE);
                        JSONArrayPoxy json=jsonObjectProxy.getJSONArrayOrNull("data");
                        // A missing data array ends up in the else branch below, disabling
                        // load-more and showing the no-more-data toast.
                        String s = json != null ? json.toString() : null;
                        if (s != null && !s.isEmpty()) {
                            Gson gson = new Gson();
                            infos = gson.fromJson(s, new TypeToken<List<GroupDynamicInfo>>() {
                            }.getType());
                            if(infos!=null&&infos.size()>0){
                                no_disease_case_layout.setVisibility(View.GONE);
                                // Page 1 replaces the list, so a refresh drops older rows; later
                                // pages are appended below them.
                                if(page==1){
                                    adapter.setData(infos);
                                }else{
                                    adapter.addData(infos);
                                }
                                if (infos.size() >= limitSize) {
                                    listview_disease_case.setPullLoadEnable(true);
                                } else {
                                    listview_disease_case.setPullLoadEnable(false);
                                }
                            }else{
                                // An empty first page clears the adapter and shows the empty-case
                                // notice, while an empty later page only turns load-more off.
                                if(page==1){
                                    adapter.setData(infos);
                                    no_disease_case_layout.setVisibility(View.VISIBLE);
                                    listview_disease_case.setPullLoadEnable(false);
                                }
                                listview_disease_case.setPullLoadEnable(false);
                            }
                        } else {
                            listview_disease_case.setPullLoadEnable(false);
                            Toast.makeText(getCurrentActivity(), "暂无更多数据", Toast.LENGTH_SHORT).show();
                        }
                        // Pull-to-refresh is enabled only after a successful response, so it stays
                        // off after a failed first load.
                        listview_disease_case.setPullRefreshEnable(true);
                    } else {
                        // Rolling back keeps page matching the data shown: if page 3 fails, page
                        // returns to 2 and the next load-more asks for 3 again.
                        if (page > 1) {
                            page--;
                        }
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }
            @Override
            public void onError(HttpError httpError) {
                listview_disease_case.stopLoadMore();
                listview_disease_case.stopRefresh();
                // Transport errors roll back page the same way as server-side failures.
                if (page > 1) {
                    page--;
                }
                if (httpError != null) {
                    // Only error code 101 produces a toast; the no-network view is hidden only
                    // when earlier rows exist to show instead.
                    if (httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                        if(infos!=null && infos.size() > 0) {
                            no_network_refresh.setVisibility(View.GONE);
                        }
                    }
                }
            }
            @Override
            public void onProgress(int fileSize, int downSize) {
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // The query carries the category, page and size, e.g. page 2 gives page=2&limit=10.
        httpSetting.setFunctionId("tweets?cat_id=2&page=" + page + "&limit=" + limitSize);
        httpSetting.setUrl("https://api.clinic-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    @Override
    public void onRefresh() {
        // Resetting to 1 makes onEnd replace the list rather than append to it.
        page=1;
        loadDiseaseCaseShare(false);
    }

    @Override
    public void onLoadMore() {
        // Incremented before the request; onEnd and onError undo this when the load fails.
        page++;
        loadDiseaseCaseShare(false);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or other non-OK results leave the list unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                // POSITION comes back as it was sent, the raw list position,
                // hence the - 1.
                case DISEASE_DETAIL://文章
                    GroupDynamicInfo groupDynamicInfo = data.getParcelableExtra("DYNAMIC_ITEM");
                    int position = data.getIntExtra("POSITION", -1);
                    // A STATE of "delete" removes the row; any other state replaces it with the
                    // returned DYNAMIC_ITEM, but only if POSITION came back.
                    String state = data.getStringExtra("STATE");
                    if (state.equals("delete")) {
                        adapter.deleteItem(position - 1);
                    } else {
                        if (position != -1) {
                            adapter.updateItem(position - 1, groupDynamicInfo);
                        }
                    }
                    break;
                // Here POSITION is passed to the adapter without adjustment.
                case PERSON_DETAIL://患者
                    int position1 = data.getIntExtra("POSITION", -1);
                    // A missing FOLLOWSTATE extra counts as followed.
                    boolean isFollow = data.getBooleanExtra("FOLLOWSTATE", true);
                    if (position1 != -1) {
                        adapter.toggleFollowAdapter(position1, isFollow);
                    }
                default:
                    break;
            }
        }
    }
}
