/*
 * Shows one clinic group's header (logo, name, doctor and patient counts) above a paged list of
 * its expert doctors. The group arrives as the "clinic_info" parcelable extra and is read first.
 * initView then fills the header and requests the first page only when the group is present. Each
 * good, non-empty response is converted from ExpertInfo into ExpertMultiContentInfo rows and
 * advances currentPage. The rows are appended when onLoadMore has set loadMore and replace the
 * adapter data otherwise. Load-more stays enabled only while full pages of 16 arrive, and
 * pull-to-refresh is off.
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
import com.garlalin.doctor.adapter.ClinicExpertPreviewAdapter;
import com.garlalin.doctor.bean.ClinicGroupInfo;
import com.garlalin.doctor.bean.ExpertInfo;
import com.garlalin.doctor.bean.ExpertMultiContentInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.MyXListView;

import java.util.List;

/**
 * 名医团队主页
 */
public class ClinicExpertPreviewActivity extends BaseActivity implements
        MyXListView.IXListViewListener {
    /**
     * Page size sent as the limit; a response of exactly this many experts keeps load-more
     * enabled.
     */
    private final int pageSize = 16;
    /**
     * The next page to request. It advances only after a good, non-empty page, so any failure
     * requests the same page again.
     */
    private int currentPage = 1;
    /**
     * 名医团队信息
     */
    private ClinicGroupInfo groupInfo;
    private CircularImage expert_avatar;
    private TextView clinic_name , doctors_num , patients_num;
    private MyXListView mListView;
    private ClinicExpertPreviewAdapter adapter;
    /**
     * Set by onLoadMore and cleared once a page has been appended; it tells onEnd to append rows
     * instead of replacing them.
     */
    private boolean loadMore = false;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.clinic_expert_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // groupInfo must be read before the title, the header views and the doctor list use it. If
        // it is null, all three are skipped.
        initExtraData();
        if (null != groupInfo) {
            setTitleText(groupInfo.getName());
        }
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });

        initView();

    }

    private void initExtraData() {
        // Stays null when the intent carries no "clinic_info" extra.
        groupInfo = getIntent().getParcelableExtra("clinic_info");
    }

    private void initView() {
        expert_avatar = (CircularImage) findViewById(R.id.expert_avatar);
        clinic_name = (TextView) findViewById(R.id.clinic_name);
        doctors_num = (TextView) findViewById(R.id.doctors_num);
        patients_num = (TextView) findViewById(R.id.patients_num);
        mListView = (MyXListView) findViewById(R.id.listview);
        adapter = new ClinicExpertPreviewAdapter(this);
        mListView.setAdapter(adapter);
        mListView.setPullRefreshEnable(false);
        mListView.setPullLoadEnable(false);
        mListView.setXListViewListener(this);
        if(null != groupInfo){
            ImageLoader loader = new ImageLoader(getCurrentActivity());
            // R.drawable.default_user_photo is passed along with the logo URL as the fallback
            // image for the avatar.
            loader.displayImage(expert_avatar, groupInfo.getLogo_url(), null
                    , R.drawable.default_user_photo);
            clinic_name.setText(groupInfo.getName());
            // Both counts are shown with the counter word 位 appended, e.g. 12 becomes "12位".
            doctors_num.setText(groupInfo.getDoctors_count() + "位");
            patients_num.setText(groupInfo.getPatients_count() + "位");
            // The request URL needs groupInfo.getId(), so the list is requested only inside this
            // null check.
            loatClinicDoctorList(true);
        }

    }

    private void loatClinicDoctorList(final boolean isShow) {
        HttpTask task = new HttpTask(this) {

            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(int progress, int count) {

            }

            @Override
            public void onError(HttpError error) {
                // The spinners are stopped only when an error object is present.
                if (error != null) {
                    onStopLoad();
                    // 101: network error
                    if (error.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }

            @Override
            public void onEnd(HttpResult result) {
                onStopLoad();
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy object = result.getJsonObject();
                    int success = object.getIntOrNull("success");
                    String message = object.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy jarray = object
                                .getJSONArrayOrNull("data");
                        // An empty or missing array disables load-more and leaves both the adapter
                        // and currentPage unchanged.
                        if (null != jarray && jarray.length() > 0) {
                            Gson gson = new Gson();
                            TypeToken<List<ExpertInfo>> typeToken = new TypeToken<List<ExpertInfo>>() {
                            };
                            List<ExpertInfo> expertList = gson.fromJson(jarray.toString(), typeToken.getType());
                            // 16 experts enable load-more; a batch of 9 means the group has no
                            // further pages.
                            if (null != expertList && expertList.size() >= pageSize) {
                                onStartLoadMore();
                            }else {
                                onStopLoadMore();
                            }
                            List<ExpertMultiContentInfo> ldoctor = ExpertMultiContentInfo
                                    .tolist(expertList);
                            // After page 1 is consumed, the counter reads 2, so the next load-more
                            // requests page 2.
                            currentPage++;
                            if (loadMore) {
                                adapter.addData(ldoctor);
                                loadMore = false;
                            }else {
                                adapter.setData(ldoctor);
                            }
                        }else {
                            onStopLoadMore();
                        }
                    }else {
                        // A server-side failure only shows the message; currentPage and load-more
                        // are unchanged.
                        Toast.makeText(getApplicationContext(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }else {
                    onStopLoadMore();
                }
            }
        };
        task.setShow_progressbar(isShow);
        HttpSetting setting = new HttpSetting();
        // The group id and the page number are both embedded, e.g. group 5 on page 2 gives
        // corporation/clinics/5/doctors?page=2&limit=16.
        setting.setFunctionId("corporation/clinics/" + groupInfo.getId() + "/doctors?page="+
                currentPage +"&limit=" + pageSize);
        setting.setUrl("https://work.clinic-api.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);


    }

    /**
     * Ends whichever spinner is running, refresh or load-more.
     */
    private void onStopLoad() {
        mListView.stopLoadMore();
        mListView.stopRefresh();
    }

    private void onStopLoadMore() {
        mListView.setPullLoadEnable(false);
    }
    private void onStartLoadMore() {
        mListView.setPullLoadEnable(true);
    }

    /**
     * Nothing happens here; pull-to-refresh is disabled in initView.
     */
    @Override
    public void onRefresh() {

    }

    @Override
    public void onLoadMore() {
        // The flag is set before the request so that onEnd appends the page instead of replacing
        // the list.
        loadMore = true;
        loatClinicDoctorList(false);
    }


}
