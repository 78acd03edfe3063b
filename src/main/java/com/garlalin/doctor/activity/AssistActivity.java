/*
 * Shows the doctors that can be recommended to one patient, grouped in an expandable list. The
 * user picks doctors, confirms them in a dialog and sends the choice to the server. patient_id
 * comes from the launching intent, and the user's role comes from the local user database. Both
 * are used by the GET in loadData and by the POST in recommend_doctors. loadData switches the
 * screen between the list, an empty view and a network-error view whose retry button calls
 * loadData again. A successful POST returns the chosen doctors under "doctors" with RESULT_OK and
 * finishes the activity.
 */
package com.garlalin.doctor.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ExpandableListView;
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
import com.garlalin.doctor.adapter.AssistAdapter;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.bean.RecommendDoctorInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.ArrayList;
import java.util.List;

public class AssistActivity extends BaseActivity {

    private ExpandableListView doctor_list;
    private Button send;
    private AssistAdapter adapter;
    private RelativeLayout error_layout;
    private ImageView error_img;
    private TextView error_text;
    private Button retry;
    /**
     * Defaults to 0 when the intent has no "patient_id" extra. It is placed in the URL path of
     * both requests.
     */
    private int patient_id;
    /**
     * Looked up once by the current user name. Its role is read on every load and send, with no
     * null check.
     */
    private UserProfileInfo userInfo;


    @Override
    protected void setCurrentContentView() {
        setContentView(R.layout.assist_layout);
    }

