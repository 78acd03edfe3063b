/*
 * Shows a patient's medication plans as a paged list. Pages of JSON are fetched from the server,
 * parsed with Gson into MedicationSolutionInfo items, and appended to the adapter. init reads the
 * patient id and edit flag from the intent, sets up the title buttons, then calls initView, which
 * must run before any load because loadData's callbacks use the list and layouts. onResume starts
 * the first fetch only while nothing has loaded; onLoadMore advances currentPage before loading,
 * and restoreAfterFailedLoad steps it back on failure. The edit flag decides whether the add
 * button shows and is passed to the adapter.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MedicationSolutionItemAdapter;
import com.garlalin.doctor.bean.MedicationSolutionInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.xlistview.XListView;

import java.util.List;

/** 用药方案 （历史用药记录）
 */
public class MedicationSolutionActivity extends BaseActivity implements XListView.IXListViewListener {
    private TextView no_medication_tex;// 没有用药记录
    private RelativeLayout no_medication_solution_layout;// 没有用药记录
    private LinearLayout medication_solution_layout;// 有用药记录
    private Button add_medication_solution_btn2;// 添加用药记录 按钮
    private XListView medication_solution;// 用药方案 历史用药记录 列表
    private int patient_id;// 患者id
    /**
     * Defaults to true when the intent carries no "is_edit" extra.
     */
    private boolean is_edit;// 是否可执行编辑
    /**
     * Page number starting at 1, sent in the request query string.
     */
    private int currentPage;// 当前页
    /**
     * A response shorter than this is treated as the last page.
     */
    private final int page_size = 10;
    /**
     * Holds only the most recently parsed page, not the whole list; each successful response
     * replaces it, and getDBDrugData checks it to decide whether to fetch.
     */
    private List<MedicationSolutionInfo> infos;
    private MedicationSolutionItemAdapter taskItemAdapter;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.medication_solution_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Defaults to 0 when missing, which the request path would then contain.
        patient_id=getIntent().getIntExtra("patient_id", 0);
        is_edit=getIntent().getBooleanExtra("is_edit", true);
        setTitleText(R.string.medication_situation);// 用药情况
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.medication_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {// 点击进入用药历史界面
                Intent intent = new Intent(MedicationSolutionActivity.this,MedicationHistoryActivity.class);
                intent.putExtra("patient_id",patient_id);
                startActivity(intent);
            }
        });
        // Runs after the extras are read because initView uses is_edit and patient_id.
        initView();
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to this screen, but getDBDrugData fetches only when nothing has
        // loaded yet, so existing rows are not requested again.
        getDBDrugData();
    }

    private void initView() {
        no_medication_tex=(TextView) findViewById(R.id.no_medication_tex);
        no_medication_solution_layout = (RelativeLayout) findViewById(R.id.no_medication_solution_layout);
        medication_solution_layout = (LinearLayout) findViewById(R.id.medication_solution_layout);
        add_medication_solution_btn2 = (Button) findViewById(R.id.add_medication_solution_btn2);
        if(is_edit)
            add_medication_solution_btn2.setVisibility(View.VISIBLE);
        else add_medication_solution_btn2.setVisibility(View.GONE);
        add_medication_solution_btn2.setOnClickListener(new View.OnClickListener() {// 添加用药记录
            @Override
            public void onClick(View v) {//进入用药详情界面（即用药目录界面）
                Intent intent =new Intent(MedicationSolutionActivity.this,MedicationCategoryActivity.class);
                intent.putExtra("patient_id",patient_id);
                startActivity(intent);
            }
        });

        medication_solution = (XListView) findViewById(R.id.medication_solution);
        // Only pull-up load-more is enabled; pull-down refresh stays off.
        medication_solution.setPullRefreshEnable(false);
        medication_solution.setPullLoadEnable(true);
        medication_solution.setXListViewListener(this);

        taskItemAdapter = new MedicationSolutionItemAdapter(this,patient_id,is_edit);
        medication_solution.setAdapter(taskItemAdapter);
        // Set before onResume triggers the first load, so that load asks for page 1.
        currentPage = 1;
    }




    /**
     * 尚无数据时从服务器获取用药方案
     */
    private void getDBDrugData() {
        if (infos == null || infos.isEmpty()) {
            loadData(true);
        }
    }

    private void loadData(boolean show_progressbar) {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                // A null result or missing JSON turns off load-more without rolling currentPage
                // back.
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy json = result.getJsonObject();
                    // Only a success value of 0 is parsed; any other value takes the failure path.
                    int success = json.getIntOrNull("success");
                    if (success == 0) {
                        JSONArrayPoxy array = json.getJSONArrayOrNull("data");
                        if (array != null) {
                            Gson gson = new Gson();
                            infos = gson.fromJson(array.toString(), new TypeToken<List<MedicationSolutionInfo>>() {}.getType());
                            medication_solution.stopLoadMore();

                            if (infos != null && !infos.isEmpty()) {
                                if(is_edit) medication_solution_layout.setVisibility(View.VISIBLE);
                                else {//不能编辑 全部展示不显示添加按钮
                                    medication_solution_layout.setVisibility(View.VISIBLE);
                                    add_medication_solution_btn2.setVisibility(View.GONE);
                                }
                                no_medication_solution_layout.setVisibility(View.GONE);
                                // For example, a page of 7 items (fewer than 10) turns off
                                // load-more. A full page of 10 leaves it on, and a later empty
                                // page then ends paging through the else branch.
                                if (infos.size() < page_size) {
                                medication_solution.setPullLoadEnable(false);
                                }
                            }else {
                                medication_solution.setPullLoadEnable(false);
                                // An empty first page shows the empty state, which differs by edit
                                // mode. An empty later page only turns off load-more and keeps the
                                // rows already shown.
                                if (currentPage == 1) {
                                    if(is_edit) {
                                        medication_solution_layout.setVisibility(View.VISIBLE);
                                        no_medication_solution_layout.setVisibility(View.GONE);
                                        no_medication_tex.setVisibility(View.VISIBLE);
                                    }else {
                                        medication_solution_layout.setVisibility(View.GONE);
                                        no_medication_solution_layout.setVisibility(View.VISIBLE);
                                    }
                                }
                            }
                          // Called for both empty and non-empty pages, appending this page to the
                          // rows already in the adapter.
                          taskItemAdapter.addData(infos);
                        }
                    } else {
                        restoreAfterFailedLoad();
                    }
                }else {
                    medication_solution.setPullLoadEnable(false);
                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onError(HttpError error) {
                // A toast appears only for error code 101; other errors just restore the paging
                // state.
                if (error != null && error.getErrorCode() == 101)
                    Toast.makeText(MedicationSolutionActivity.this.getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                restoreAfterFailedLoad();
            }
        };
        task.setShow_progressbar(show_progressbar);
        HttpSetting setting = new HttpSetting();
        // For example, patient 42 on page 2 gives "patients/42/prescriptions?page=2".
        setting.setFunctionId("patients/" + patient_id + "/prescriptions?page=" + currentPage );
        setting.setUrl("https://api.doctor-service.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Reloads only when the returned "ok" extra equals "ok", and even then getDBDrugData
        // fetches only if nothing has loaded.
        if (data != null && data.getStringExtra("ok") != null && data.getStringExtra("ok").equals("ok")) {
            getDBDrugData();
        }
    }

    @Override
    public void onRefresh() {
        // Resets paging to the first page before fetching without the progress bar.
        currentPage = 1;
        loadData(false);
    }

    @Override
    public void onLoadMore() {
        // Increments before loading so the request asks for the next page; a failed load undoes
        // this step.
        currentPage++;
        loadData(false);
    }

    private void restoreAfterFailedLoad() {
        medication_solution.stopLoadMore();
        // For example, if the load of page 2 fails, currentPage goes back to 1, so the next pull
        // asks for page 2 again; page 1 never drops to 0.
        if (currentPage > 1) {
            currentPage--;
        }
    }
}
