/*
 * Lets a doctor pick other doctors to recommend for a patient, then sends that choice. On start it
 * fetches recommendation groups for the patient_id extra, fills an expandable list and expands
 * every group; group clicks are consumed, so the groups stay open. The send button reads the
 * adapter's selection. In discussion mode it posts the selection at once; otherwise a non-empty
 * selection first passes through a confirmation dialog that previews up to four doctors. The fetch
 * and the send use the same patients/<id>/recommend_doctors function, and the send carries a JSON
 * body. A successful send returns the chosen doctors to the caller and closes the screen.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ExpandableListView.OnGroupClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.adapter.SelectCardAdapter;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.bean.RecommendDoctorInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class SelectCardActivity extends BaseActivity {

    private ExpandableListView doctor_list;
    private SelectCardAdapter adapter;
    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;
    private Button retry;
    private Button send;
    /**
     * Read from the intent; it defaults to 0 when the extra is absent, and that value still goes
     * into the request path.
     */
    private int patient_id;
    /**
     * When true, send skips both the empty-selection check and the confirmation dialog.
     */
    private boolean isDiscussion = false;

    @Override
    protected void setCurrentContentView() {

        setContentView(R.layout.select_card_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        isDiscussion = getIntent().getBooleanExtra("isDiscussion", false);
        setTitleText("");
        setTitleLeftBtn(R.string.back, new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
        send = (Button) this.findViewById(R.id.send);
        doctor_list = (ExpandableListView) this.findViewById(R.id.doctor_list);
        // FOCUS_AFTER_DESCENDANTS lets focusable views inside rows take focus before the list
        // itself does.
        doctor_list
                .setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
        adapter = new SelectCardAdapter(this);
        doctor_list.setAdapter(adapter);
        doctor_list.setOnGroupClickListener(new OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v,
                                        int groupPosition, long id) {
                // Returning true consumes the click, so a group can't be collapsed after loadData
                // has expanded it.
                return true;
            }
        });
        send.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                ArrayList<DoctorMemberInfo> doctors = adapter
                        .getSelect_doctor();
                if (isDiscussion) {
                    // In discussion mode the selection is posted even when it is empty or null.
                    recommend_doctors(doctors);
                } else {
                    if (doctors != null && doctors.size() > 0) {
                        showDialog(doctors);
                    } else {
                        Toast.makeText(getCurrentActivity(), "请选择要发送的医生",
                                Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });
        // Error views are found before loadData so that its callbacks can switch them.
        initErrorView();
        loadData(true);
    }

    private void initErrorView() {
        error_layout = (RelativeLayout) this.findViewById(R.id.error_layout);
        error_img = (ImageView) this.findViewById(R.id.error_img);
        error_text = (TextView) this.findViewById(R.id.error_text);
        retry = (Button) this.findViewById(R.id.retry);
        retry.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Retry repeats the initial load, with the progress bar shown.
                loadData(true);
            }
        });
    }

    private void disableErrorView() {
        doctor_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
        // Send is visible only while the list is; both error states hide it, so nothing can be
        // sent before groups have loaded.
        send.setVisibility(View.VISIBLE);
    }

    private void setErrorView() {
        send.setVisibility(View.GONE);
        doctor_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("网络不给力");
        error_img.setImageResource(R.drawable.no_wifi);
        retry.setVisibility(View.VISIBLE);
    }

    private void setEmptyView() {
        send.setVisibility(View.GONE);
        doctor_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("无医生可推荐");
        error_img.setImageResource(R.drawable.empty);
        // Retry is hidden because the request itself succeeded; only the network error view offers
        // it.
        retry.setVisibility(View.GONE);
    }

    private void loadData(boolean show) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    // A success value of 0 marks an accepted response; any other value only shows
                    // the message and leaves the views as they were.
                    if (success == 0) {
                        JSONArrayPoxy data = jSONObjectProxy.getJSONArrayOrNull("data");
                        if (data != null) {
                            Gson gson = new Gson();
                            TypeToken<List<RecommendDoctorInfo>> type = new TypeToken<List<RecommendDoctorInfo>>() {
                            };
                            List<RecommendDoctorInfo> recommend_infoList = gson.fromJson(data.toString(), type.getType());
                            // An empty or missing list keeps the adapter's earlier groups, so the
                            // count check below decides between showing the list and the empty
                            // view.
                            if (recommend_infoList != null && recommend_infoList.size() > 0) {
                                adapter.setData(recommend_infoList);
                                // Every group is expanded after setData; with three groups,
                                // indices 0 to 2 are opened.
                                for (int i = 0; i < recommend_infoList.size(); i++) {
                                    doctor_list.expandGroup(i);
                                }
                            }
                        }
                        if (adapter.getGroupCount() > 0) {
                            disableErrorView();
                        } else {
                            setEmptyView();
                        }
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

            public void onError(HttpError httpError) {
                // Only error code 101 is handled: when groups are already shown it is just a
                // toast, and with none the list is swapped for the retry view. Other errors change
                // nothing.
                if (httpError != null && httpError.getErrorCode() == 101) {
                    if (adapter.getGroupCount() > 0) {
                        Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast
                                .LENGTH_SHORT).show();
                    } else {
                        setErrorView();
                    }


                }
            }

            @Override
            public void onProgress(int progress, int total) {
            }
        };
        httpTask.setShow_progressbar(show);
        HttpSetting httpSetting = new HttpSetting();
        // patient_id goes into the path; with the default 0, the path becomes
        // patients/0/recommend_doctors.
        httpSetting.setFunctionId("patients/" + patient_id + "/recommend_doctors");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    /**
     * Wraps the selection in a RecommendDoctorInfo and posts it as JSON to the same function the
     * fetch uses, with HTTP type 2.
     */
    private void recommend_doctors(final ArrayList<DoctorMemberInfo> doctors) {
        RecommendDoctorInfo recommend_info = new RecommendDoctorInfo();
        recommend_info.setDoctors(doctors);

        GsonBuilder gb = new GsonBuilder();
        // By default Gson writes characters such as <, >, &, = and ' as unicode escapes; turning
        // this off keeps them literal in the body.
        gb.disableHtmlEscaping();
        String recommend_string = gb.create().toJson(recommend_info);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {

            }

            public void onEnd(HttpResult httpResult) {
                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jSONObjectProxy = httpResult.getJsonObject();
                    int success = jSONObjectProxy.getIntOrNull("success");
                    String message = jSONObjectProxy.getStringOrNull("message");
                    // On success the selected doctors go back to the caller under the doctors key
                    // with RESULT_OK, and the screen closes.
                    if (success == 0) {
                        Intent intent = new Intent();
                        intent.putExtra("doctors", doctors);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getCurrentActivity(), message,
                                Toast.LENGTH_SHORT).show();
                    }

                }
            }

            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast
                            .LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int progress, int total) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(recommend_string);
        httpSetting.setFunctionId("patients/" + patient_id + "/recommend_doctors");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }

    /**
     * Builds a confirmation dialog from a custom layout that previews the chosen doctors; only the
     * OK button sends them.
     */
    private void showDialog(final ArrayList<DoctorMemberInfo> doctors) {

        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity())
                .create();
        // show must come before the window's content is set, because AlertDialog installs its own
        // layout when first shown and would replace a layout set earlier.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_card_confirm_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("确认发送以下名片给患者？");
        ImageView doctor_1_img = (ImageView) window
                .findViewById(R.id.doctor_1_img);
        ImageView doctor_2_img = (ImageView) window
                .findViewById(R.id.doctor_2_img);
        ImageView doctor_3_img = (ImageView) window
                .findViewById(R.id.doctor_3_img);
        ImageView doctor_4_img = (ImageView) window
                .findViewById(R.id.doctor_4_img);
        TextView doctor_1_name = (TextView) window
                .findViewById(R.id.doctor_1_name);
        TextView doctor_2_name = (TextView) window
                .findViewById(R.id.doctor_2_name);
        TextView doctor_3_name = (TextView) window
                .findViewById(R.id.doctor_3_name);
        TextView doctor_4_name = (TextView) window
                .findViewById(R.id.doctor_4_name);
        LinearLayout doctor_2_layout = (LinearLayout) window
                .findViewById(R.id.doctor_2_layout);
        LinearLayout doctor_3_layout = (LinearLayout) window
                .findViewById(R.id.doctor_3_layout);
        LinearLayout doctor_4_layout = (LinearLayout) window
                .findViewById(R.id.doctor_4_layout);
        // Slots fill from the front, and empty trailing slots go INVISIBLE so they keep their
        // space. With size 2, slots 3 and 4 are hidden, and slot 4 is hidden again by the last
        // branch; slot 1's layout is never hidden.
        int size = doctors.size();
        if (size > 0) {
            doctor_1_name.setText(doctors.get(0).getName());
            // Each slot gets its own ImageLoader and falls back to default_user_photo.
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_1_img, doctors.get(0)
                            .getAvatar_url(), null,
                    R.drawable.default_user_photo);
        }
        if (size > 1) {
            doctor_2_name.setText(doctors.get(1).getName());
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_2_img, doctors.get(1)
                            .getAvatar_url(), null,
                    R.drawable.default_user_photo);
        } else {
            doctor_2_layout.setVisibility(View.INVISIBLE);
            doctor_3_layout.setVisibility(View.INVISIBLE);
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }
        if (size > 2) {
            doctor_3_name.setText(doctors.get(2).getName());
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_3_img, doctors.get(2)
                            .getAvatar_url(), null,
                    R.drawable.default_user_photo);
        } else {
            doctor_3_layout.setVisibility(View.INVISIBLE);
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }
        if (size > 3) {
            doctor_4_name.setText(doctors.get(3).getName());
            ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_4_img, doctors.get(3)
                            .getAvatar_url(), null,
                    R.drawable.default_user_photo);
        } else {
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                // Sends the whole list passed in, including any doctors past the four previewed;
                // the dialog closes as soon as the request starts, before its result arrives.
                recommend_doctors(doctors);
                dlg.dismiss();
            }
        });
        cancle.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // let the dialog take focus and show the soft keyboard
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
