/*
 * Edits a single auto-reply entry, received as the "auto_reply_item" Parcelable extra, and saves
 * it to the server. The entry fills the title, tip, text and switch. The switch shows or hides the
 * text area, and a text watcher keeps the save button enabled only while the text is non-empty.
 * Both the save button and the back button's confirm dialog depend on isChanged, which compares
 * the screen with the entry, before saveAutoReply posts id, content and status as JSON. A success
 * code of 0 updates the entry, sets RESULT_OK with "edit_status" = "success" and closes the
 * screen; any other outcome leaves it open.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AutoReplyInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.MySlipSwitch;
import com.garlalin.doctor.view.MySlipSwitch.OnSwitchListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 *         Description:编辑自动回复内容，管理自动回复开关
 */
public class AutoReplyEditActivity extends BaseActivity {

    /**
     * Button looked up as right_btn; it is enabled with the normal title colour or disabled and
     * greyed, following whether the reply text is empty.
     */
    private Button right_btn;
    private TextView title;
    private TextView content_title;
    private EditText content;
    private LinearLayout content_layout;
    private MySlipSwitch togglebtn;

    /**
     * Entry being edited, or null when the extra is absent. With null, isChanged always returns
     * false, so save does nothing and back always closes.
     */
    private AutoReplyInfo info;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.auto_reply_edit);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        info = (AutoReplyInfo) getIntent().getParcelableExtra("auto_reply_item");
        // Without an entry the title falls back to the generic auto-reply string and initView
        // leaves every field at its layout default.
        if (info != null) {
            setTitleText(info.getName());
        } else {
            setTitleText(R.string.auto_reply);
        }
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Empty text closes at once without comparing the switch, so a switch change made
                // while the text is empty is dropped without asking.
                if (StringUtils.isEmpty(content.getText())) {
                    finish();
                } else {
                    if (!isChanged()) {//判断是否存在修改
                        finish();
                    } else {
                        // There are unsaved edits, so the dialog asks whether to save them or to
                        // leave without saving.
                        showDialog();
                    }
                }
            }
        });

        setTitleBtnRight(R.string.save, new OnClickListener() {

            @Override
            public void onClick(View v) {
                // isChanged compares the edits with info; saveAutoReply sends the current edits and
                // copies them into info once the server reports success.
                if (isChanged()) {//判断是否存在修改
                    saveAutoReply();
                }
            }
        });
        initView();
    }

    private void initView() {
        right_btn = (Button) findViewById(R.id.right_btn);
        title = (TextView) findViewById(R.id.auto_reply_title);
        content_title = (TextView) findViewById(R.id.auto_reply_content_title);
        content = (EditText) findViewById(R.id.auto_reply_content);
        // The watcher is attached before content.setText below, so filling in the saved text also
        // runs afterTextChanged and sets the save button state.
        content.addTextChangedListener(mTextWatcher);
        togglebtn = (MySlipSwitch) findViewById(R.id.auto_reply_togglebtn);
        content_layout = (LinearLayout) findViewById(R.id.content_layout);

        if (info != null) {
            // The text area's visibility is set here from the saved state so it is correct before
            // the user touches the switch.
            if (info.isOn()) {
                content_layout.setVisibility(View.VISIBLE);
            } else {
                content_layout.setVisibility(View.GONE);
            }
            title.setText(info.getName());
            content_title.setText(info.getTip());
            // With no saved text (null or ""), the tip is shown as a hint and saving starts
            // disabled until the user types something.
            if (info.getContent() != null && !"".equals(info.getContent())) {
                content.setText(info.getContent());
                right_btn.setEnabled(true);
                right_btn.setTextColor(getResources().getColor(R.color.title_bt_color));
            } else {
                content.setHint(info.getTip());
                right_btn.setEnabled(false);
                right_btn.setTextColor(getResources().getColor(R.color.btn_gray_normal));
            }
            togglebtn.updateSwitchState(info.isOn());
        }

        // Toggling only changes visibility and keeps the typed text; the new switch state reaches
        // the server only when saved.
        togglebtn.setOnSwitchListener(new OnSwitchListener() {

            @Override
            public void onSwitched(boolean isSwitchOn) {
                if (isSwitchOn) {
                    content_layout.setVisibility(View.VISIBLE);
                } else {
                    content_layout.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * 检查修改项
     *
     * @return true则表示修改保存提醒
     */
    private boolean isChanged() {
        // Stays false when info is null. A null saved content never equals the box text, so an
        // entry with no saved text and an empty box still counts as changed, because
        // "".equals(null) is false.
        boolean ischanged = false;
        if (null != info) {
            // Any difference between the text or the switch state and info counts as a change.
            // info is only updated after a successful save, so a failed save still shows as changed.
            if (!content.getText().toString().equals(info.getContent()) || info.isOn() != togglebtn.getSwitchState()) {
                ischanged = true;
            }
        }
        return ischanged;
    }

    private void showDialog() {
        // The dialog is shown before its window content is replaced, because AlertDialog installs
        // its own layout when first shown, which would otherwise replace dialog_layout.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("确定提示");
        TextView msg = (TextView) window.findViewById(R.id.content);
        msg.setText("保存此次修改吗?");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        // Ok sends the save and dismisses at once; the activity closes only if the server reports
        // success, otherwise the user stays on the edit screen with a toast.
        ok.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAutoReply();
                dlg.dismiss();
            }
        });
        // Cancel discards the edits and closes without setting a result, so the caller receives
        // RESULT_CANCELED.
        cancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
                finish();
            }
        });
        // AlertDialog sets these flags when it holds no text field of its own, which blocks the
        // soft keyboard; clearing them and asking for a visible state lets the keyboard show with
        // the dialog.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);

    }

    /**
     * Keeps the save button in step with the text. Any edit that leaves the text empty, such as
     * deleting the last character, disables and greys the button and shows an "empty content"
     * toast; any non-empty text enables it again.
     */
    TextWatcher mTextWatcher = new TextWatcher() {
        // Latest text given to onTextChanged; afterTextChanged checks its length.
        private CharSequence temp;
        private int editStart;
        private int editEnd;

        public void onTextChanged(CharSequence s, int start,
                                  int before, int count) {
            temp = s;
        }

        public void beforeTextChanged(CharSequence s, int start,
                                      int count, int after) {

        }

        public void afterTextChanged(Editable s) {
            editStart = content.getSelectionStart();
            editEnd = content.getSelectionEnd();
            if (temp.length() < 1) {
                right_btn.setEnabled(false);
                right_btn.setTextColor(getResources().getColor(R.color.btn_gray_normal));
                Toast.makeText(getCurrentActivity(), "内容不能为空！", Toast.LENGTH_SHORT).show();
            } else {
                right_btn.setEnabled(true);
                right_btn.setTextColor(getResources().getColor(R.color.title_bt_color));
            }
        }
    };

    /**
     * Both callers reach here only after isChanged returned true, and that needs a non-null info,
     * so the JSON always carries id, content and status and onEnd can update info.
     */
    private void saveAutoReply() {//更新自动回复相关设置
        JSONObject json = new JSONObject();
        // Kept as finals so that onEnd stores exactly what was sent, even if the user edits while
        // the request is running.
        final String newContent = content.getText().toString();
        // Status is sent as the string "on" or "off" taken from the switch.
        final String newStatus = togglebtn.getSwitchState() ? "on" : "off";
        try {
            if (info != null) {
                json.put("id", info.getId());
                json.put("content", newContent);
                json.put("status", newStatus);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Request callbacks; onStart and onProgress do nothing.
        HttpTask httpTask = new HttpTask(this) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int count, int current) {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy json = httpResult.getJsonObject();
                    int success = json.getIntOrNull("success");
                    String message = json.getStringOrNull("message");

                    // 0 is the success code; any other value only shows the server's message and
                    // leaves the screen open for another try.
                    if (success == 0) {
                        Toast.makeText(AutoReplyEditActivity.this, "保存成功", Toast.LENGTH_SHORT).show();
                        // The entry is updated before closing so that it matches what the server
                        // now holds.
                        info.setContent(newContent);
                        info.setStatus(newStatus);
                        Intent data = new Intent();
                        data.putExtra("edit_status", "success");
                        setResult(RESULT_OK, data);
                        finish();
                    } else {
                        Toast.makeText(AutoReplyEditActivity.this, message, Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(AutoReplyEditActivity.this, "当前设备网络连接不可用，请打开网络后再试", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 shows a toast; other errors leave the screen as it was
                // without a message.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Posts the JSON body as a string to the doctors/settings function with http_type 3.
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("doctors/settings");
        httpSetting.setUrl("https://service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setJsonParams(json.toString());
        httpSetting.setHttp_type(3);
        httpTask.executes(httpSetting);
    }
}
