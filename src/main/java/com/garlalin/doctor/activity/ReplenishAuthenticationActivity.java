/*
 * Lets a doctor add or replace an avatar and a practice-licence or work-badge photo, then upload
 * them as a multipart request. initView reads the stored user profile and enables picking and
 * saving only when its auth info allows updates. It also fills avatar_picPath and auth_picPath
 * from an inline base64 image, a local path, or a cached avatar bitmap written to disk.
 * onActivityResult handles picker results: the work-card photo is compressed into the temp folder,
 * while the avatar goes through a square crop first. save requires an existing work-card file and
 * either an existing avatar file or an avatar already on the profile. On success it stores the
 * returned auth info and shows a dialog that closes the screen.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AuthInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.config.ConstSysConfig;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.FileService;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.Md5Encrypt;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ReplenishAuthenticationActivity extends BaseActivity {
    private Button btn_save;

    /**
     * Local path of the work-card image that save uploads. It is set from the stored auth info, a
     * picker result or the restored bundle.
     */
    private String auth_picPath;
    /**
     * Local path of the avatar file to upload. When it is null or empty, save goes ahead only if
     * the profile already has an avatar, and then sends no avatar part.
     */
    private String avatar_picPath;
    /**
     * File name taken from the last picked path, with its leading slash kept; for example,
     * "/sdcard/a.jpg" gives "/a.jpg". The crop result is saved under this name, so it must be set
     * by the avatar pick before the crop result arrives.
     */
    private String end_name;
    /**
     * These three request codes tell the results apart in onActivityResult; the crop code is only
     * passed to crop, which starts the crop step.
     */
    private final int work_card_requestCode = 13;
    private final int avatar_requestCode = 14;
    private final int avatar_requestCode_cut = 15;
    /**
     * Bundle keys shared by onSaveInstanceState and onRestoreInstanceState.
     */
    private final String KEY_AVATAR_PATH = "avatar_pic_path";
    private final String KEY_AUTH_PATH = "auth_pic_path";
    private CircularImage user_avatar;
    private ImageView certificate_work_card;
    private ImageLoader imageLoader;
    /**
     * Profile loaded from the local database in initView; the click listeners and save dereference
     * it, so it must be loaded before any tap.
     */
    private UserProfileInfo my;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.replenish_authentication_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.reflenish_authentication);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();

    }

    private void initView() {
        user_avatar = (CircularImage) findViewById(R.id.user_avatar);
        user_avatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Picking only starts when auth info exists and allows updates; otherwise a tap
                // does nothing.
                if (my.getAuth_info() != null && my.getAuth_info().isCan_update()) {
                    Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                    startActivityForResult(intent, avatar_requestCode);
                }
            }
        });
        certificate_work_card = (ImageView) findViewById(R.id.certificate_work_card);
        certificate_work_card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (my.getAuth_info() != null && my.getAuth_info().isCan_update()) {
                    Intent intent = new Intent(getCurrentActivity(), SelectPicActivity.class);
                    startActivityForResult(intent, work_card_requestCode);
                }
            }
        });

        btn_save = (Button) findViewById(R.id.save);

        imageLoader = new ImageLoader(getCurrentActivity());

        my = UserDBHelper.getUser(getUser_name(), getCurrentActivity());

        AuthInfo info = my.getAuth_info();
        if (info != null) {
            // The save button follows can_update, and stays disabled when there is no auth info
            // (else branch below), which is what keeps save from reaching my.getAuth_info() while
            // it is null.
            btn_save.setEnabled(info.isCan_update());
            if (!StringUtils.isEmpty(info.getAuth_image())) {
                // the auth image may come inline as a base64 data URI
                if (info.getAuth_image().contains("data:image/png;base64,")) {
                    // Strips the prefix, decodes the rest and writes the bitmap to the fixed
                    // DOCTOR_AUTH_PICPATH, so both branches end with a local file path.
                    String auth_image_string = info.getAuth_image().substring(
                            "data:image/png;base64,".length());
                    byte[] auth_image_data = Base64.decode(auth_image_string);
                    auth_picPath = ConstSysConfig.DOCTOR_AUTH_PICPATH;
                    FileService.saveBitmap(ImageUtil.getPicFromBytes(auth_image_data), auth_picPath);
                } else if (info.getAuth_image().contains(ConstSysConfig.DOCTOR_AUTH_PICPATH)) {
                    auth_picPath = info.getAuth_image();
                }
            }

            if (!StringUtils.isEmpty(auth_picPath)) {
                imageLoader.displayAuthLocalImage(certificate_work_card, auth_picPath,
                        R.drawable.add_photo_one);
            }

            // The avatar is shown from the stored value whether or not updates are allowed.
            imageLoader.displayImage(user_avatar, info.getAvatar(), null,
                    R.drawable.default_user_photo);
            // When updates are allowed, this looks for a local file for the current avatar so save
            // can upload it again. The file name is the MD5 of the avatar value plus ".img" inside
            // DOCTOR_AVATAR_PICDIR.
            if (info.isCan_update()) {
                if (!StringUtils.isEmpty(info.getAvatar())) {
                    File avatarDir = new File(ConstSysConfig.DOCTOR_AVATAR_PICDIR);
                    // The directory must exist before saveBitmap writes into it.
                    if (!avatarDir.exists()) {
                        avatarDir.mkdirs();
                    }
                    Bitmap avatarBitmap = ImageCache.getBitmap(info.getAvatar());
                    if (avatarBitmap != null) {
                        avatar_picPath = ConstSysConfig.DOCTOR_AVATAR_PICDIR + Md5Encrypt.md5(info.getAvatar())
                                + ".img";
                        FileService.saveBitmap(avatarBitmap, avatar_picPath);
                    } else {
                        avatar_picPath = ConstSysConfig.DOCTOR_AVATAR_PICDIR + Md5Encrypt.md5(info.getAvatar())
                                + ".img";
                        if (!new File(avatar_picPath).isFile()) {
                            // No cached bitmap and no earlier file, so save will rely on the
                            // avatar already stored on the profile.
                            avatar_picPath = null;
                        }
                    }
                }
            }
        }else {
            btn_save.setEnabled(false);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Cancelled results are ignored; for RESULT_OK, data is dereferenced without a null check.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case work_card_requestCode:
                    // The picker returns the chosen file path in the "photo_path" extra.
                    auth_picPath = data.getStringExtra("photo_path");
                    if (auth_picPath != null) {
                        int i = auth_picPath.lastIndexOf("/");
                        if (i > 0 && i < auth_picPath.length()) {
                            // When the only slash is at index 0, or there is none, end_name keeps
                            // its previous value.
                            end_name = auth_picPath.substring(i);
                        }
                        String new_file_path = FileService.getTempPath() + "/" + end_name;
                        try {
                            // Writes a compressed copy into the temp folder and uses its path; if
                            // FileNotFoundException is thrown, the assignment is skipped and the
                            // original picked path stays.
                            auth_picPath = ImageUtil.compressImage(auth_picPath, new_file_path, 40);
                        } catch (FileNotFoundException e) {
                        }
                    }
                    imageLoader.displayLocalImage(certificate_work_card, auth_picPath,
                            R.drawable.add_photo_one);
                    break;
                case avatar_requestCode:
                    // The avatar is not stored yet; the crop step produces the final file in the
                    // avatar_requestCode_cut case.
                    String picPath = data.getStringExtra("photo_path");
                    if (picPath != null) {
                        int i = picPath.lastIndexOf("/");
                        if (i > 0 && i < picPath.length()) {
                            end_name = picPath.substring(i);
                        }
                        crop(Uri.fromFile(new File(picPath)), avatar_requestCode_cut);
                    }
                    break;
                case avatar_requestCode_cut:
                    // Because crop sets return-data, the cropped image comes back as a Bitmap in
                    // the "data" extra and is written to the temp folder under end_name from the
                    // avatar pick.
                    Bitmap bitmap = data.getParcelableExtra("data");
                    String file_path = FileService.getTempPath() + "/" + end_name;
                    avatar_picPath = FileService.saveBitmap(bitmap, file_path);
                    imageLoader.displayLocalImage(user_avatar, avatar_picPath,
                            R.drawable.default_user_photo);
                    break;
            }
        }
        // The superclass receives every result, whether or not it was handled above.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Launches the system crop action for the image at uri, asking for a 1:1 area scaled to
     * 256x256 in JPEG. The result is returned inline as a bitmap under the given request code
     * rather than written to a file.
     */
    private void crop(Uri uri, int photo_request_cut) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(uri, "image/*");
        intent.putExtra("crop", "true");
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 256);
        intent.putExtra("outputY", 256);
        intent.putExtra("outputFormat",
                Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra("noFaceDetection", true);
        intent.putExtra("return-data", true);
        startActivityForResult(intent, photo_request_cut);
    }
    
    public void save(View view) {

        // The button stays disabled while the request runs; each early return and each upload
        // callback enables it again.
        btn_save.setEnabled(false);

        HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
        List<File> avatar_file_list = new ArrayList<File>();
        // A set avatar path whose file has been deleted stops the save with a prompt to pick
        // again.
        if (!StringUtils.isEmpty(avatar_picPath)) {
            File avatarFile = new File(avatar_picPath);
            if (avatarFile.exists() && avatarFile.isFile()) {
                avatar_file_list.add(avatarFile);
                fileMap.put("doctor_avatar", avatar_file_list);
            }else {
                Toast.makeText(getCurrentActivity(), "头像文件被删除，请重新选择", Toast.LENGTH_SHORT).show();
                btn_save.setEnabled(true);
                return;
            }

        }else {
            // With no local avatar file, the upload is allowed only when the profile already has
            // an avatar.
            if (StringUtils.isEmpty(my.getAuth_info().getAvatar())) {
                Toast.makeText(getCurrentActivity(), "请选择您本人真实头像", Toast.LENGTH_SHORT)
                        .show();
                btn_save.setEnabled(true);
                return;
            }
        }

        List<File> auth_file_list = new ArrayList<File>();
        // The work card is required: an empty path and a missing file each show a prompt and stop.
        if (!StringUtils.isEmpty(auth_picPath)) {
            File authFile = new File(auth_picPath);
            if (authFile.exists() && authFile.isFile()) {
                auth_file_list.add(authFile);
                // The two files go up as the multipart fields doctor_avatar and doctor_auth_image.
                fileMap.put("doctor_auth_image", auth_file_list);

                String auth_replenish_url = "https://api.example/dapi/v3/doctors/replenish_auth_requests";

                HttpMultiUploadFileTask httpMultiUploadFileTask = new HttpMultiUploadFileTask(
                        getCurrentActivity(), null, fileMap, false) {

                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onError() {
                        btn_save.setEnabled(true);
                    }

                    @Override
                    public void onEnd(JSONObjectProxy result) {
                        btn_save.setEnabled(true);
                        if (result != null) {
                            // A success value of 0 means the server accepted the request; any
                            // other value shows the server's message.
                            int success = result.getIntOrNull("success");
                            String message = result.getStringOrNull("message");
                            if (success == 0) {
                                // The new auth info is read from data.auth_info with Gson. It
                                // replaces the profile's auth info and avatar URL, is saved to the
                                // database, and then the dialog is shown. If data or auth_info is
                                // missing, nothing is shown.
                                JSONObjectProxy data = result.getJSONObjectOrNull("data");
                                if (data != null) {
                                    JSONObjectProxy auth = data.getJSONObjectOrNull("auth_info");
                                    if (auth != null) {
                                        AuthInfo authInfo = new Gson().fromJson(auth.toString(),
                                                AuthInfo.class);
                                        if (authInfo != null) {
                                            my.setAuth_info(authInfo);
                                            my.setAvatar_url(authInfo.getAvatar());
                                            UserDBHelper.updateUser(my,
                                                    ReplenishAuthenticationActivity.this.getCurrentActivity());
                                            ReplenishAuthenticationActivity.this.showDialog(my);
                                        }
                                    }
                                }
                            } else {
                                Toast.makeText(ReplenishAuthenticationActivity.this.getCurrentActivity(), message,
                                        Toast.LENGTH_SHORT)
                                        .show();
                            }
                        } else {
                            // A null result means no usable response, so a generic failure prompt
                            // is shown.
                            Toast.makeText(ReplenishAuthenticationActivity.this.getCurrentActivity(), "认证材料提交失败",
                                    Toast.LENGTH_SHORT)
                                    .show();
                        }
                    }

                    @Override
                    public void onProgress(int progress, int count) {
                    }

                    // Always returns false, so the upload is never cancelled from this screen.
                    @Override
                    public boolean isStop() {
                        return false;
                    }

                    @Override
                    public void stop() {
                    }
                };
                httpMultiUploadFileTask.executes(auth_replenish_url);

            }else {
                Toast.makeText(getCurrentActivity(), "医师执业证或者工作牌文件被删除，请重新选择",
                        Toast.LENGTH_SHORT)
                        .show();
                btn_save.setEnabled(true);
            }
        }else {
            Toast.makeText(getCurrentActivity(), "请选择您的医师执业证或者工作牌", Toast.LENGTH_SHORT)
            .show();
            btn_save.setEnabled(true);
        }

    }

    /**
     * Shows a non-cancelable confirmation dialog built on a custom layout. The layout is set on
     * the window after show(), then the title, divider and cancel button are hidden. The OK button
     * dismisses the dialog and finishes the activity.
     */
    private void showDialog(UserProfileInfo user) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).setCancelable(
                false).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        View divider = window.findViewById(R.id.divider);
        divider.setVisibility(View.GONE);

        TextView title = (TextView) window.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("实名认证材料已提交成功\n48小时内完成审核，请您耐心等待");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setText(R.string.ok);
        cancle.setVisibility(View.GONE);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onResume();
                dlg.dismiss();
                finish();
            }
        });
        // Clearing these flags lets the dialog window take focus and the soft keyboard, and the
        // input mode asks for the keyboard to be visible.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps both chosen paths so the picks survive if the activity is recreated while the
        // picker or crop screen is open.
        outState.putString(KEY_AVATAR_PATH, avatar_picPath);
        outState.putString(KEY_AUTH_PATH, auth_picPath);
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            // Restored values replace the current paths.
            avatar_picPath = savedInstanceState.getString(KEY_AVATAR_PATH);
            auth_picPath = savedInstanceState.getString(KEY_AUTH_PATH);
        }
        super.onRestoreInstanceState(savedInstanceState);
    }

}
