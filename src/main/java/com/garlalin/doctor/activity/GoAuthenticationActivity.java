/*
 * Prompts a doctor to complete authentication and offers a button that opens the real-name
 * authentication screen. When opened with the "in" extra set to "clinic", it also shows a message
 * button and the clinic unread count. The message icon and the underlined look_code text both open
 * the messaging screen. setView runs on every onResume, so the count is read again from the local
 * user database after returning. Any sub-screen that returns RESULT_OK closes this one.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.UserDBHelper;

public class GoAuthenticationActivity extends BaseActivity {
    /**
     * The two request codes let onActivityResult tell which screen returned; on RESULT_OK both
     * lead to finish.
     */
    private final int cloudMsgRequestCode = 1;
    private final int realNameAuthenticationRequestCode = 2;
    private TextView look_code;
    private TextView new_message_num;
    private Button goto_real_name_authentication;
    private String in;//入口来源，如 "clinic"
    private UserProfileInfo doctor;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.go_authentication_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        in = getIntent().getStringExtra("in");
        setTitleText(R.string.authentication);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        setImageTitleBtnRight(R.drawable.my_message, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), CloudMessagingActivity.class);
                startActivityForResult(intent, cloudMsgRequestCode);
            }
        });
        initView();
    }

    @Override
    protected void onResume() {
        super.onResume();
        setView();
    }

    private void initView() {
        new_message_num = (TextView) findViewById(R.id.new_message_num);
        look_code = (TextView) findViewById(R.id.look_code);
        // Underlines the text so it reads as a link.
        look_code.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
        look_code.getPaint().setAntiAlias(true);//抗锯齿
        look_code.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(),
                        CloudMessagingActivity.class);
                startActivityForResult(intent, cloudMsgRequestCode);
            }
        });
        goto_real_name_authentication = (Button) findViewById(R.id.goto_real_name_authentication);
        goto_real_name_authentication.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), RealNameAuthenticationActivity.class);
                startActivityForResult(intent, realNameAuthenticationRequestCode);
            }
        });
    }

    private void setView() {
        // The doctor is looked up by the current user name on each resume, so an unread count
        // stored while this screen was hidden is picked up.
        doctor = UserDBHelper.getUser(getCurrentActivity().getUser_name(),getCurrentActivity());
        if (in != null && "clinic".equals(in)) {
            setTitleBtnRightVisibility(View.VISIBLE);
            // A count of 0 hides the badge instead of showing "0".
            if (doctor.getClinic_new_msg_num() > 0) {
                new_message_num.setText("" + doctor.getClinic_new_msg_num());
                new_message_num.setVisibility(View.VISIBLE);
            } else {
                new_message_num.setVisibility(View.GONE);
            }
        } else {
            setTitleBtnRightVisibility(View.GONE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK results, such as RESULT_CANCELED from backing out of a sub-screen, leave this
        // screen open.
        if (resultCode == RESULT_OK) {
            if (requestCode == cloudMsgRequestCode) {
                finish();
            } else if (requestCode == realNameAuthenticationRequestCode) {
                finish();
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
