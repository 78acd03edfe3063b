/*
 * Shows one editable health-record form and sends it back to the server. init reads the function
 * id, read flag and title from the launching intent; initView then wires the list and save button
 * and calls loadData, which fetches the form items for that function id into the adapter. Picker
 * activities return values through onActivityResult, which writes them into the adapter by item
 * name. saveData checks required items, wraps every item value in one JSON object under the form's
 * profile name, and posts it to the same function id. On success the activity finishes with
 * EDIT_ACTION so the caller can reload.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.MultiChoiceActivity;
import com.garlalin.doctor.activity.tool.SelectDateActivity;
import com.garlalin.doctor.activity.tool.SelectFloatActivity;
import com.garlalin.doctor.activity.tool.SelectIntegerActivity;
import com.garlalin.doctor.activity.tool.SelectStringActivity;
import com.garlalin.doctor.adapter.ContentAdapter;
import com.garlalin.doctor.bean.ContentInfo;
import com.garlalin.doctor.bean.MultiChoiceInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.MyListView;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HealthContentActivity extends BaseActivity {

    /**
     * Action set on the result intent after a successful save, so the caller can tell a save apart
     * from a plain back press.
     */
    public static final String EDIT_ACTION = "EDIT_ACTION";
    private MyListView content_list;
    private ContentAdapter adapter;
    /**
     * Server function id used for both the load request and the save request.
     */
    private String fun;//获取方法名
    /**
     * Form name taken from the load response; saveData uses it as the single top-level key of the
     * posted JSON.
     */
    private String profile;
    /**
     * When true the save button starts hidden, but loadData decides again from the item types once
     * the form arrives.
     */
    private boolean read;//判断是读档还是编辑
    private Button save;
    private String title;//传过来的标题
    /**
     * Only a successful save sets this to true; the back button reports EDIT_ACTION only while it
     * is true.
     */
    private boolean isEdit = false;//判断是否编辑了界面

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.health_content_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        fun = getIntent().getStringExtra("fun");
        read = getIntent().getBooleanExtra("read", false);
        title = getIntent().getStringExtra("title");
        if (title != null) {
            setTitleText(title);
        } else {
            setTitleText(R.string.basic_information);
        }
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Reuses the launching intent as the result, so its extras go back with the new
                // action.
                if (isEdit) {
                    Intent intent = getIntent();
                    intent.setAction(EDIT_ACTION);
                    setResult(RESULT_OK, intent);
                }
                finish();
            }
        });

        initView();
    }

    private void initView() {
        content_list = (MyListView) findViewById(R.id.content_list);
        adapter = new ContentAdapter(getCurrentActivity());
        content_list.setAdapter(adapter);
        save = (Button) findViewById(R.id.save);
        save.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                saveData();
            }
        });
        // Sets only the starting state; loadData may change it.
        if (read) {
            save.setVisibility(View.GONE);
        } else {
            save.setVisibility(View.VISIBLE);
        }
        loadData();
    }

    private void loadData() {
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy jsonAll = result.getJsonObject();
                    // A success value of 0 marks a good response; any other value is ignored
                    // without a message.
                    int success = jsonAll.getIntOrNull("success");
                    if (success == 0) {
                        JSONObjectProxy datajson = jsonAll.getJSONObjectOrNull("data");
                        if (datajson != null) {
                            // Kept for saveData, which needs it as the outer JSON key.
                            HealthContentActivity.this.profile = datajson.getStringOrNull("name");
                            List<ContentInfo> list = ContentInfo.tolist(datajson.getJSONArrayOrNull("items"));
                            if (list != null) {
                                // Save is shown as soon as one item is not readonly and ends
                                // hidden if every item is readonly; an empty list leaves it as it
                                // was. For types [readonly, label] the first pass hides it and the
                                // second shows it and stops. This overrides the read flag.
                                for (int i = 0; i < list.size(); i++) {
                                    if (!"readonly".equals(list.get(i).getType())) {
                                        save.setVisibility(View.VISIBLE);
                                        break;
                                    } else {
                                        save.setVisibility(View.GONE);
                                    }
                                }
                                adapter.addData(list);
                            }
                        }
                    }
                }

            }

            @Override
            public void onError(HttpError error) {
                // Only error code 101 produces a toast; other errors leave the form as it is.
                if (error != null && error.getErrorCode() == 101)
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, int max) {

            }

        };
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId(fun);
        setting.setUrl("https://api.clinic.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        task.executes(setting);
    }

    private void saveData() {
        List<ContentInfo> data = adapter.getData();
        //循环判断标题是否为空，为空不能保存，哪个必填没填写给出提示
        if (data != null && data.size() > 0) {
            for (ContentInfo info : data) {
                if (info.isPresence()) {
                    // A null value blocks saving for every type before the type-specific checks
                    // run.
                    if (info.getValue() == null) {
                        Toast.makeText(getCurrentActivity(), info.getTitle() + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // label items are checked for blank text only when their validate is string;
                    // labels with any other validate pass once non-null.
                    if (info.getType().equals("label")) {
                        if (info.getValidate().equals("string")) {
                            if (((String) info.getValue()).trim().equals("")) {
                                Toast.makeText(getCurrentActivity(), info.getTitle() + "不能为空", Toast.LENGTH_SHORT).show();
                                return;
                            }
                        }
                    } else if (info.getType().equals("checkbox")) {
                        // A checkbox value is a list of strings and must hold at least one entry.
                        List<String> vlsit = (List<String>) info.getValue();
                        if (vlsit != null && vlsit.size() > 0) {

                        } else {
                            Toast.makeText(getCurrentActivity(), info.getTitle() + "不能为空", Toast.LENGTH_SHORT).show();
                            return;
                        }


                    } else if (((String) info.getValue()).trim().equals("")) {
                        Toast.makeText(getCurrentActivity(), info.getTitle() + "不能为空", Toast.LENGTH_SHORT).show();
                        return;
                    }
                }
            }
        }

        JSONObject mainjsonobject = new JSONObject();
        JSONObject subjsonobject = new JSONObject();
        try {
            // Every item, required or not, is written under its name; org.json drops a key whose
            // value is null, so unset optional items are left out.
            for (ContentInfo info : data) {
                // Checkbox lists become JSON arrays, e.g. [a, b] gives ["a","b"]; a null or empty
                // list still writes an empty array.
                if (info.getType().equals("checkbox")) {
                    List<String> list = (List<String>) info.getValue();
                    JSONArray ja = new JSONArray();
                    if (list != null && list.size() > 0)
                        for (String i : list) {
                            ja.put(i);
                        }
                    subjsonobject.put(info.getName(), ja);
                } else
                    subjsonobject.put(info.getName(), info.getValue());
            }

            // Result shape is {profile: {name1: value1, name2: [...]}}.
            mainjsonobject.put(profile, subjsonobject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy jsonAll = result.getJsonObject();
                    int success = jsonAll.getIntOrNull("success");
                    String message = jsonAll.getStringOrNull("message");
                    if (success == 0) {
                        // A successful save reports EDIT_ACTION to the caller and closes the form;
                        // a failed one shows the server message and stays open.
                        isEdit = true;
                        if (isEdit) {
                            Intent intent = getIntent();
                            intent.setAction(EDIT_ACTION);
                            setResult(RESULT_OK, intent);
                        }
                        finish();
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public void onError(HttpError error) {

                if (error != null && error.getErrorCode() == 101)
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onProgress(int progress, int max) {
            }

        };
        HttpSetting setting = new HttpSetting();
        setting.setFunctionId(fun);
        setting.setUrl("https://api.clinic.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        // The form JSON travels as the request body of this second call to the same function id.
        setting.setJsonParams(mainjsonobject.toString());
        setting.setHttp_type(3);
        task.executes(setting);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code carries a different value type. The integer and float pickers give int
        // and double (missing extras give 0). Strings and dates are strings. Multi choice is a list
        // of choices keyed by "title" rather than "name".
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SelectIntegerActivity.SelectIntegerRequestCode:
                    String name = intent.getStringExtra("name");
                    int value = intent.getIntExtra("value", 0);
                    adapter.updateValue(name, value);


                    break;
                case SelectFloatActivity.SelectFloatRequestCode:
                    String date_name = intent.getStringExtra("name");
                    double date_value = intent.getDoubleExtra("value", 0);
                    adapter.updateValue(date_name, date_value);


                    break;
                case SelectStringActivity.SelectStringRequestCode:
                    String type_name = intent.getStringExtra("name");
                    String value_name = intent.getStringExtra("value");
                    adapter.updateValue(type_name, value_name);


                    break;
                case SelectDateActivity.SelectDateRequestCode:
                    String address_name = intent.getStringExtra("name");
                    String address_value = intent.getStringExtra("value");
                    adapter.updateValue(address_name, address_value);


                    break;
                case MultiChoiceActivity.MultiChoiceRequestCode://多选
                    ArrayList<MultiChoiceInfo> valuelist = intent.getParcelableArrayListExtra("choices");
                    String valuelistname = intent.getStringExtra("title");

                    adapter.updateChoices(valuelistname, valuelist);


                    break;
                default:

                    break;
            }
        }
        // The base class still receives every result, including codes not handled here.
        super.onActivityResult(requestCode, resultCode, intent);
    }
}
