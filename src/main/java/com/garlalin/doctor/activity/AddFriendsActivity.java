/*
 * Offers two ways to add a contact: tapping the scan row opens CaptureActivity for a result, and
 * tapping the query text opens SearchContactActivity. When a scan comes back with a result string,
 * that string is forwarded as "busicard_sn" to CooperationDoctorDetailActivity and this screen
 * closes. The title bar's back button returns RESULT_OK to the caller.
 */
package com.garlalin.doctor.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.zxing.CaptureActivity;

public class AddFriendsActivity extends BaseActivity{

    /**
     * Links the scan launch in init to the matching branch in onActivityResult.
     */
    private final static int SCAN_DOCTOR_REQUEST_CODE = 11;

    private TextView query;

    private LinearLayout scan_layout;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.activity_add_friends);
    }

    @Override
    protected void init(Bundle savedInstanceState) {

        scan_layout = (LinearLayout) findViewById(R.id.scan_layout);
        scan_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Started with startActivityForResult so the scanner's reply arrives in
                // onActivityResult under SCAN_DOCTOR_REQUEST_CODE.
                Intent intent = new Intent(getCurrentActivity(), CaptureActivity.class);
                intent.putExtra("scan_type", "cooperation");
                intent.setAction("com.google.zxing.client.android.SCAN");
                startActivityForResult(intent, SCAN_DOCTOR_REQUEST_CODE);
            }
        });
        query = (TextView) findViewById(R.id.query);
        query.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SearchContactActivity.class);
                startActivity(intent);
            }
        });
        setTitleText(R.string.add_new_friend);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {

            @Override

            public void onClick(View v) {

                // Reports RESULT_OK to the activity that opened this screen before closing it.
                setResult(RESULT_OK);

                finish();

            }

        });

    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed scan produces no other result code and is ignored, so the user
        // stays on this screen.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case SCAN_DOCTOR_REQUEST_CODE:
                    String type = data.getStringExtra("SCAN_RESULT_FORMAT");
                    String busicard_sn;
                    // Both branches read "SCAN_RESULT", so the returned format does not change
                    // which string is used.
                    if ("input".equals(type)) {
                        busicard_sn = data.getStringExtra("SCAN_RESULT");
                    } else {
                        busicard_sn = data.getStringExtra("SCAN_RESULT");
                    }
                    // A missing result string leaves this screen open.
                    if (busicard_sn != null) {
                        Intent intent = new Intent(getCurrentActivity(), CooperationDoctorDetailActivity.class);
                        intent.putExtra("busicard_sn", busicard_sn);
                        startActivity(intent);
                        // Closing here means pressing back on the detail screen skips this one.
                        finish();
                    }
                    break;
            }
        }
    }
}
