/*
 * Sends a clinic invitation to a mobile number and, on success, swaps the form for a confirmation
 * panel. The number is typed, or picked from the contacts app through a request-code-1 pick whose
 * result fills edit_phone. Two checkboxes act as exclusive options that set type. Send runs
 * checkInput, then posts the number and type as JSON through setData, whose success path calls
 * jumpSuccess. The right title button hands InvitationHistoryActivity to setIntent.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.json.JSONException;
import org.json.JSONObject;

public class InvitationActivity extends BaseActivity {

    /**
     * send_invitation submits the form; send_invitation2 sits on the success panel.
     */
    private Button btn_contact_person,
            send_invitation,
            send_invitation2;

    private LinearLayout line_send_invitation, line_success_invitation;

    private EditText edit_phone;

    private CheckBox check_add, check_new;

    /**
     * Clinic type sent with the request, either "join_clinic" or "create_clinic"; it stays null
     * until a checkbox is clicked, and checkInput rejects null.
     */
    private String type;

    @Override
    protected void setCurrentContentView() {
        this.setContentView(R.layout.invitation_layout_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.invitation);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setTitleBtnRight(R.string.invitation_history, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setIntent(InvitationHistoryActivity.class, null);

            }
        });
        initView();
    }

    private void initView() {
        btn_contact_person = (Button) findViewById(R.id.btn_contact_person);

        line_send_invitation = (LinearLayout) findViewById(R.id.line_send_invitation);
        line_success_invitation = (LinearLayout) findViewById(R.id.line_success_invitation);
        send_invitation2 = (Button) findViewById(R.id.send_invitation2);

        edit_phone = (EditText) findViewById(R.id.edit_phone);
        check_add = (CheckBox) findViewById(R.id.check_add);
        check_new = (CheckBox) findViewById(R.id.check_new);
        send_invitation = (Button) findViewById(R.id.send_invitation);

        check_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Forcing the box checked means a second click can't clear it, so once chosen, one
                // option stays selected; the other box is cleared so the pair behaves like radio
                // buttons.
                check_add.setChecked(true);

                if (check_new.isChecked())
                    check_new.setChecked(false);
                type = "join_clinic";
            }
        });

        check_new.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                check_new.setChecked(true);

                if (check_add.isChecked())
                    check_add.setChecked(false);
                type = "create_clinic";
            }
        });

        send_invitation.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A request is built only after the number and the clinic type pass
                // checkInput.
                if (checkInput()) {
                    JSONObjectProxy objectProxy = new JSONObjectProxy();
                    try {
                        // The number is sent trimmed, the same text that passed validation.
                        objectProxy.put("mobile_num", edit_phone.getText().toString().trim());
                        objectProxy.put("type", type);
                        setData(objectProxy.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                }



            }
        });

        //重新发送
        send_invitation2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hands this activity class to setIntent and finishes the current instance, which
                // is showing the success panel.
                setIntent(InvitationActivity.class, null);
                finish();
            }
        });


        btn_contact_person.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //启动联系人选择
                Intent it = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
                // Request code 1 is the value onActivityResult matches to read the chosen contact
                // back.
                startActivityForResult(it, 1);
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                // A cancelled pick leaves the field as it was; otherwise the returned contact URI
                // is queried and the cursor is moved to its first row before the phone is read.
                if (resultCode == RESULT_OK) {
                    //取出返回的数据
                    Uri uri = data.getData();
                    Cursor cursor = managedQuery(uri, null, null, null, null); //游标获得数据源
                    cursor.moveToFirst(); //游标移动到第一项
                    // If the contact has no number, getContactPhone returns an empty string and
                    // the field is cleared.
                    String phoneNum = getContactPhone(cursor);
                    edit_phone.setText(phoneNum);
                }
                break;
        }
    }

    private String getContactPhone(Cursor cursor) {
        // HAS_PHONE_NUMBER is read from the contact row; a value of 0 skips the second query and
        // the empty result is returned.
        int phoneColumn = cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER);
        int phoneNum = cursor.getInt(phoneColumn);
        String result = "";
        if (phoneNum > 0) {
            //获得联系人的ID号
            int idColumn = cursor.getColumnIndex(ContactsContract.Contacts._ID);
            String contactId = cursor.getString(idColumn);
            //根据联系人的ID号得到联系人电话的cursor
            Cursor phone = getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null,
                    ContactsContract.CommonDataKinds.Phone.CONTACT_ID + "=?",
                    new String[]{contactId}, null);
            //取得电话号码(可能存在多个号码)
            if (phone.moveToFirst()) {
                // Walks every phone row of the contact and overwrites result each time, so with
                // two numbers the second row's number is returned.
                for (; !phone.isAfterLast(); phone.moveToNext()) {
                    int index = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER);
                    int typeindex = phone.getColumnIndex(ContactsContract.CommonDataKinds.Phone.TYPE);
                    int phone_type = phone.getInt(typeindex);
                    result = phone.getString(index);
                }
            }
            // The per-contact phone cursor is opened in this method, so it is closed here; the
            // contact cursor from managedQuery is left to the activity.
            if (!phone.isClosed()) {
                phone.close();
            }
        }
        return result;
    }

    private void setData(String data) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    String msg = jSONObjectProxy.getStringOrNull("message");
                    int success = jSONObjectProxy.getIntOrNull("success");

                    // success 0 is the accepted case: the data field is parsed as a JSON object
                    // and the form is replaced by the success panel, while a JSONException leaves
                    // the form shown. Any other value toasts the server's message.
                    if (success == 0) {
                        try {
                            String jsonString = jSONObjectProxy.getString("data");
                            JSONObject jsonObject = new JSONObject(jsonString);

                            int id = jsonObject.optInt("id");
                            int inviter_id = jsonObject.optInt("inviter_id");
                            String inviter_name = jsonObject.optString("inviter_name");
                            int invitee_id = jsonObject.optInt("invitee_id");
                            String invitee_name = jsonObject.optString("invitee_name");
                            String invite_type = jsonObject.optString("invite_type");
                            String status = jsonObject.optString("status");

                            jumpSuccess();

                        } catch (JSONException e) {
                        }

                    } else {
                        showLongToast(msg);
                    }
                }
            }

            @Override
            public void onProgress(int progress, int max) {

            }

            @Override
            public void onError(HttpError httpError) {
                // Only error code 101 or an empty message produces the no-network toast; other
                // errors show nothing.
                if (101 == httpError.getErrorCode() || httpError.getMessage().equals("")) {
                    showLongToast("没有网络");
                }
            }

        };

        // Builds a type-2 JSON request to the "invitations" function, with the body built by the
        // send button.
        httpTask.setShow_progressbar(true);//显示进度条
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("invitations");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setUrl("https://work.app-backend.example/dapi/v3/");
        httpSetting.setJsonParams(data);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    private void jumpSuccess() {
        line_send_invitation.setVisibility(View.GONE);
        line_success_invitation.setVisibility(View.VISIBLE);
    }

    /**
     * Checks in order and stops at the first failure, each with its own toast: empty number, bad
     * format, then missing clinic type. It returns true only when all three pass.
     */
    private boolean checkInput() {
        boolean ret = false;
        if (TextUtils.isEmpty(edit_phone.getText().toString().trim())) {
            showLongToast("请填写电话号码");
        } else if (!isMobileNum(edit_phone.getText().toString().trim())) {
            showLongToast("电话号码格式错误");
        } else if (type == null) {
            showLongToast("请选择诊所类型");
        } else {
            ret = true;
        }
        return ret;
    }

    /**
     * 手机号验证
     */
    private boolean isMobileNum(String mobiles) {
        // Only length and first character are checked on the trimmed text: "12345678901" passes,
        // while a 10-character number or one starting with 2 fails.
        return mobiles.length() == 11 && mobiles.startsWith("1");
    }

}
