/*
 * Settings screen with two rows leading to reply options. init sets the title and a back button
 * that finishes the screen, then initView wires the rows. Auto reply opens AutoReplyActivity with
 * a plain intent, while quick reply goes through the base class's setIntent helper with
 * QuickReplyListActivity and no extra data.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RelativeLayout;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;

public class ReplySettingActivity extends BaseActivity {
    private RelativeLayout auto_reply;

    private RelativeLayout quick_reply;
    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.reply_setting_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.reply_setting);
        setTitleLeftBtn(R.string.back, new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				finish();
			}});
        initView();
    }

    private void initView(){
        quick_reply = (RelativeLayout)findViewById(R.id.quick_reply);
        auto_reply = (RelativeLayout)findViewById(R.id.auto_reply);

        auto_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), AutoReplyActivity.class);
                startActivity(intent);
            }
        });

        quick_reply.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The null argument means no extra data is passed to the quick-reply list.
                setIntent(QuickReplyListActivity.class, null);
            }
        });
    }

}
