/*
 * Shows one doctor's patients in a paged list that loads more rows when the user pulls, taking the
 * doctor's id and name from intent extras. init builds the views and requests page 1. onLoadMore
 * bumps current_page and requests the next page. The HttpTask callbacks then replace the adapter
 * data for page 1 or append for later pages, and allow further loading only when a full page came
 * back. Failures roll current_page back so the same page is asked for again, and tapping a row
 * opens the patient detail screen with the patient uid and doctor id.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.OnlineClinicGroupPatientAdapter;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

/**
 * @ClassName: OnlineClinicGroupPatientActivity
 * @Description: 诊所团队联系人界面
 */
public class OnlineClinicGroupPatientActivity extends BaseActivity implements
        XListView.IXListViewListener {

    private OnlineClinicGroupPatientAdapter adapter;
    private XListView listView;
    /**
     * Page number sent in the request, starting at 1; it is incremented before a load-more request
     * and decremented again on failure while above 1.
     */
    private int current_page = 1;
    /**
     * Compared with the row count returned to decide whether another page may exist; the request
     * itself sends limit=10, so the two must agree (10 rows enable load-more, 7 rows disable it).
     */
    private int page_size = 10;
    private String title;
    private int doctor_id;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.group_contact_list_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // Falls back to 0 when the extra is absent, and that 0 then goes into the request path.
        doctor_id = intent.getIntExtra("doctor_id", 0);
        title = intent.getStringExtra("doctor_name");
        setTitleText(title + "的患者");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // initView must run before loadData: it creates the adapter and list and, through
        // initErrorView, the error views that the load callbacks use.
        initView();
        current_page = 1;
        loadData(true);
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) findViewById(R.id.error_layout);
        error_img = (ImageView) findViewById(R.id.error_img);
        error_text = (TextView) findViewById(R.id.error_text);
    }

    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;

    private void disableErrorView() {
        listView.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
    }

    /**
     * Swaps the list for the no-patient text and image; called only after a successful response
     * leaves the adapter empty.
     */
    private void setEmptyView() {
        listView.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText(R.string.no_patient);
        error_img.setImageResource(R.drawable.no_patient);
    }

    private void loadData(boolean is_show_progressbar) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {


            }

            @Override
            public void onProgress(int percent, int length) {
            }

            @Override
            public void onError(HttpError error) {
                // Only error code 101 produces a toast; other errors just roll back the page
                // counter.
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍候再试",
                            Toast.LENGTH_LONG).show();
                }
                // Undoes the increment made in onLoadMore so the next load-more retries the same
                // page, e.g. a failed request for page 3 leaves current_page at 2.
                if (current_page > 1) current_page--;
            }

            @Override
            public void onEnd(HttpResult result) {
                // Both list indicators are stopped on every completed response, before any
                // parsing.
                listView.stopLoadMore();
                listView.stopRefresh();
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    int is_success = json.getIntOrNull("success");
                    String msg = json.getStringOrNull("message");

                    // A success value of 0 marks an accepted response; any other value shows the
                    // server message and rolls the page back.
                    if (is_success == 0) {
                        disableErrorView();
                        JSONArrayPoxy data = json
                                .getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            TypeToken<List<PatientInfo>> typeToken = new TypeToken<List<PatientInfo>>() {
                            };
                            List<PatientInfo> datas = gson.fromJson(
                                    data.toString(), typeToken.getType());

                            // A full page suggests more rows may follow; a short list turns
                            // load-more off.
                            if (datas != null && datas.size() >= page_size) {
                                listView.setPullLoadEnable(true);
                            } else {
                                listView.setPullLoadEnable(false);
                            }
                            if (datas != null && datas.size() > 0) {
                                // Page 1 replaces the adapter contents so a refresh does not
                                // duplicate rows; later pages append.
                                if (current_page == 1) {
                                    adapter.setData(datas);
                                } else {
                                    adapter.addData(datas);
                                }
                            }
                        } else {
                            listView.setPullLoadEnable(false);
                        }
                        // Checked after merging, so an empty later page keeps the rows already
                        // shown.
                        if (adapter.getCount() <= 0) {
                            setEmptyView();
                        }
                    } else {
                        if (current_page > 1) current_page--;
                        Toast.makeText(getCurrentActivity(), msg,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    if (current_page > 1) current_page--;
                    listView.setPullLoadEnable(false);
                }
            }
        };
        httpTask.setShow_progressbar(is_show_progressbar);
        HttpSetting setting = new HttpSetting();
        // Doctor id and page number are concatenated into the query path, with the limit fixed at
        // 10.
        setting.setFunctionId("corporation/doctors/"+doctor_id+"/patients?page="+current_page+"&limit=10");
        setting.setUrl("https://api.clinic-service.example/dapi/v3/");

        setting.setType(ConstHttpProp.TYPE_JSON);

        httpTask.execute(setting);

    }

    private void initView() {
        adapter = new OnlineClinicGroupPatientAdapter(getCurrentActivity());
        listView = (XListView) findViewById(R.id.patient_contact_list);
        listView.setPullRefreshEnable(false);
        listView.setPullLoadEnable(false);
        listView.setXListViewListener(this);
        listView.setAdapter(adapter);
        initErrorView();
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {
                Intent intent = new Intent(getCurrentActivity(),
                        OnlinePatientDetailActivity.class);
                // position is offset by the list header
                intent.putExtra("patient_id", adapter.getItem(position - 1)
                        .getUid());
                intent.putExtra("doctor_id", doctor_id);
                startActivity(intent);
            }

        });
    }

    @Override
    public void onRefresh() {
        // Restarting at page 1 makes onEnd replace the adapter contents instead of appending.
        current_page = 1;
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        current_page++;
        loadData(false);
    }
}
