/*
 * Adds or edits one medication plan for a patient. init reads the intent extras into fields
 * (patient id, "add"/"edit" mode, drug source, drug data), then initView attaches a ContentAdapter
 * and loadForm asks the server for the form's items, which fill the adapter. Picker activities
 * send field values back through onActivityResult, which writes them into the adapter by field
 * name. saveData checks the required items, builds a nested "prescription" JSON from the adapter
 * and sends it, while deleteData removes a plan being edited. If the server reports the drug
 * already exists, showDialog offers to reopen this screen in edit mode for that id.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectFloatActivity;
import com.garlalin.doctor.activity.tool.SelectIntegerActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.adapter.ContentAdapter;
import com.garlalin.doctor.bean.ContentInfo;
import com.garlalin.doctor.bean.DrugInfo;
import com.garlalin.doctor.bean.MedicationSolutionInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.MyListView;

import java.util.Calendar;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only the "add" and "edit" values of the type extra have branches; any other value leaves the
 * title unset, makes the back button do nothing and sends requests with no function id set.
 */
public class MedicationSolutionEditActivity extends BaseActivity {

    private MyListView content_list;
    private Button delete;

    /**
     * Holds the form items loaded by loadForm; picker results update it, and saveData reads from
     * it both to check the values and to build the request body.
     */
    private ContentAdapter adapter;
    /**
     * Read from the intent with 0 as the default, built into every request path, and passed on to
     * whichever screen comes next.
     */
    private int patient_id;
    /**
     * "add" or "edit"; chooses the title, what the back button does, the request paths and the
     * http type codes used by loadForm and saveData.
     */
    private String type;
    /**
     * Set only in add mode when form is "automatic"; supplies drug_name and form_type.
     */
    private DrugInfo drugInfo;
    /**
     * Sent as "form" by loadForm and in the save body, but only set in add mode, so in edit mode
     * it stays null and JSONObject.put with a null value leaves that key out.
     */
    private String form_type;
    private String drug_name;
    /**
     * Source of the drug details in add mode: "automatic" means a DrugInfo parcel under "data";
     * anything else means plain "drug_name" and "form_type" string extras.
     */
    private String form;
    /**
     * In edit mode the parcel passed in, whose id addresses the plan; in add mode a fresh object
     * that gets an id only when the server reports the drug already exists.
     */
    private MedicationSolutionInfo medicationSolutionInfo;
    public final static int edit_requestCode = 12;

