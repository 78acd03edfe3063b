/*
 * Shows a doctor's certification progress as a three-step timeline (submitted, waiting for review,
 * result) and fills each step's caption from a server request. When the view is created, initView
 * binds the widgets and calls loadAuth, which fetches a list of status records and writes each
 * record's comment into the label for its step. On every resume, setView reads the user's state
 * from the local user database and sets the connector colours, the result icon and text, and the
 * retry button to match. The retry button opens real-name authentication, and an OK result from it
 * reloads the captions.
 */
package com.garlalin.doctor.fragment;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.RealNameAuthenticationActivity;
import com.garlalin.doctor.bean.AuthStatusInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONArrayPoxy;
import com.garlalin.doctor.tool.JSONObjectProxy;

import java.util.List;

/**
 * 认证状态
 *
 */
public class CertificationProcessFragment extends BaseFragment {
    private ImageView certification_submit_img;
    private ImageView certification_wait_img;
    private ImageView certification_result_img;
    private View certification_submit_view;//第一横线
    private View certification_wait_view1;//第二横线
    private View certification_wait_view2;//第三横线
    private View certification_result_view;//第四横线
    private TextView certification_submit_status;//第一层状态
    private TextView certification_wait_status;//第二层状态
    private TextView certification_result_status;//第三层状态
    private TextView certification_result;//认证结果
    private UserProfileInfo doctor;
    private Button retry_certification; //重新认证按钮
    private RelativeLayout title;
    /**
     * Matched in the switch in onActivityResult. It must stay final with a constant initializer to
     * be usable as a case label.
     */
    private final int realNameAuthenticationRequestCode = 2;

    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        // Passes false for attachToRoot because the fragment machinery adds the returned view to
        // the container itself.
        View view = inflater.inflate(R.layout.certification_process_layout, container, false);
        // The host must be a FrameActivity or this cast throws. Later calls reach the host, its
        // user name and the HTTP context through getCurrentActivity.
        setCurrentActivity((FrameActivity) getActivity());
        return view;
    }

    @Override
    protected void init(View rootView, Bundle savedInstanceState) {
        // Only binds widgets and starts the caption request here. The state-dependent styling
        // waits for onResume.
        initView(rootView);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, not just the first, so the timeline is redrawn from the stored
        // state after returning from another screen.
        setView();
    }

    private void initView(View view) {
        title = (RelativeLayout) view.findViewById(R.id.title);
        title.setVisibility(View.GONE);
        certification_submit_img = (ImageView) view.findViewById(R.id.certification_submit_img);
        certification_wait_img = (ImageView) view.findViewById(R.id.certification_wait_img);
        certification_result_img = (ImageView) view.findViewById(R.id.certification_result_img);
        certification_submit_status = (TextView) view.findViewById(R.id.certification_submit_status);
        certification_wait_status = (TextView) view.findViewById(R.id.certification_wait_status);
        certification_result_status = (TextView) view.findViewById(R.id.certification_result_status);
        certification_result = (TextView) view.findViewById(R.id.certification_result);
        certification_submit_view = view.findViewById(R.id.certification_submit_view);
        certification_wait_view1 = view.findViewById(R.id.certification_wait_view1);
        certification_wait_view2 = view.findViewById(R.id.certification_wait_view2);
        certification_result_view = view.findViewById(R.id.certification_result_view);
        retry_certification = (Button) view.findViewById(R.id.retry_certification);
        retry_certification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), RealNameAuthenticationActivity.class);
                // Called on the fragment rather than the activity, so the result is delivered to
                // this fragment's onActivityResult with this request code.
                startActivityForResult(intent, realNameAuthenticationRequestCode);
            }
        });
        // Captions are requested once per view creation, and again only after a successful
        // re-authentication.
        loadAuth();
    }

    private void setView() {
        // The user record is re-read from the database on each call, so a state saved elsewhere
        // shows up on the next resume.
        doctor = UserDBHelper.getUser(getCurrentActivity().getUser_name(),
                getCurrentActivity());
        // Each comparison calls equals on the literal, so a null state matches no branch. Any
        // unlisted state leaves the widgets as the layout or the previous call set them.
        if ("waiting_auth".equals(doctor.getState())) {
            setWaitView();
        } else if ("authenticated".equals(doctor.getState())) {
            setResultView();
        } else if ("auth_rejected".equals(doctor.getState())) {
            setFailView();
        }
    }

    //等待审核状态
    private void setWaitView() {
        // Pending review: the first three connectors are enabled, the final one is disabled, and
        // the result step is shown as not yet reached. Its comment and the retry button are
        // hidden.
        certification_result.setText("审核结果");
        certification_result.setTextColor(getResources().getColor(R.color.item_text_color));
        certification_result_img.setImageResource(R.drawable.certification_succed_status);
        certification_submit_view.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view1.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view2.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_result_view.setBackgroundColor(getResources().getColor(R.color.certification_disable_color));
        certification_result_img.setEnabled(false);
        certification_result_status.setVisibility(View.GONE);
        retry_certification.setVisibility(View.GONE);
    }

    //审核通过状态
    private void setResultView() {
        // Approved: all four connectors are enabled and the result text is highlighted. The result
        // icon, the result comment's visibility and the retry button are left as they were.
        certification_result.setText("审核成功");
        certification_result.setTextColor(getResources().getColor(R.color.hilight_text_color));
        certification_submit_view.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view1.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view2.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_result_view.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_result_img.setEnabled(true);
    }

    //审核未通过状态
    private void setFailView() {
        // Rejected: the retry button, the fail icon and the result comment are shown, and all four
        // connectors are enabled.
        retry_certification.setVisibility(View.VISIBLE);
        certification_result.setText("审核失败");
        certification_result.setTextColor(getResources().getColor(R.color.hilight_text_color));
        certification_result_img.setImageResource(R.drawable.certification_fail_status);
        certification_submit_view.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view1.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_wait_view2.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_result_view.setBackgroundColor(getResources().getColor(R.color.certification_enable_color));
        certification_result_img.setEnabled(true);
        certification_result_status.setVisibility(View.VISIBLE);
    }

    private void loadAuth() {
        HttpTask httpTask = new HttpTask(getCurrentActivity()) {
            @Override
            public void onStart() {

            }

            @Override
            public void onEnd(HttpResult result) {
                // A null result or a missing JSON body is ignored silently, leaving the captions
                // from the layout.
                if (result != null && result.getJsonObject() != null) {
                    JSONObjectProxy object = result.getJsonObject();
                    int success = object.getIntOrNull("success");
                    JSONArrayPoxy array = object.getJSONArrayOrNull("data");
                    // Captions are applied only when success is 0 and data is a non-empty array.
                    if (success == 0 && null != array && array.length() > 0) {
                        Gson gson = new Gson();
                        // The TypeToken keeps the generic element type, so Gson builds
                        // AuthStatusInfo objects rather than untyped maps.
                        List<AuthStatusInfo> authStatuses = gson.fromJson(array.toString(), new TypeToken<List<AuthStatusInfo>>() {
                        }.getType());
                        if (authStatuses != null && authStatuses.size()>0){
                            // Records are applied in array order, so a later record with the same
                            // status overwrites an earlier one. The authenticated and rejected
                            // records both write the result caption, so whichever comes last wins.
                            // Other statuses are skipped.
                            for (AuthStatusInfo authStatusInfo : authStatuses){
                                if ("init".equals(authStatusInfo.getStatus())){
                                    certification_submit_status.setText(authStatusInfo.getComment());
                                }else if ("waiting_auth".equals(authStatusInfo.getStatus())){
                                    certification_wait_status.setText(authStatusInfo.getComment());
                                }else if ("authenticated".equals(authStatusInfo.getStatus())){
                                    certification_result_status.setText(authStatusInfo.getComment());
                                }else if ("auth_rejected".equals(authStatusInfo.getStatus())){
                                    certification_result_status.setText(authStatusInfo.getComment());
                                }
                            }
                        }
                    }

                }
            }

            @Override
            public void onProgress(int total, int progress) {

            }

            @Override
            public void onError(HttpError error) {
                // A toast is shown only for error code 101. Every other error, or a null error,
                // fails silently.
                if (error != null && error.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Hides the progress indicator, so the request runs in the background while the timeline
        // is already visible.
        httpTask.setShow_progressbar(false);
        HttpSetting httpSetting = new HttpSetting();
        // The function id is combined with the base URL set next, and the response is requested as
        // JSON, which onEnd reads through getJsonObject.
        httpSetting.setFunctionId("doctors/auth");
        httpSetting.setUrl("https://work.clinic-service.example/dapi/v3/");
        httpSetting.setType(ConstHttpProp.TYPE_JSON);
        httpTask.executes(httpSetting);

    }

    /**
     * 重新认证返回后刷新认证状态
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A cancelled or failed authentication leaves the captions unchanged. Only the captions
        // are reloaded here, while the state styling is refreshed by onResume.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case realNameAuthenticationRequestCode:
                    loadAuth();
                    break;
            }
        }
        // Called after the local handling so the base class still sees every result, including
        // unmatched request codes.
        super.onActivityResult(requestCode, resultCode, data);
    }
}
