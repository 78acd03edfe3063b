/*
 * Shows the account security screen: the title bar gets the screen title and a back button that
 * finishes this screen, and a single row opens ChangePasswordActivity.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

/**
 * 账号安全
 *
 *
 */
public class AccountSecurityActivity extends BaseActivity {
    private LinearLayout change_password_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.account_security_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.account_security);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    /**
     * 初始化控件
     */
    private void initView() {
        change_password_layout = (LinearLayout) findViewById(R.id.change_password_layout);
        // The row starts ChangePasswordActivity with no extras and leaves this screen on the back
        // stack, so returning from it lands here.
        change_password_layout.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), ChangePasswordActivity.class);
                startActivity(intent);
            }
        });
    }
}