    @Override
    protected void init(Bundle savedInstanceState) {
        patient_id = getIntent().getIntExtra("patient_id", 0);
        userInfo = UserDBHelper.getUser(getCurrentActivity().getUser_name(), this);
        setTitleText("");
        setTitleLeftBtn(R.string.back, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
    }

    private void initView() {
           send = (Button)findViewById(R.id.send);
           doctor_list = (ExpandableListView)findViewById(R.id.doctor_list);
           // Child views inside the rows get focus first, and the list only takes focus when none
           // of them wants it.
           doctor_list.setDescendantFocusability(ExpandableListView.FOCUS_AFTER_DESCENDANTS);
           adapter = new AssistAdapter(this);
           doctor_list.setAdapter(adapter);
           // groups stay expanded; clicks on a group header are swallowed
           doctor_list.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
               @Override
                   public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                   return true;
               }
           });
           send.setOnClickListener(new View.OnClickListener() {
               @Override
               public void onClick(View v) {
                   // Selection state lives in the adapter. This activity only reads it when Send
                   // is pressed.
                   final ArrayList<DoctorMemberInfo> doctors = adapter.getSelect_doctor();
                   if (doctors != null && doctors.size() > 0) {
                       // Only a non-empty selection opens the confirmation dialog. An empty or
                       // null selection shows a toast instead.
                       showDialog(doctors);
                   } else {
                       Toast.makeText(getCurrentActivity(),"请选择要发送的医生",Toast.LENGTH_SHORT).show();

                   }
               }
           });
           initErrorView();
           loadData(true);
    }

    private void initErrorView() {
        error_layout = (RelativeLayout)findViewById(R.id.error_layout);
        error_img = (ImageView)findViewById(R.id.error_img);
        error_text = (TextView)findViewById(R.id.error_text);
        retry = (Button)findViewById(R.id.retry);
        // Retry repeats the initial load with the progress bar shown.
        retry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                loadData(true);
            }
        });

    }

    /**
     * Restores the normal screen after a successful load that produced at least one group.
     */
    private void disableErrorView() {
        doctor_list.setVisibility(View.VISIBLE);
        error_layout.setVisibility(View.GONE);
        send.setVisibility(View.VISIBLE);
    }

    /**
     * Network-error variant of the shared error layout. Unlike the empty view, it offers the retry
     * button.
     */
    private void setErrorView() {
        send.setVisibility(View.GONE);
        doctor_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("网络不给力");
        error_img.setImageResource(R.drawable.no_wifi);
        retry.setVisibility(View.VISIBLE);
    }

    /**
     * Shown when a successful reply leaves the adapter with no groups. Retry is hidden because the
     * server answered.
     */
    private void setEmptyView() {
        send.setVisibility(View.GONE);
        doctor_list.setVisibility(View.GONE);
        error_layout.setVisibility(View.VISIBLE);
        error_text.setText("无医生可推荐");
        error_img.setImageResource(R.drawable.empty);
        retry.setVisibility(View.GONE);
    }

    /**
     * flag only toggles the HttpTask progress bar. Both callers pass true.
     */
    private void loadData(boolean flag) {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (success == 0) {
                        JSONArrayPoxy data = jsonObject.getJSONArrayOrNull("data");
                        if (data != null) {

                            Gson gson = new Gson();
                            List<RecommendDoctorInfo> list = gson.fromJson(data.toString(), new TypeToken<List<RecommendDoctorInfo>>() {}.getType());
                            // A null or empty list leaves the adapter unchanged. The check below
                            // then uses whatever groups the adapter already had, so a reload that
                            // returns nothing after an earlier success keeps the old doctors on
                            // screen.
                            if (list != null && list.size()>0) {
                                adapter.setData(list);
                                // Expands group indices 0 through size-1. Since group clicks are
                                // swallowed, the groups stay open.
                                for(int i=0; i<list.size();i++) {
                                    doctor_list.expandGroup(i);
                                }
                            }
                        }
                        // For example, a first load returning [] leaves getGroupCount() at 0,
                        // which shows the empty view. A first load returning three groups shows
                        // the list and the Send button.
                        if (adapter.getGroupCount() > 0) {
                            disableErrorView();
                        } else {
                            setEmptyView();
                        }
                    } else {
                        // On a server-side failure only a toast is shown, and the visible views
                        // are left as they were.
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }


            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    // When doctors are already shown, a toast keeps them visible. With nothing
                    // loaded, the whole screen switches to the error view with retry.
                    if (adapter.getGroupCount() > 0) {
                        Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                    } else {
                        setErrorView();
                    }
                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }
        };
        httpTask.setShow_progressbar(flag);
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setFunctionId("patients/"+patient_id+"/recommend_doctors?role="+userInfo.getRole());
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);
    }

    private void recommend_doctors(final ArrayList<DoctorMemberInfo> doctors) {
        RecommendDoctorInfo info = new RecommendDoctorInfo();
        info.setDoctors(doctors);
        info.setRole(userInfo.getRole());
        GsonBuilder gb = new GsonBuilder();
        gb.disableHtmlEscaping();
        String json = gb.create().toJson(info);
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult httpResult) {

                if (httpResult != null && httpResult.getJsonObject() != null) {
                    JSONObjectProxy jsonObject = httpResult.getJsonObject();
                    int success = jsonObject.getIntOrNull("success");
                    String message = jsonObject.getStringOrNull("message");
                    if (success == 0) {
                        // Returns the same list that was posted, not data from the reply, and
                        // closes the screen only when success is 0.
                        Intent intent = new Intent();
                        intent.putExtra("doctors", doctors);
                        setResult(RESULT_OK, intent);
                        finish();
                    } else {
                        Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    }
                }


            }

            @Override
            public void onError(HttpError httpError) {
                if (httpError != null && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(),"网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }
        };
        HttpSetting httpSetting = new HttpSetting();
        httpSetting.setJsonParams(json);
        // Same path as the GET in loadData but without the role query parameter, since the role
        // travels in the body.
        httpSetting.setFunctionId("patients/"+patient_id+"/recommend_doctors");
        httpSetting.setUrl("https://api.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpSetting.setHttp_type(2);
        httpTask.executes(httpSetting);
    }
    /**
     * Confirmation dialog with four fixed doctor slots. Slots beyond the selection size are
     * hidden, and OK triggers the POST.
     */
    private void showDialog(final ArrayList<DoctorMemberInfo> doctors) {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        // The dialog is shown before its window content is replaced. AlertDialog installs its own
        // layout when first shown, so setting the content earlier would be overwritten.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_card_confirm_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText("确认发送以下名片给患者？");

        ImageView doctor_1_img = (ImageView) window.findViewById(R.id.doctor_1_img);
        ImageView doctor_2_img = (ImageView) window.findViewById(R.id.doctor_2_img);
        ImageView doctor_3_img = (ImageView) window.findViewById(R.id.doctor_3_img);
        ImageView doctor_4_img = (ImageView) window.findViewById(R.id.doctor_4_img);

        TextView doctor_1_name = (TextView) window.findViewById(R.id.doctor_1_name);
        TextView doctor_2_name = (TextView) window.findViewById(R.id.doctor_2_name);
        TextView doctor_3_name = (TextView) window.findViewById(R.id.doctor_3_name);
        TextView doctor_4_name = (TextView) window.findViewById(R.id.doctor_4_name);

        LinearLayout doctor_2_layout = (LinearLayout)window.findViewById(R.id.doctor_2_layout);
        LinearLayout doctor_3_layout = (LinearLayout)window.findViewById(R.id.doctor_3_layout);
        LinearLayout doctor_4_layout = (LinearLayout)window.findViewById(R.id.doctor_4_layout);

        ImageLoader imageLoader;
        // For example, with size 2 slots 1 and 2 are filled and slots 3 and 4 become INVISIBLE,
        // keeping their space. With more than 4 doctors only the first four appear, but the whole
        // list is still sent.
        int size = doctors.size();
        if (size > 0) {
            doctor_1_name.setText(doctors.get(0).getName());
            // A fresh ImageLoader is created for each filled slot, with default_user_photo passed
            // as the fallback image.
            imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_1_img, doctors.get(0).getAvatar_url(), null, R.drawable.default_user_photo);
        }
        if (size > 1) {
            doctor_2_name.setText(doctors.get(1).getName());
            imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_2_img, doctors.get(1).getAvatar_url(), null, R.drawable.default_user_photo);
        } else {
            // The size checks overlap, so a lower size hides the same later slots more than once.
            // The result depends only on the count.
            doctor_2_layout.setVisibility(View.INVISIBLE);
            doctor_3_layout.setVisibility(View.INVISIBLE);
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }

        if (size > 2) {
            doctor_3_name.setText(doctors.get(2).getName());
            imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_3_img, doctors.get(2).getAvatar_url(), null, R.drawable.default_user_photo);
        } else {
            doctor_3_layout.setVisibility(View.INVISIBLE);
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }

        if (size > 3) {
            doctor_4_name.setText(doctors.get(3).getName());
            imageLoader = new ImageLoader(getCurrentActivity());
            imageLoader.displayImage(doctor_4_img, doctors.get(3).getAvatar_url(), null, R.drawable.default_user_photo);
        } else {
            doctor_4_layout.setVisibility(View.INVISIBLE);
        }


        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes right after the request starts. The activity itself finishes
                // only if the server reply reports success.
                recommend_doctors(doctors);
                dlg.dismiss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // let the dialog take focus and input
        window.clearFlags(WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM | WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // Asks for the soft keyboard to be visible while the dialog is up.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }
}
