/*
 * Lets a doctor choose patients for a group message and opens the mass chat with them. initView
 * loads the doctor's patients and groups from the local database, puts a synthetic all-patients
 * group first, and hands the list to MassAdapter, which holds the selection. The next button turns
 * the selection into a MassGroupInfo, stores it, and opens MassChatActivity for a result; a
 * RESULT_OK reply closes this screen as well. The QR button fetches the doctor's QR image and
 * shows it in a dialog with the stored profile. Every lookup is keyed by the stored user name.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.MassAdapter;
import com.garlalin.doctor.bean.GroupExpandInfo;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.MassGroupInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.database.MassGroupDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class MassSelectPatientActivity extends BaseActivity {
    /**
     * Request code that links startMassChatActivity's launch to the check in onActivityResult.
     */
    private final int massChatRequestCode = 111;
    private LinearLayout tags_layout;
    private ExpandableListView group_list;
    private MassAdapter adapter;
    private Button next;
    private Button qr_code;
    private LinearLayout content_layout;
    private RelativeLayout no_content_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.mass_select_patient_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.mass);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // The title and back button are set before initView fills the list.
        initView();
    }

    private void initView() {
        content_layout = (LinearLayout) findViewById(R.id.content_layout);
        no_content_layout = (RelativeLayout) findViewById(R.id.no_content_layout);
        next = (Button) findViewById(R.id.next);
        qr_code = (Button) findViewById(R.id.qr_code);
        tags_layout = (LinearLayout) findViewById(R.id.tags_layout);
        tags_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), TagsActivity.class);
                startActivity(intent);
            }
        });
        qr_code.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadQrCode();
            }
        });
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startMassChatActivity();
            }
        });
        group_list = (ExpandableListView) findViewById(R.id.group_list);
        adapter = new MassAdapter(this);
        group_list.setAdapter(adapter);
        // When no patients are stored, only the empty-state layout is shown and groups are never
        // loaded.
        ArrayList<PatientInfo> patients = PatientDBHelper.getAllPatients(getUser_name(),
                getCurrentActivity());
        if (patients != null && patients.size() > 0) {
            content_layout.setVisibility(View.VISIBLE);
            no_content_layout.setVisibility(View.GONE);
            List<GroupExpandInfo> all_group_patients = new ArrayList<GroupExpandInfo>();
            // The synthetic group uses id -1 and the full patient count as patients_num, so with
            // 12 patients it appears first as "全部" with 12.
            GroupExpandInfo all_patients = new GroupExpandInfo();
            GroupingInfo group = new GroupingInfo();
            group.setId(-1);
            group.setName("全部");
            group.setPatients_num(patients.size());
            all_patients.setGroup(group);
            all_patients.setPatients(patients);
            all_group_patients.add(all_patients);
            List<GroupingInfo> groups = GroupDBHelper.getGroups(getUser_name(),
                    GroupDBHelper.group_type_doctor,
                    getCurrentActivity(), false);

            if (groups != null && groups.size() > 0) {
                for (GroupingInfo info : groups) {
                    GroupExpandInfo group_info = new GroupExpandInfo();
                    group_info.setGroup(info);
                    // Groups whose patients_num is 0 are still added, but without a patient list.
                    if (info.getPatients_num() > 0) {
                        ArrayList<PatientInfo> group_patients = PatientDBHelper.getPatients(getUser_name(),
                                info.getPatient_ids(),
                                getCurrentActivity());
                        group_info.setPatients(group_patients);
                    }
                    all_group_patients.add(group_info);
                }
            }
            adapter.setData(all_group_patients);
        } else {
            content_layout.setVisibility(View.GONE);
            no_content_layout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sets the next button label with the count, so 3 gives "下一步(3)"; 0 or below shows the plain
     * label.
     */
    public void setPatientsNum(int count) {
        if (count > 0) {
            next.setText("下一步(" + count + ")");
        } else {
            next.setText("下一步");
        }
    }

    /**
     * The selection map from the adapter is keyed by patient id strings. With nothing selected a
     * toast asks for members and nothing is stored.
     */
    private void startMassChatActivity() {
        ConcurrentHashMap<String, PatientInfo> select_patient =
                adapter.getSelect_patient();
        if (select_patient != null && select_patient.size() > 0) {

            Collection<PatientInfo> values = select_patient.values();
            MassGroupInfo massGroupInfo = new MassGroupInfo();
            // The name uses the first patient in the map's iteration order, which a
            // ConcurrentHashMap leaves unspecified. With three selected and "A" first, the name
            // becomes "A...等3位患者"; a single patient's name is used alone.
            if (values.size() > 1) {
                for (PatientInfo p : values) {
                    massGroupInfo.setName(p.getName()
                            + "...等" + select_patient.size() + "位患者");
                    break;
                }
            } else {
                for (PatientInfo p : values) {
                    massGroupInfo.setName(p.getName());
                    break;
                }
            }
            ArrayList<Integer> patient_ids = new ArrayList<>();
            for (String keys : select_patient.keySet()) {
                // Integer.valueOf expects each key to be a decimal id and throws
                // NumberFormatException otherwise.
                patient_ids.add(Integer.valueOf(keys));
            }
            massGroupInfo.setPatient_ids(patient_ids);
            massGroupInfo.setUpdated_at(System.currentTimeMillis());
            // The insert's return value is treated as the new row id, and only a value above 0
            // counts as success. The id is set on the object before it is sent as the
            // "mass_group_info" extra.
            int mass_group_id = MassGroupDBHelper.insertMassGroup(getUser_name(), massGroupInfo,
                    getCurrentActivity());
            if (mass_group_id > 0) {
                massGroupInfo.setId(mass_group_id);
                Intent intent = new Intent(getCurrentActivity(), MassChatActivity.class);
                intent.putExtra("mass_group_info", massGroupInfo);
                startActivityForResult(intent, massChatRequestCode);
            } else {
                Toast.makeText(getCurrentActivity(), "出错！", Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(getCurrentActivity(), "请选择群发成员", Toast.LENGTH_SHORT).show();

        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A RESULT_OK reply from the mass chat closes this screen too, returning past it.
        if (resultCode == RESULT_OK && requestCode == massChatRequestCode) {
            finish();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Fills the dialog from the stored profile of the current user name and from the decoded QR
     * bitmap.
     */
    private void showQRcodeDialog(Bitmap bitmap) {
        UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                getCurrentActivity());

        AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        // show() comes before setContentView, so the custom layout replaces the content the dialog
        // installs when it is shown.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.qr_code_dialog_layout);
        TextView doctor_name = (TextView) window.findViewById(R.id.doctor_name);
        TextView doctor_title = (TextView) window.findViewById(R.id.doctor_title);
        doctor_name.setText(info.getName());
        TextView doctor_hospital = (TextView) window.findViewById(R.id.doctor_hospital);
        doctor_hospital.setText(info.getHospital());
        TextView doctor_department = (TextView) window.findViewById(R.id.doctor_postion);
        doctor_department.setText(info.getDepartment());
        doctor_title.setText(info.getTitle());
        CircularImage user_avatar = (CircularImage) window.findViewById(R.id.user_avatar);

        ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
        imageLoader.displayImage(user_avatar, info.getAvatar_url(), null, R.drawable
                .default_user_photo);
        ImageView doctor_qr_code = (ImageView) window.findViewById(R.id.doctor_qr_code);
        doctor_qr_code.setImageBitmap(bitmap);

        // Clearing these flags lets the dialog window take focus and interact with the input
        // method, and the next line asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Requires a stored profile with a non-empty qrcode_md5; otherwise a toast asks the user to
     * sign in again. The md5 value becomes part of the function id.
     */
    private void loadQrCode() {
        UserProfileInfo info = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                getCurrentActivity());
        if (info != null && !TextUtils.isEmpty(info.getQrcode_md5())) {

            HttpTask httpTask = new HttpTask(getCurrentActivity()) {
                @Override
                public void onStart() {
                }

                @Override
                public void onProgress(int progress, int one_step) {
                }

                @Override
                public void onEnd(HttpResult httpResult) {
                    // With success 0, the "qrcode" string under "data" is Base64-decoded into
                    // image bytes and turned into the bitmap shown in the dialog; any other
                    // success value shows the server's message.
                    if (httpResult != null
                            && httpResult.getJsonObject() != null) {
                        JSONObjectProxy jsonObject = httpResult.getJsonObject();
                        int success = jsonObject.getIntOrNull("success");
                        String message = jsonObject.getStringOrNull("message");
                        if (success == 0) {
                            JSONObjectProxy res = jsonObject
                                    .getJSONObjectOrNull("data");
                            String qrcode = res.getStringOrNull("qrcode");
                            byte[] qrcode_data = Base64.decode(qrcode);
                            showQRcodeDialog(ImageUtil.getPicFromBytes(qrcode_data));
                        } else {
                            Toast.makeText(getCurrentActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                }

                @Override
                public void onError(HttpError httpError) {
                    // Only error code 101 shows a toast; other failures produce no message.
                    if (httpError != null
                            && httpError.getErrorCode() == 101) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            };
            // The request runs without the HttpTask progress bar.
            httpTask.setShow_progressbar(false);
            HttpSetting http_setting = new HttpSetting();
            http_setting.setFunctionId("doctors/qrcode/" + info.getQrcode_md5());
            http_setting.setUrl("https://api.doctorapp.example/dapi/v3/");
            http_setting.setType(ConstHttpProp.TYPE_JSON);
            // cache the QR code locally for one year
            http_setting.setLocalFileCacheTime(31536000000L);
            // The response is requested in JSON form with automatic cache mode, so the cache time
            // set above applies to it.
            http_setting.setCacheMode(ConstHttpProp.CACHE_MODE_AUTO);
            httpTask.executes(http_setting);

        } else {
            Toast.makeText(getCurrentActivity(), "抱歉，用户信息错误，请退出重新登录", Toast.LENGTH_SHORT).show();
        }
    }

}
