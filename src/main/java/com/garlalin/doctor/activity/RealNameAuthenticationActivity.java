/*
 * Collects an ID number and up to two photos (work card and certificate) and submits them for
 * real-name verification. Tapping either image opens SelectPicActivity for a result, and
 * onActivityResult uploads the chosen file at once through sendFile. The identifier the server
 * returns is stored in the shared AuditInfo by setInfo. Save is switched on once the ID text
 * reaches 15 characters and at least one identifier exists, and save then posts the ID plus
 * identifiers as JSON. The "skip" intent extra changes the flow: with it, a skip button is offered
 * and success shows a dialog leading to MyBankActivity; without it, success returns RESULT_OK to
 * the caller.
 */
package com.garlalin.doctor.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.MainActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AuditInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpMultiUploadFileTask;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RealNameAuthenticationActivity extends BaseActivity {

    /**
     * Tappable previews; each one shows a resized copy of the photo picked for it.
     */
    private ImageView work_card, certificate;
    /**
     * Holds the server identifiers of uploaded images: image3 for the work card, image4 for the
     * certificate. A slot stays null until its upload succeeds.
     */
    private AuditInfo info;
    private EditText input_id_card_num;
    /**
     * Besides tagging startActivityForResult, these codes are passed to sendFile and setInfo as
     * the upload type, so a result lands in the matching AuditInfo slot; they must stay distinct.
     */
    private final int work_card_requestCode = 13,
            certificate_requestCode = 14;
    /**
     * Read from the "skip" extra, false when absent; it picks the title button and the path taken
     * after a successful save.
     */
    private boolean showSkip;
    private Button btn_save;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.real_name_authentication_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        showSkip = getIntent().getBooleanExtra("skip", false);
        info = new AuditInfo();
        setTitleText(R.string.real_name_authentication);
        // Exactly one title button is installed: back when showSkip is false, skip when it is
        // true.
        if (!showSkip) {
            setTitleLeftBtn(R.string.back, new OnClickListener() {

                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
        if (showSkip) {
            setTitleBtnRight(R.string.skip, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    skip();
                }
            });
        }
        // Must run after info is created, because the text watcher set up here reads info on every
        // edit.
        initView();
    }

    private void initView() {
        btn_save = (Button) findViewById(R.id.save);
        work_card = (ImageView) findViewById(R.id.work_card);
        certificate = (ImageView) findViewById(R.id.certificate);
        input_id_card_num = (EditText) findViewById(R.id.input_id_card_num);
        work_card.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getCurrentActivity(),
                        SelectPicActivity.class);
                startActivityForResult(intent, work_card_requestCode);
            }
        });
        certificate.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Intent intent = new Intent(getCurrentActivity(),
                        SelectPicActivity.class);
                startActivityForResult(intent, certificate_requestCode);
            }
        });

        input_id_card_num.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                    int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                    int after) {

            }

            // Enables save only for 15 or more characters plus at least one uploaded image, and
            // disables it otherwise. For example, 18 characters with only the certificate uploaded
            // enables it, while 14 characters disables it even with both images. The raw text is
            // measured here, untrimmed.
            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() >= 15
                        && (info.getImage3() != null || info.getImage4() != null)) {
                    btn_save.setEnabled(true);

                } else {
                    btn_save.setEnabled(false);
                }

            }
        });
    }

    /**
     * @param picPath 图片路径
     */
    private void sendFile(final int type, String picPath) {
        // Builds a multipart body with the single picked file under the "image" key; type is not
        // sent and only routes the result through setInfo.
        HashMap<String, List<File>> fileMap = new HashMap<String, List<File>>();
        List<File> file_list = new ArrayList<File>();
        file_list.add(new File(picPath));
        fileMap.put("image", file_list);
        // The upload runs asynchronously, so the preview is shown before the identifier exists. A
        // null response, onError and stop do nothing, which leaves the slot unchanged and the save
        // button as it was.
        new HttpMultiUploadFileTask(RealNameAuthenticationActivity.this, null,
                fileMap, true) {
            @Override
            public void onStart() {
            }

            @Override
            public void onEnd(JSONObjectProxy obj) {
                if (obj != null) {
                    int success = obj.getIntOrNull("success");
                    String message = obj.getStringOrNull("message");
                    // Success code 0 with a data object stores image_identifier; any other outcome
                    // shows the server message instead.
                    if (success == 0) {
                        JSONObjectProxy data = obj
                                .getJSONObjectOrNull("data");
                        if (data != null) {
                            String image_identifier = data
                                    .getStringOrNull("image_identifier");
                            setInfo(type, image_identifier);
                        } else {
                            Toast.makeText(RealNameAuthenticationActivity.this,
                                    message, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(RealNameAuthenticationActivity.this,
                                message, Toast.LENGTH_SHORT).show();
                    }
                }
            }

            @Override
            public boolean isStop() {
                return false;
            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void stop() {

            }

            @Override
            public void onError() {

            }
        }.executes("https://api.example/dapi/v3/doctors/auth_images");
    }

    /**
     * Called from the upload callback with the request code as type; a type matching neither code
     * changes no slot.
     */
    private void setInfo(int type, String image_identifier) {
        // Rebuilds info if it is null so the identifier is not lost.
        if (info == null) {
            info = new AuditInfo();
        }
        if (type == work_card_requestCode) {
            info.setImage3(image_identifier);
        } else if (type == certificate_requestCode) {
            info.setImage4(image_identifier);
        }
        // This check trims the text, unlike the text watcher, and it only ever enables; a later
        // upload never disables save.
        if (input_id_card_num.getText().toString().trim().length() >= 15) {
            btn_save.setEnabled(true);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled; the picker returns the local file path in the
        // "photo_path" extra.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case work_card_requestCode: {
                    String picPath = data.getStringExtra("photo_path");
                    // The upload starts before the preview is decoded, so the preview does not
                    // wait on the network.
                    sendFile(work_card_requestCode, picPath);
                    Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                    work_card.setImageBitmap(bm);
                }
                break;
                case certificate_requestCode: {
                    String picPath = data.getStringExtra("photo_path");
                    sendFile(certificate_requestCode, picPath);
                    Bitmap bm = ImageUtil.getResizedImage(picPath, null, 100, true, 10);
                    certificate.setImageBitmap(bm);
                }
            }
        }
        // Every result, handled or not, is also passed to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Filled by saveIdAndCheckCardNum with the trimmed ID; save reads the EditText again rather
     * than this field.
     */
    private String id_card_num = null;

    /**
     * Validates the ID, requires at least one non-blank identifier, and builds {"id_number": ...,
     * "auth_images": [...]} with image3 before image4. For example, with only the certificate
     * uploaded, auth_images holds one entry. Validation failures return before any request is made
     * and leave the button state untouched.
     */
    public void save(View view) {
        if (info == null) {
            Toast.makeText(getCurrentActivity(), "您还没有上传所需资料",
                    Toast.LENGTH_SHORT).show();
        } else {
            JSONObject mainjsonobject = new JSONObject();
            JSONArray authImages = new JSONArray();
            try {
                // ID validation runs first, so a bad ID is reported even when no image has been
                // uploaded.
                if (saveIdAndCheckCardNum() == false) {
                    return;
                }
                mainjsonobject.put("id_number", input_id_card_num.getText()
                        .toString().trim());
                // Blank identifiers count as missing, the same as null ones.
                if ((info.getImage3() == null || info.getImage3().trim().equals("")) && (info.getImage4() == null || info.getImage4().trim().equals(""))) {
                    Toast.makeText(getCurrentActivity(),
                            "医师执业证书或手持工牌照至少上传一张",
                            Toast.LENGTH_SHORT).show();
                    return;
                }
                if (info.getImage3() != null && !info.getImage3().trim().equals("")) {
                    authImages.put(info.getImage3());
                }
                if (info.getImage4() != null && !info.getImage4().trim().equals("")) {
                    authImages.put(info.getImage4());
                }
                mainjsonobject.put("auth_images", authImages);
            } catch (JSONException e) {
                return;
            }
            HttpTask httpTask = new HttpTask(this) {
                @Override
                public void onStart() {

                }

                @Override
                public void onEnd(HttpResult result) {
                    // A missing result or body re-enables save so the user can try again.
                    if (result == null || result.getJsonObject() == null) {
                        btn_save.setEnabled(true);
                        Toast.makeText(getCurrentActivity(), "",
                                Toast.LENGTH_SHORT).show();
                    } else {
                        JSONObjectProxy obj = result.getJsonObject();
                        int success = obj.getIntOrNull("success");
                        String message = obj.getStringOrNull("message");
                        JSONObjectProxy data = obj
                                .getJSONObjectOrNull("data");
                        // On success 0 with data, the response data is parsed into UserProfileInfo
                        // with Gson and stored through UserDBHelper before moving on.
                        if (success == 0 && data != null) {
                            // 保存当前回掉用户的信息
                            Gson gson = new Gson();
                            UserProfileInfo user = gson.fromJson(
                                    data.toString(),
                                    new TypeToken<UserProfileInfo>() {
                                    }.getType());
                            if (user != null) {
                                UserDBHelper.insertUser(user,
                                        getCurrentActivity());
                            }
                            // In skip mode a confirmation dialog leads on to the bank screen;
                            // otherwise initUser hands RESULT_OK back to the caller.
                            if (showSkip) {
                                showDialog(user);
                            } else {
                                initUser(user);
                            }
                        } else {
                            // A server failure re-enables save and shows the server's message.
                            btn_save.setEnabled(true);
                            Toast.makeText(getCurrentActivity(), message,
                                    Toast.LENGTH_SHORT).show();
                        }
                    }

                }

                @Override
                public void onError(HttpError httpError) {
                    // Every error turns save back on, but only error code 101 shows a network
                    // message.
                    btn_save.setEnabled(true);
                    if (httpError != null
                            && httpError.getErrorCode() == 101) {
                        Toast.makeText(RealNameAuthenticationActivity.this,
                                "网络错误，请稍后再试", Toast.LENGTH_SHORT).show();
                    }
                }

                @Override
                public void onProgress(int progress, int max) {

                }

            };
            HttpSetting httpSetting = new HttpSetting();
            // The body is the JSON built above and is sent as a JSON-typed request to the
            // "doctors/simple_auth" function under the base URL.
            httpSetting.setJsonParams(mainjsonobject.toString());
            httpSetting.setFunctionId("doctors/simple_auth");
            httpSetting.setUrl("https://api.example/dapi/v3/");
            httpSetting.setType(ConstHttpProp.TYPE_JSON);
            httpSetting.setHttp_type(2);
            // Disabled just before sending so another tap cannot start a second submit while this
            // one runs; each failure path turns it back on.
            btn_save.setEnabled(false);
            httpTask.executes(httpSetting);

        }
    }

    /**
     * Stores the trimmed text in id_card_num and returns true only when it is non-empty and
     * StringUtils.isIdCard accepts it; otherwise it shows the matching toast and returns false.
     */
    private boolean saveIdAndCheckCardNum() {
        boolean valid = false;
        id_card_num = input_id_card_num.getText().toString().trim();
        if (StringUtils.isEmpty(id_card_num)) {
            Toast.makeText(this, "身份证号码不能为空", Toast.LENGTH_SHORT).show();
        } else if (!StringUtils.isIdCard(id_card_num)) {
            Toast.makeText(this, "请输入正确的身份证号码", Toast.LENGTH_SHORT).show();
        } else {
            valid = true;
        }
        return valid;
    }

    /**
     * A non-null user sets RESULT_OK with an empty intent and closes the screen; a null user
     * leaves the screen open.
     */
    private void initUser(UserProfileInfo user) {
        if (user != null) {
            Intent intent = new Intent();
            setResult(RESULT_OK, intent);
            finish();
        }
    }

    private void showDialog(final UserProfileInfo user) {
        // Non-cancelable, with the title, divider and cancel button hidden, so the ok button is
        // the only way out.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).setCancelable(false).create();
        dlg.show();
        Window window = dlg.getWindow();
        // The custom layout replaces the dialog's default content after show(), and its views are
        // looked up through the window.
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
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // With a null user the ok button does nothing and the dialog stays open. In skip
                // mode it forwards the trimmed ID to MyBankActivity along with the showSkip flag.
                if (user != null) {
                    if (showSkip) {
                        Intent intent = new Intent(getCurrentActivity(),
                                MyBankActivity.class);
                        intent.putExtra("showSkip", true);
                        intent.putExtra("id_card_num", input_id_card_num.getText().toString().trim());
                        startActivity(intent);
                        finish();

                    } else {
                        Intent intent = new Intent(getCurrentActivity(),
                                MainActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
            }
        });
        // Clearing these flags lets the dialog window take focus and receive keyboard input; the
        // soft input mode asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    /**
     * Only an empty ID with no uploaded image goes straight to MyBankActivity. The five
     * alternatives of the second condition together cover every other combination, so any typed ID
     * or any uploaded image asks for confirmation first. For example, an ID typed with no images
     * matches the third alternative.
     */
    public void skip() {
        if (StringUtils.isEmpty(input_id_card_num.getText().toString().trim())
                && info.getImage3() == null && info.getImage4() == null) {
            Intent intent = new Intent(getCurrentActivity(),
                    MyBankActivity.class);
            // The ID extra is an empty string on this path, because this branch requires an empty
            // field.
            intent.putExtra("showSkip", true);
            intent.putExtra("id_card_num", input_id_card_num.getText()
                    .toString().trim());
            startActivity(intent);
            finish();
        } else if ((StringUtils.isEmpty(input_id_card_num.getText().toString()
                .trim()) && info.getImage3() != null)
                || (StringUtils.isEmpty(input_id_card_num.getText().toString()
                .trim()) && info.getImage4() != null)

                || (!StringUtils.isEmpty(input_id_card_num.getText().toString()
                .trim()) && info.getImage3() == null && info.getImage4() == null)

                || (!StringUtils.isEmpty(input_id_card_num.getText().toString()
                .trim()) && info.getImage3() != null)
                || (!StringUtils.isEmpty(input_id_card_num.getText().toString()
                .trim()) && info.getImage4() != null)) {
            showConfirmDialog();
        }
    }

    /**
     * Unlike the submit dialog, this one is cancelable and keeps its title. "ok" is relabelled to
     * stay on the page and only dismisses; "cancle" is relabelled to skip.
     */
    private void showConfirmDialog() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("注意");
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText("您已填写内容,跳过将不保留你的填写");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setText("留在页面");
        ok.setTextColor(getResources().getColor(R.color.hilight_text_color));
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                dlg.dismiss();
            }
        });
        cancle.setText("跳过");
        cancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Skipping forwards the trimmed ID text to MyBankActivity, but not the uploaded
                // image identifiers, then closes this screen.
                Intent intent = new Intent(getCurrentActivity(),
                        MyBankActivity.class);
                intent.putExtra("showSkip", true);
                intent.putExtra("id_card_num", input_id_card_num.getText()
                        .toString().trim());
                startActivity(intent);
                dlg.dismiss();
                finish();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }
}
