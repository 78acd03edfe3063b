/*
 * Shows a doctor's cloud clinic: an advert banner read from the local advert table, a new-message
 * badge, and clinic details (logo, name, counts, description, member grid) fetched from the server
 * and parsed with Gson into the ClinicInfo held in the clinic field. The user field is reloaded
 * from the local user table on every resume, and its role decides whether the viewer counts as
 * "leader", which enables the edit controls and logo replacement. Logo replacement runs as a chain
 * of activity results: pick a picture, crop it to a square, save the bitmap to a temp file, then
 * upload it. Edits and uploads both replace clinic and redraw through setClinicView.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.DoctorMemberAdapter;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.ClinicInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;
import com.garlalin.doctor.view.ExpandGridView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 我的云诊所主页
 */
public class MyCloudClinicActivity extends BaseActivity implements
        OnClickListener {
    private ImageView cloud_clinic_ad;
    private TextView new_message_num;
    private RelativeLayout avatar_userinfo_layout;
    private CircularImage doctor_avatar;
    private TextView clinic_name;
    private TextView patients_num;
    private TextView doctors_num;
    private TextView visit_num;
    private TextView clinic_description;
    private ImageView clinic_name_edit;
    private TextView clinic_introduction_edit;
    private TextView clinic_member_edit;
    private ExpandGridView doctor_members;
    private DoctorMemberAdapter adapter;
    /**
     * Latest clinic snapshot. It is replaced by the initial fetch, by a returned edit or by the
     * upload response, and each of these is followed by setClinicView.
     */
    private ClinicInfo clinic;
    /**
     * Loaded in setView on each resume, so the role checks in setClinicEdit and the avatar click
     * see the stored user as of the last resume. It is null when no stored record matches the user
     * name.
     */
    private UserProfileInfo user;
    /**
     * Request codes are kept distinct so onActivityResult can route each returning screen; 12 and
     * 13 are consecutive steps of the logo flow.
     */
    private final int cloudMsgRequestCode = 1;
    private final int edit_requestCode = 11;
    private final int pic_requestCode = 12;
    private final int photo_request_cut = 13;
    //所选图片的扩展名
    private String end_name;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.my_cloud_clinic_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.my_cloud_clinic);
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setImageTitleBtnRight(R.drawable.my_message, new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), CloudMessagingActivity.class);
                // When the messaging screen returns RESULT_OK, onActivityResult finishes this
                // screen too.
                startActivityForResult(intent, cloudMsgRequestCode);
            }
        });
        initView();
    }

    @Override
    protected void onResume() {
        // Runs on every return to the screen, so the badge and user reflect changes made
        // elsewhere, for example after messages are read.
        super.onResume();
        //设置信息数量
        setView();
    }

    private void initView() {
        cloud_clinic_ad = (ImageView) findViewById(R.id.cloud_clinic_ad);
        avatar_userinfo_layout = (RelativeLayout) findViewById(R.id.avatar_userinfo_layout);
        // Makes the header layout take focus when the screen opens, so focus starts there rather
        // than on another focusable view.
        avatar_userinfo_layout.setFocusable(true);
        avatar_userinfo_layout.setFocusableInTouchMode(true);
        avatar_userinfo_layout.requestFocus();
        new_message_num = (TextView) findViewById(R.id.new_message_num);
        doctor_avatar = (CircularImage) findViewById(R.id.doctor_avatar);
        clinic_name = (TextView) findViewById(R.id.clinic_name);
        patients_num = (TextView) findViewById(R.id.patients_num);
        doctors_num = (TextView) findViewById(R.id.doctors_num);
        visit_num = (TextView) findViewById(R.id.visit_num);
        clinic_description = (TextView) findViewById(R.id.clinic_description);
        clinic_name_edit = (ImageView) findViewById(R.id.clinic_name_edit);
        clinic_introduction_edit = (TextView) findViewById(R.id.clinic_introduction_edit);
        clinic_member_edit = (TextView) findViewById(R.id.clinic_member_edit);
        doctor_members = (ExpandGridView) findViewById(R.id.doctor_members);
        adapter = new DoctorMemberAdapter(getCurrentActivity(), false);
        doctor_members.setAdapter(adapter);
        doctor_members.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(getCurrentActivity(), DoctorDetailActivity.class);
                // The grid position indexes the adapter's current list, which setClinicView fills
                // from clinic.getDoctors().
                intent.putExtra("doctor_id", adapter.getItem(position).getId());
                intent.putExtra("doctor_name", adapter.getItem(position).getName());
                MyCloudClinicActivity.this.startActivity(intent);
            }
        });
        avatar_userinfo_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only a user whose role is exactly "leader" gets the logo dialog; other roles and
                // a user not yet loaded get no response to the tap.
                if (user != null && "leader".equals(user.getRole()))
                    showDoctorAvatarDialog();
            }
        });
        //玄关广告
        AdvertInfo clinicAdInfo = new AdvertInfo();
        // The stored advert is looked up by type "clinic_ad" plus the current user id. With no
        // record or an empty image URL the banner becomes INVISIBLE, which unlike GONE keeps its
        // space in the layout.
        clinicAdInfo.setType("clinic_ad");
        clinicAdInfo.setUser_id(getUser_id());
        AdvertInfo clinicAdInfos = AdvertDBHelper.queryInfo(getCurrentActivity(), clinicAdInfo);
        if (clinicAdInfos != null && !StringUtils.isEmpty(clinicAdInfos.getImage_url())) {
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(cloud_clinic_ad, clinicAdInfos.getImage_url(), null, R.drawable.no_img);
        } else {
            cloud_clinic_ad.setVisibility(View.INVISIBLE);
        }
        // The request is asynchronous; the clinic views fill in only once onEnd parses a response.
        loadClinicInfo();
    }

    private void setView() {
        user = UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
        if (user != null) {
            //显示云诊所新消息数
            if (user.getClinic_new_msg_num() > 0) {
                new_message_num.setText(user.getClinic_new_msg_num() + "");
                new_message_num.setVisibility(View.VISIBLE);
            } else {
                new_message_num.setVisibility(View.GONE);
            }
        } else {
            new_message_num.setVisibility(View.GONE);
        }
    }

    private void loadClinicInfo() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    // success 0 means the request was accepted; any other value toasts the server
                    // message and leaves the current clinic unchanged.
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (success == 0) {
                        JSONObjectProxy new_data = jsonObject
                                .getJSONObjectOrNull("data");
                        if (new_data != null) {
                            Gson gson = new Gson();
                            // The "data" object is round-tripped through its JSON text into
                            // ClinicInfo; a successful response without data leaves the screen as
                            // it is with no message.
                            clinic = gson.fromJson(new_data.toString(),
                                    new TypeToken<ClinicInfo>() {
                                    }.getType());
                            setClinicView();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }

                }

            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 shows a toast; other errors, and a null error, pass
                // silently.
                if (httpError != null
                        && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),
                            "\u7f51\u7edc\u8fde\u63a5\u9519\u8bef\uff0c\u8bf7\u7a0d\u540e\u518d\u8bd5\uff01",
                            Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int currentProgress, int maxProgress) {

            }
        };
        httpTask.setShow_progressbar(true);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("clinic");
        httpSetting.setUrl("https://work.service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    private void setClinicView() {
        if (clinic != null) {
            //设置可编辑状态
            setClinicEdit();
            // A blank or whitespace-only logo URL falls back to the default photo, e.g. "  " trims
            // to "".
            if (clinic.getLogo_url() != null
                    && !clinic.getLogo_url().trim().equals("")) {
                ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
                imageLoader.displayImage(doctor_avatar,
                        clinic.getLogo_url(), null,
                        R.drawable.default_user_photo);
            } else {
                doctor_avatar.setImageResource(R.drawable.default_user_photo);
            }
            clinic_name.setText(clinic.getName() == null ? "" : clinic.getName());
            // Counts become text by string concatenation, so 0 displays as "0".
            patients_num.setText(clinic.getPatients_count() + "");
            doctors_num.setText(clinic.getDoctors_count() + "");
            visit_num.setText(clinic.getServices_count() + "");
            clinic_description.setText(clinic.getDescription() == null ? "" : clinic.getDescription());
            // Hands the doctors list to the grid; item clicks read their id and name from this
            // list.
            adapter.setData(clinic.getDoctors());
        }

    }

    /**
     * 判断用户是否是主任
     */
    private void setClinicEdit() {
        // A null user hides both edit controls, the same as a non-leader.
        if (user != null) {
            try {
                if ("leader".equals(user.getRole())) {
                    clinic_name_edit.setVisibility(View.VISIBLE);
                    clinic_introduction_edit.setVisibility(View.VISIBLE);
                } else {
                    clinic_name_edit.setVisibility(View.GONE);
                    clinic_introduction_edit.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            clinic_name_edit.setVisibility(View.GONE);
            clinic_introduction_edit.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // All three edit controls open the same editor with the current clinic and share
        // edit_requestCode, so a single branch handles every edit result.
        switch (v.getId()) {
            case R.id.clinic_name_edit:
                Intent intent = new Intent(getCurrentActivity(), EditCloudClinicActivity.class);
                intent.putExtra("clinic", clinic);
                startActivityForResult(intent, edit_requestCode);
                break;
            case R.id.clinic_introduction_edit:
                Intent intent1 = new Intent(getCurrentActivity(), EditCloudClinicActivity.class);
                intent1.putExtra("clinic", clinic);
                startActivityForResult(intent1, edit_requestCode);
                break;
            case R.id.clinic_member_edit:
                Intent intent2 = new Intent(getCurrentActivity(), EditCloudClinicActivity.class);
                intent2.putExtra("clinic", clinic);
                startActivityForResult(intent2, edit_requestCode);
                break;

            default:
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored; only RESULT_OK drives these branches.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == cloudMsgRequestCode) {
                finish();
            } else if (requestCode == edit_requestCode) {
                // The editor is expected to return the updated clinic as a parcelable "clinic"
                // extra, and it replaces the local copy wholesale.
                clinic = data.getParcelableExtra("clinic");
                setClinicView();
            } else if (requestCode == pic_requestCode) {
                String picPath = data.getStringExtra("photo_path");
                if (picPath != null) {
                    // Keeps the extension including the dot for the temp file, e.g. "/x/y/pic.png"
                    // gives ".png". A path with no dot, or with only a leading dot, leaves
                    // end_name as it was.
                    int i = picPath.lastIndexOf(".");
                    if (i > 0 && i < picPath.length()) {
                        end_name = picPath.substring(i);
                    }
                    crop(Uri.fromFile(new File(picPath)));
                }
            } else if (requestCode == photo_request_cut) {
                // The cropper returns the bitmap inline under "data" because crop asks for
                // return-data. It is written to the temp path plus "/temp" plus end_name, so a
                // picked ".png" becomes ".../temp.png", and the path returned by saveBitmap is
                // what gets uploaded.
                Bitmap bitmap = data.getParcelableExtra("data");
                String file_path = FileService.getTempPath() + "/temp" + end_name;
                file_path = FileService.saveBitmap(bitmap, file_path);
                sendFile(file_path);
            }
        }
        // Calls super after handling, so the base handling still runs for every request code,
        // including after finish().
        super.onActivityResult(requestCode, resultCode, data);
    }

    private void crop(Uri uri) {
        // 裁剪图片意图
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        // An aspect of 1:1 with an output of 250 by 250 yields a square logo.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 250);
        intent.putExtra("outputY", 250);

        intent.putExtra("outputFormat", "JPEG");// 图片格式
        intent.putExtra("noFaceDetection", true);// 取消人脸识别
        // return-data true sends the cropped bitmap back inside the result intent, which the
        // photo_request_cut branch reads.
        intent.putExtra("return-data", true);
        // 开启一个带有返回值的Activity，请求码为photo_request_cut
        startActivityForResult(intent, photo_request_cut);
    }

    private void showDoctorAvatarDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        // show is called before the window content is set, because the AlertDialog installs its
        // own content on show and would replace a layout set earlier.
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面,avatar_dialog_layout.xml文件中定义view内容
        window.setContentView(R.layout.avatar_dialog_layout);
        ImageView avatar = (ImageView) window
                .findViewById(R.id.avatar);
        Button replace = (Button) window.findViewById(R.id.replace);
        Button cancel = (Button) window.findViewById(R.id.cancel);
        // With a non-blank logo URL the button reads "replace" and shows the current logo;
        // otherwise it reads "upload" over the default photo.
        if (clinic != null && clinic.getLogo_url() != null
                && !clinic.getLogo_url().trim().equals("")) {
            replace.setText(R.string.replace);
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(avatar,
                    clinic.getLogo_url(), null,
                    R.drawable.default_user_photo);
        } else {
            replace.setText(R.string.upload);
            avatar.setImageResource(R.drawable.default_user_photo);
        }
        replace.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                // Starts the logo chain; this result comes back under pic_requestCode with a
                // "photo_path" extra.
                startActivityForResult(intent, pic_requestCode);
                dlg.dismiss();
            }
        });
        cancel.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 让对话框可获得焦点并显示软键盘
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM
                | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Clearing the two flags lets the dialog window take focus and accept input-method
        // interaction, and the soft keyboard is then requested visible.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void sendFile(String picPath) {
        HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
        List<File> file_list = new ArrayList<File>();
        file_list.add(new File(picPath));
        // The single file is sent under the form key "image"; the map allows several files per
        // key, though only one is added.
        fileMap.put("image", file_list);
        HttpMultiUploadFileTask httpTask = new HttpMultiUploadFileTask(this, null, fileMap, true) {

            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(JSONObjectProxy result) {
                if (result != null) {
                    int success = result
                            .getIntOrNull("success");
                    String message = result
                            .getStringOrNull("message");
                    // A success with a "data" object replaces clinic and redraws, so the new logo
                    // URL shows. A success without data, or a non-zero code, toasts the server
                    // message instead.
                    if (success == 0) {
                        JSONObjectProxy data = result.getJSONObjectOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            clinic = gson.fromJson(data.toString(),
                                    new TypeToken<ClinicInfo>() {
                                    }.getType());
                            setClinicView();
                        } else {
                            Toast.makeText(MyCloudClinicActivity.this, message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(MyCloudClinicActivity.this, message, Toast.LENGTH_SHORT).show();
                    }

                }

            }

            @Override
            public void onProgress(int currentProgress, int maxProgress) {

            }

            @Override
            public boolean isStop() {
                // Always answers false.
                return false;
            }

            @Override
            public void stop() {

            }

            @Override
            public void onError() {

            }
        };
        // Starts the logo upload; the parsed response body reaches onEnd.
        httpTask.executes("https://work.service.example/dapi/v3/clinic/logo");
    }
}