    /**
     * Number of days the add branch of initData moves a calendar forward from now.
     */
    private final static int DEFAULT_ADD_DAYS = 14;
    protected final static int DEFAULT_ADD_YEAR = 10;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.medication_solution_edit_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        // Must run first: the title, the back button, initView and loadForm all read type,
        // patient_id and the drug fields that it sets.
        this.initData();
        if ("add".equals(this.type)) {
            this.setTitleText("添加用药方案");
        } else if ("edit".equals(this.type)) {
            this.setTitleText("修改用药方案");
        }
        // In add mode, returns to MedicationCategoryActivity with FLAG_ACTIVITY_CLEAR_TOP, which
        // removes activities above an existing instance in the task, and passes the patient id
        // again; in edit mode it simply finishes.
        this.setTitleLeftBtn(R.string.back, new OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("add".equals(type)) {
                    Intent intent = new Intent(getCurrentActivity(),
                            MedicationCategoryActivity.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("patient_id", patient_id);
                    startActivity(intent);
                } else if ("edit".equals(type)) {
                    finish();
                }
            }
        });
        // The right title button only triggers saveData; validation and the request both happen
        // there.
        this.setTitleBtnRight(R.string.ok, new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        this.initView();
    }

    private void initData() {
        this.patient_id = getIntent().getIntExtra("patient_id", 0);
        this.type = getIntent().getStringExtra("type");
        this.form = getIntent().getStringExtra("form");
        // Created up front so add mode has an object that loadForm and saveData can set a server
        // id on; edit mode replaces it with the parcel below.
        medicationSolutionInfo = new MedicationSolutionInfo();
        if ("edit".equals(this.type)) {
            // Edit mode takes the drug name from the existing plan; form_type is not set on this
            // path.
            medicationSolutionInfo = getIntent().getParcelableExtra("data");
            drug_name = medicationSolutionInfo.getName();
        } else {
            if ("automatic".equals(this.form)) {
                drugInfo = getIntent().getParcelableExtra("data");
                this.drug_name = drugInfo.getName();
                this.form_type = drugInfo.getForm();
            } else {
                this.drug_name = getIntent().getStringExtra("drug_name");
                this.form_type = getIntent().getStringExtra("form_type");
                // Falls back to the base prescription form when the caller gave no form type.
                if (form_type == null)
                    this.form_type = "prescription_base_form";
            }
            Calendar cal = Calendar.getInstance();
            cal.add(Calendar.DATE, DEFAULT_ADD_DAYS);
        }

    }

    private void initView() {
        this.content_list = (MyListView) this.findViewById(R.id.content_list);
        this.delete = (Button) findViewById(R.id.delete);
        // Delete is offered only when editing an existing plan; in add mode there is nothing on
        // the server to remove yet.
        if ("edit".equals(this.type) && medicationSolutionInfo != null) {
            delete.setVisibility(View.VISIBLE);
        } else {
            delete.setVisibility(View.GONE);
        }
        this.delete.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                showDeleteDialog();
            }
        });
        // The adapter is attached before loadForm runs, so items added when the response arrives
        // are shown in the list.
        adapter = new ContentAdapter(this.getCurrentActivity());
        this.content_list.setAdapter(adapter);
        this.loadForm();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The value type read here must match the request code: int for integers, double for
        // floats, String for strings and dates. Cancelled results and other codes are ignored. A
        // missing int or double reads as 0.
        if (resultCode == RESULT_OK) {
            if (requestCode == SelectIntegerActivity.SelectIntegerRequestCode) {
                String name = data.getStringExtra("name");
                int value = data.getIntExtra("value", 0);
                // The picker returns the field name along with the value, and the adapter is
                // updated under that name; the same pattern holds for the three branches below.
                adapter.updateValue(name, value);
            }else if(requestCode == SelectFloatActivity.SelectFloatRequestCode){
                String name = data.getStringExtra("name");
                double value = data.getDoubleExtra("value", 0);
                adapter.updateValue(name, value);
            }else if (requestCode == SelectStringActivity.SelectStringRequestCode) {
                String name = data.getStringExtra("name");
                String value = data.getStringExtra("value");
                adapter.updateValue(name, value);
            } else if (requestCode == SelectDateActivity.SelectDateRequestCode) {
                String name = data.getStringExtra("name");
                String value = data.getStringExtra("value");
                adapter.updateValue(name, value);
            }
        }
    }

    /**
     * In add mode, sends the drug's form and name with http type 2 to the new-prescription path
     * and receives either an "exists" flag with an id or the list of items to fill in. In edit
     * mode, fetches the existing plan by id with http type 1 and fills the adapter the same way.
     */
    private void loadForm() {
        HttpTask httpTask = new HttpTask(this.getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    // Any success value other than 0 is ignored here without a message.
                    int success = jsonObjectProxy.getIntOrNull("success");
                    if (success == 0) {
                        JSONObjectProxy data = jsonObjectProxy
                                .getJSONObjectOrNull("data");
                        if (data != null) {
                            Integer id = data.getIntOrNull("id");
                            Boolean exists = data.getBooleanOrNull("exists");
                            // The drug is already in the patient's plan: its server id is stored
                            // so that showDialog's edit intent can reopen this screen for that
                            // plan.
                            if (exists != null && exists) {// 药品已存在，修改
                                medicationSolutionInfo.setId(id);
                                MedicationSolutionEditActivity.this.showDialog();
                            } else {// 药品不存在
                                // The "items" array is turned into ContentInfo rows and appended
                                // to the adapter.
                                List<ContentInfo> list = ContentInfo.tolist(data
                                        .getJSONArrayOrNull("items"));
                                adapter.addData(list);
                            }
                        }
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    // Only error code 101 shows the network-error toast; all other errors pass
                    // without feedback.
                    if (httpError.getErrorCode() == 101)
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int maxProgress) {

            }

        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        if ("add".equals(this.type)) {
            JSONObject jsonObject = new JSONObject();
            // If a put fails, the stack trace is printed and the request still goes out with
            // whatever was added before the failure.
            try {
                jsonObject.put("form", this.form_type);
                jsonObject.put("name", this.drug_name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            httpSetting.setFunctionId("patients/"+this.patient_id+"/prescriptions/new");
            httpSetting.setHttp_type(2);
            httpSetting.setJsonParams(jsonObject.toString());
        } else if ("edit".equals(this.type)) {
            httpSetting.setFunctionId("/patients/"+this.patient_id+"/prescriptions/"+
                    medicationSolutionInfo.getId());
            httpSetting.setHttp_type(1);
        }
        httpTask.executes(httpSetting);

    }

    /**
     * Runs in two phases: it first checks every item whose presence flag is set and stops at the
     * first empty one with a "cannot be empty" toast, then it builds the body and sends it.
     * "label" items count as empty only when their validate is "string" and the trimmed text is
     * blank. "number" items count as empty when the value is 0, so a required count of 0 blocks
     * saving. All other types are read as strings and checked for blank text, and a null value
     * fails for any type.
     */
    private void saveData() {
        // check data format
        List<ContentInfo> contentInfos = adapter.getData();
        if (contentInfos != null && contentInfos.size() > 0) {
            for (ContentInfo contentInfo : contentInfos) {
                if (contentInfo.isPresence()) {
                    if (contentInfo.getValue() == null) {
                        Toast.makeText(getCurrentActivity(),
                                contentInfo.getTitle() + "不能为空", Toast.LENGTH_SHORT)
                                .show();
                        return;
                    } else {
                        if (contentInfo.getType().equals("label")) {
                            if (contentInfo.getValidate().equals("string")
                                    && ((String) contentInfo.getValue()).trim()
                                    .equals("")) {
                                Toast.makeText(getCurrentActivity(),
                                        contentInfo.getTitle() + "不能为空",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        } else if (contentInfo.getType().equals("number")) {
                            if ((Integer) contentInfo.getValue() == 0) {
                                Toast.makeText(getCurrentActivity(),
                                        contentInfo.getTitle() + "不能为空",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }

                        } else {
                            if (((String) contentInfo.getValue()).trim()
                                    .equals("")) {
                                Toast.makeText(getCurrentActivity(),
                                        contentInfo.getTitle() + "不能为空",
                                        Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    }
                }
            }
        }
        // The body has the shape {"prescription": {field: value, ..., "form": form_type, "name":
        // drug_name}}.
        JSONObject mainjsonobject = new JSONObject();

        JSONObject subjsonobject = new JSONObject();

        try {
            for (ContentInfo contentInfo : contentInfos) {
                // Items with columns become an array of one-key objects, one per column; for
                // example, columns dose=1 and unit="mg" give [{"dose":1},{"unit":"mg"}].
                List<ContentInfo> contentInfos_columns = contentInfo
                        .getColumns();
                if (contentInfos_columns != null
                        && contentInfos_columns.size() > 0) {
                    JSONArray jsonarray = new JSONArray();
                    for (ContentInfo contentInfo_column : contentInfos_columns) {
                        JSONObject thirdjsonobject = new JSONObject();
                        thirdjsonobject.put(contentInfo_column.getName(),
                                contentInfo_column.getValue());
                        jsonarray.put(thirdjsonobject);
                    }
                    subjsonobject.put(contentInfo.getName(), jsonarray);
                } else {
                    subjsonobject.put(contentInfo.getName(),
                            contentInfo.getValue());
                }
            }
            // Added after the items, so these overwrite any item that is itself named "form" or
            // "name".
            subjsonobject.put("form", this.form_type);
            subjsonobject.put("name", this.drug_name);
            mainjsonobject.put("prescription", subjsonobject);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // On success 0, an "exists" flag leads to the same existing-drug dialog as loadForm;
        // otherwise the save is done and the app returns to MedicationSolutionActivity, clearing
        // the activities above it. A success of 0 without "data" does nothing. A nonzero success
        // shows the server's message.
        HttpTask httpTask = new HttpTask(this.getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {
                        JSONObjectProxy data = jsonObjectProxy
                                .getJSONObjectOrNull("data");
                        if (data != null) {
                            Integer id = data.getIntOrNull("id");
                            Boolean exists = data.getBooleanOrNull("exists");
                            if (exists != null && exists) {// 药品已存在，修改
                                medicationSolutionInfo.setId(id);
                                MedicationSolutionEditActivity.this.showDialog();
                            } else {// 保存成功
                                Intent intent = new Intent(
                                        getCurrentActivity(),
                                        MedicationSolutionActivity.class);
                                intent.putExtra("patient_id", patient_id);
                                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                startActivity(intent);
                            }
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101)
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int maxProgress) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(mainjsonobject.toString());
        // Add creates a plan at the collection path with http type 2; edit updates the plan at its
        // id with http type 3.
        if ("add".equals(this.type)) {
            httpSetting.setFunctionId("/patients/"+this.patient_id+"/prescriptions");
            httpSetting.setHttp_type(2);
        } else if ("edit".equals(this.type)) {
            httpSetting.setFunctionId("/patients/"+this.patient_id+"/prescriptions/"+
                    medicationSolutionInfo.getId());
            httpSetting.setHttp_type(3);
        }
        httpTask.executes(httpSetting);
    }

    /**
     * 显示删除提示对话框
     *
     */
    private void showDeleteDialog() {
        // The dialog is shown first and its window content then replaced with the custom layout,
        // so the title, text and buttons are looked up from that window rather than set through
        // the builder.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("删除确认");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("是否删除当前用药方案？");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Dismissing right away does not wait for the request; navigating back to the plan
                // list happens only when deleteData's response reports success.
                deleteData();
                dlg.dismiss();
            }
        });
        // 关闭alert对话框
        cancle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 软键盘设置,主要在有输入框时会用到
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Shown when the server reports that the drug already exists for this patient.
     */
    private void showDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,dialog_layout.xml文件中定义view内容
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("新增药品");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("当前用药中已存在该药品\n点击\"确认\"进行修改");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                dlg.dismiss();
                // Reopens this activity in edit mode with medicationSolutionInfo as "data"; after
                // an add it carries the id taken from the response, and the new instance's
                // loadForm fetches the plan by that id.
                Intent intent = new Intent(getCurrentActivity(),
                        MedicationSolutionEditActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("data", medicationSolutionInfo);
                bundle.putString("type", "edit");
                bundle.putInt("patient_id", patient_id);
                intent.putExtras(bundle);
                intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(intent);

            }
        });
        // 关闭当前页面和alert对话框
        cancle.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // Cancel leaves this screen as well as the dialog, so no add continues for a
                // duplicate drug.
                finish();
                dlg.dismiss();
            }
        });
        // 软键盘设置,主要在有输入框时会用到
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Removes the plan at its id with http type 4. On success 0 it returns to
     * MedicationSolutionActivity with FLAG_ACTIVITY_CLEAR_TOP; otherwise it shows the server's
     * message. Only error code 101 gives network feedback.
     */
    private void deleteData() {
        HttpTask httpTask = new HttpTask(this.getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObjectProxy = httpResult.getJsonObject();
                    int success = jsonObjectProxy.getIntOrNull("success");
                    String message = jsonObjectProxy.getStringOrNull("message");
                    if (success == 0) {// 删除成功
                        Intent intent = new Intent(getCurrentActivity(),
                                MedicationSolutionActivity.class);
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("patient_id", patient_id);
                        startActivity(intent);
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null) {
                    if (httpError.getErrorCode() == 101)
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int maxProgress) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        // Reached only from the delete button, which initView shows only in edit mode, so the id
        // here comes from the edited plan's parcel.
        httpSetting.setFunctionId("/patients/"+this.patient_id+"/prescriptions/"+medicationSolutionInfo.getId());
        httpSetting.setHttp_type(4);
        httpTask.executes(httpSetting);
    }
}
