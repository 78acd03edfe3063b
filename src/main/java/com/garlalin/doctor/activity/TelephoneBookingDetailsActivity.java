/*
 * Shows a single telephone-consultation booking and moves it through its workflow states. The
 * booking id, patient id, avatar URL, name and workflow_state come from the launching intent.
 * refresh then fetches the booking details through TelephoneBookingDetailsActivityServerImpl,
 * updates the talk time and workflow_state, and initMarquee maps that state onto the star images
 * and the two buttons. The call button opens a confirmation dialog that requests the call. The
 * complete button asks the server to confirm the call and re-renders from the returned state.
 * Leaving through either back path returns the latest workflow_state with RESULT_OK.
 */
package com.garlalin.doctor.activity;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.PhoneDetails;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.impl.TelephoneBookingDetailsActivityServerImpl;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.ImageUtil;

public class TelephoneBookingDetailsActivity extends BaseActivity implements View.OnClickListener {
    private TextView patient_confirm,tex_call_phone;
    private ImageView process_star_one, process_star_two, process_star_three;
    private Button btn_make_call, btn_complete_call;
    private PatientInfo patient;
    /**
     * id is the booking id sent with every server call, and patient_id selects the local patient
     * record; both are 0 if the extras are missing.
     */
    private int id, patient_id;
    private TextView tex_talk_time;
    /**
     * workflow_state starts from the intent and is overwritten by the refresh and confirmedCall
     * responses. It is what initMarquee renders and what is handed back to the caller.
     */
    private String order_status, patient_avatarUrl, patient_name,workflow_state;

    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.telephonebooking_details_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        setTitleText(R.string.telephone_counseling);
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setBackResultIntent();
                finish();
            }
        });
        initExtra();
        initView();
    }

    private void initExtra() {
        Intent intent = getIntent();
        this.patient_id = intent.getIntExtra("patient_id", 0);
        // Read from the local database by user and id; it is used only to open the patient detail
        // screen.
        this.patient = PatientDBHelper.getPatient(getUser_name(), patient_id, getCurrentActivity());
        this.patient_avatarUrl = intent.getStringExtra("patient_avatarUrl");
        this.patient_name = intent.getStringExtra("patient_name");
        this.workflow_state = intent.getStringExtra("workflow_state");
        this.id = intent.getIntExtra("id", 0);
    }

    private void initView() {
        btn_make_call = (Button) findViewById(R.id.btn_make_phone_call);
        btn_make_call.setOnClickListener(this);
        btn_complete_call = (Button) findViewById(R.id.btn_complete_call);
        btn_complete_call.setOnClickListener(this);
        btn_complete_call.setSelected(true);

        process_star_one = (ImageView) findViewById(R.id.process_star_one);
        process_star_two = (ImageView) findViewById(R.id.process_star_two);
        process_star_three = (ImageView) findViewById(R.id.process_star_three);
        ImageView avatar = (ImageView) findViewById(R.id.patient_avatar);
        ImageUtil.setDoctorAvatar(this, patient_avatarUrl, avatar);
        TextView name = (TextView) findViewById(R.id.patient_name);
        name.setText(patient_name);
        tex_talk_time = (TextView) findViewById(R.id.tex_talk_time);

        findViewById(R.id.layout_avatar_userinfo).setOnClickListener(this);

        patient_confirm = (TextView) findViewById(R.id.patient_confirm);
        tex_call_phone = (TextView) findViewById(R.id.tex_call_phone);
        ForegroundColorSpan redSpan = new ForegroundColorSpan(Color.RED);
        SpannableStringBuilder builder = new SpannableStringBuilder(tex_call_phone.getText().toString());
        // Colours characters 3 to 15 of the layout's text red. The text must be at least 16
        // characters long, or setSpan throws an IndexOutOfBoundsException.
        builder.setSpan(redSpan, 3, 16, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tex_call_phone.setText(builder);
        // initMarquee renders the intent's state immediately. refresh's success callback calls it
        // again with the server's state once the response arrives.
        refresh();
        initMarquee();
    }

    /**
     * Each state is checked on its own, and a null or unknown state changes nothing. "confirmed"
     * shows two stars and enables the complete button. "completed" and "archieved" show three
     * stars and lock both buttons, differing only in the confirmation text and its colour. Stars
     * are only ever added here, never reset.
     */
    private void initMarquee() {

        if ("idle".equals(workflow_state)){
            btn_complete_call.setSelected(true);
            btn_complete_call.setClickable(false);
            setImageXY(process_star_one);
        }
        if ("confirmed".equals(workflow_state)){
            btn_complete_call.setSelected(false);
            btn_complete_call.setClickable(true);
            setImageXY(process_star_one,process_star_two);
        }
        if ("completed".equals(workflow_state)){
            setImageXY(process_star_one, process_star_two, process_star_three);
            btn_complete_call.setSelected(true);
            btn_complete_call.setClickable(false);
            btn_make_call.setSelected(true);
            btn_make_call.setClickable(false);
            patient_confirm.setText("确认状态：患者未确认");
        }
        if ("archieved".equals(workflow_state)){
            setImageXY(process_star_one, process_star_two, process_star_three);
            btn_complete_call.setSelected(true);
            btn_complete_call.setClickable(false);
            btn_make_call.setSelected(true);
            btn_make_call.setClickable(false);
            patient_confirm.setText("确认状态：患者已确认");
            patient_confirm.setTextColor(getResources().getColor(R.color.black));
        }
    }

    @SuppressLint("ResourceAsColor")
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.layout_avatar_userinfo:
                Intent intent = new Intent(this, PatientDetailActivity.class);
                // Uses the patient loaded from the database in initExtra; the uid is what
                // PatientDetailActivity receives.
                intent.putExtra("patient_id", patient.getUid());
                startActivity(intent);
                break;
            case R.id.btn_make_phone_call:
                showDialog();
                break;
            case R.id.btn_complete_call:
                confirmedCall();
                break;
            default:
                break;
        }
    }

    private void showDialog() {
        // The dialog is shown before its window content is replaced with the custom layout. Only
        // the got_it button is wired, so dismissing the dialog any other way places no call.
        final AlertDialog dlg = new AlertDialog.Builder(this).create();
        dlg.show();
        Window window = dlg.getWindow();
        // 设置窗口的内容页面
        window.setContentView(R.layout.reservation_phone_confirm_dialog_layout);
        Button got_it = (Button) window.findViewById(R.id.got_it);
        got_it.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                makeCall();
                dlg.dismiss();

            }
        });

    }

    /**
     * Sets each given image to 45 by 45 pixels, since LayoutParams sizes are in pixels, and swaps
     * in the star drawable.
     */
    private void setImageXY(ImageView... images) {
        for (int i = 0; i < images.length; i++) {
            ViewGroup.LayoutParams params = images[i].getLayoutParams();
            params.height = 45;
            params.width = 45;
            images[i].setImageResource(R.drawable.star);
        }
    }

    private void makeCall() {
        // Requests the call for this booking id. Both callbacks are empty, so the outcome is
        // neither shown nor used to refresh the workflow state.
        getTelephoneInstance().setTollCall(id,new BaseCall<String>() {

            @Override public void success(String resp) {

            }

            @Override public void error(String resp) {

            }
        });
    }

    public void refresh() {
        getTelephoneInstance().getPhoneDetails(id, new BaseCall<String>() {

            @Override
            public void success(String resp) {
                Gson gson = new Gson();
                // Parses the response into PhoneDetails, shows called_time through
                // DateUtil.seconds2EveryMinute, and re-renders from the returned state. Errors
                // leave the screen unchanged.
                PhoneDetails pDetails = gson.fromJson(resp, PhoneDetails.class);
                tex_talk_time.setText(DateUtil.seconds2EveryMinute(pDetails.getCalled_time()));
                workflow_state = pDetails.getWorkflow_state();
                initMarquee();
            }

            @Override public void error(String resp) {

            }
        });
    }

    private void confirmedCall() {
        // On success the server's returned state replaces workflow_state and the screen
        // re-renders. On failure a toast asks the user to retry.
        getTelephoneInstance().setConfirmedCall(id, new BaseCall<String>() {
            @Override public void success(String resp) {
                Gson gson = new Gson();
                PhoneDetails pDetails = gson.fromJson(resp, PhoneDetails.class);
                workflow_state = pDetails.getWorkflow_state();
                initMarquee();
            }

            @Override public void error(String resp) {
                Toast.makeText(TelephoneBookingDetailsActivity.this, "确认通话完成失败，请重试", Toast.LENGTH_SHORT).show();
            }
        });
    }

    private TelephoneBookingDetailsActivityServerImpl getTelephoneInstance() {
        return TelephoneBookingDetailsActivityServerImpl
                .getInstance(getCurrentActivity());
    }

    @Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the first back-key event is handled and consumed. Repeat events from a held key go
        // to the default handler.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0) { // 按返回键结束当前Activity
            setBackResultIntent();
            finish();
            return true;

        } else {
            return super.onKeyDown(keyCode, event);
        }

    }

    /**
     * Called before finish so the caller receives the latest workflow_state. The result code is
     * RESULT_OK even when the state never changed.
     */
    private void setBackResultIntent() {
        Intent intent = new Intent();
        intent.putExtra("return_workflow_state",workflow_state);
        setResult(RESULT_OK, intent);
    }
}
