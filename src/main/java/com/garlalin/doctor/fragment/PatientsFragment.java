/*
 * Hosts a two-tab screen inside FrameActivity that switches between a message list (HomeFragment)
 * and a patient pane whose fragment type depends on the doctor's stored verification state.
 * onResume reloads the user profile from UserDBHelper, picks or replaces the patient-pane
 * fragment, updates the unread badge and shows the tab chosen by initTab through switchFragment,
 * which hides and shows child fragments in R.id.container_ly. Both add-patient buttons go through
 * preLoadQrcode, which either opens the verification prompt or starts loadQrCode; its HTTP
 * callback decodes a Base64 image and passes it to showQRcodeDialog. These three methods share the
 * show_qrcode flag so that preLoadQrcode does not start a second request while one is pending.
 */
package com.garlalin.doctor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.SearchClassifyActivity;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.config.ConstHttpProp;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.Base64;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.ImageUtil;
import com.garlalin.doctor.tool.JSONObjectProxy;
import com.garlalin.doctor.view.CircularImage;

public class PatientsFragment extends BaseFragment {

    private RadioButton message_btn, patient_btn;

    /**
     * Typed as BaseFragment because onResume swaps it among ContactFragment,
     * CertificationProcessFragment and GoAuthenticationFragment as the user's state changes; it
     * stays null until the first onResume.
     */
    private BaseFragment patientFragment;

    /**
     * Created on the first onResume and then kept for the life of this fragment.
     */
    private HomeFragment messageFragment;

    /**
     * Selected tab, 0 for messages and 1 for patients; onResume and onActivityResult read it, and
     * the tab buttons and setInitTab write it.
     */
    private int initTab = 0;

    private TextView session_message_num;

    private TextView patient_search;

    private LinearLayout patient_search_layout;

    /**
     * Set to true just before loadQrCode runs, and cleared on every result path of that request,
     * so repeated taps during a request are ignored.
     */
    private boolean show_qrcode;

    private TextView errorText;

    /**
     * Reloaded on each onResume; its state string drives both the patient pane and the
     * verification gate, and every use in this class except the QR dialog checks it for null.
     */
    private UserProfileInfo info;
    private ImageView add_patient;

    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        View view = inflater.inflate(R.layout.patients_fragment_layout, container, false);
        // Casts the host to FrameActivity, so attaching this fragment to any other activity throws
        // a ClassCastException; getCurrentActivity supplies the user name, id and unread counts
        // used below.
        setCurrentActivity((FrameActivity) getActivity());
        return view;
    }

    private void preLoadQrcode() {
        // 仅已认证的用户可以获取二维码，否则提示去认证
        if (info != null && "authenticated".equals(info.getState())) {
            // Only the exact state "authenticated" reaches here; a null profile or any other state
            // opens the verification prompt instead, e.g. "waiting_auth" shows the dialog whose
            // confirm button opens CertificationProcessActivity.
            if (!show_qrcode) {
                show_qrcode = true;
                loadQrCode();
            }
        } else {
            showConfirmDialogAuthed();
        }
    }

    public void showConfirmDialogAuthed() {
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        // Shown first so that the custom layout set next replaces the window content rather than
        // being overwritten when the dialog is created.
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title_t = (TextView) window.findViewById(R.id.title);
        title_t.setText("完成实名认证以使用该功能");
        title_t.setTextSize(20);
        TextView content_t = (TextView) window.findViewById(R.id.content);
        content_t.setText("为了保证信息的准确与安全，在您尚未通过实名认证时，暂不能使用该功能。");
        Button ok = (Button) window.findViewById(R.id.ok);
        Button cancle = (Button) window.findViewById(R.id.cancle);
        ok.setText("去认证");

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Routes by state: waiting_auth or auth_rejected open the certification progress
                // screen, init or base_info_updated open the start of verification, and any other
                // state, including a null profile, only closes the dialog.
                if (info != null && ("waiting_auth".equals(info.getState())
                        || "auth_rejected".equals(info.getState()))) {
                    Intent intent = new Intent(getCurrentActivity(),
                            CertificationProcessActivity.class);
                    startActivity(intent);
                } else if (info != null && ("init".equals(info.getState()) || "base_info_updated".equals(info.getState()))) {
                    Intent intent = new Intent(getCurrentActivity(),
                            GoAuthenticationActivity.class);
                    startActivity(intent);
                }
                dlg.dismiss();
            }
        });

        cancle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        // 添加flags与softInputMode使虚拟键盘与dialog紧贴
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        // Reset whenever the view is built, so a flag left set by an earlier view cannot block the
        // add-patient buttons.
        show_qrcode = false;
        add_patient = (ImageView) view.findViewById(R.id.search_btn);
        errorText = (TextView) view.findViewById(R.id.errorText);
        // Must run after errorText is bound, because setNetWorkState writes to it directly.
        setNetWorkState();
        add_patient.setImageResource(R.drawable.patient_add);
        add_patient.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preLoadQrcode();
            }
        });
        // The title-bar action and the search_btn image both start the same QR code flow.
        setTitleBtnRight(R.string.add_patient, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                preLoadQrcode();
            }
        });
        message_btn = (RadioButton) view.findViewById(R.id.message_btn);
        patient_btn = (RadioButton) view.findViewById(R.id.patient_btn);
        message_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Only the other button is unchecked by hand; initTab is updated so a later
                // onResume or onActivityResult sees the same tab.
                initTab = 0;
                patient_btn.setChecked(1 == initTab);
                switchFragment(patientFragment, messageFragment);

            }
        });
        patient_btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                initTab = 1;
                message_btn.setChecked(initTab == 0);
                switchFragment(messageFragment, patientFragment);
            }
        });
        patient_search_layout = (LinearLayout) view.findViewById(R.id.patient_search_layout);
        patient_search = (TextView) view.findViewById(R.id.patient_search);
        patient_search.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getCurrentActivity(), SearchClassifyActivity.class);
                startActivity(intent);

            }
        });

        session_message_num = (TextView) view.findViewById(R.id.session_message_num);
    }

    /**
     * 设置开始显示的tab
     */
    public void setInitTab(int initTab) {
        // Only stores the value; the buttons and visible pane change at the next onResume, and
        // onActivityResult uses it to decide whether to forward results.
        this.initTab = initTab;
    }

    /**
     * 设置消息总条数
     */
    public void setSession_message_num(int unread_session_msg_num) {

        // Zero or negative counts hide the badge; a count of 4 shows "4". Needs init to have bound
        // session_message_num first.
        if (unread_session_msg_num > 0) {
            session_message_num.setVisibility(View.VISIBLE);
            session_message_num.setText(unread_session_msg_num + "");
        } else {
            session_message_num.setVisibility(View.GONE);
        }

    }


    @Override
    public void onResume() {
        super.onResume();
        // Reloaded on each resume so a state change made in the verification screens takes effect
        // when the user returns.
        info = UserDBHelper.getUser(this.getCurrentActivity().getUser_name(),
                this.getCurrentActivity());
        message_btn.setChecked(initTab == 0);
        patient_btn.setChecked(1 == initTab);

        if (messageFragment == null) {
            messageFragment = new HomeFragment();
        }
        // First resume: a null profile or state, or "authenticated", gets ContactFragment with
        // search shown; waiting_auth and auth_rejected get CertificationProcessFragment, and init
        // and base_info_updated get GoAuthenticationFragment, both with search hidden. Any other
        // state leaves patientFragment null, which switchFragment then skips.
        if (patientFragment == null) {
            if (info == null || info.getState() == null) {
                patientFragment = new ContactFragment();
                patient_search_layout.setVisibility(View.VISIBLE);
            } else {
                if ("waiting_auth".equals(info.getState())
                        || "auth_rejected".equals(info.getState())) {
                    patientFragment = new CertificationProcessFragment();
                    patient_search_layout.setVisibility(View.GONE);
                } else if ("authenticated".equals(info.getState())) {
                    patientFragment = new ContactFragment();
                    patient_search_layout.setVisibility(View.VISIBLE);
                } else if ("init".equals(info.getState())
                        || "base_info_updated".equals(info.getState())) {
                    patientFragment = new GoAuthenticationFragment();
                    patient_search_layout.setVisibility(View.GONE);
                }
            }
        } else {
            // Later resumes replace the pane only when its type no longer matches the state; e.g.
            // moving from init to authenticated replaces a GoAuthenticationFragment with a new
            // ContactFragment and shows search.
            BaseFragment oldFragment = patientFragment;
            if (info == null || info.getState() == null) {
                // With no known state, only a GoAuthenticationFragment is swapped for
                // ContactFragment; other pane types are kept, and search is shown either way.
                if (patientFragment instanceof GoAuthenticationFragment) {
                    patientFragment = new ContactFragment();
                }
                patient_search_layout.setVisibility(View.VISIBLE);
            } else {
                if (("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState()))
                        && !(patientFragment instanceof CertificationProcessFragment)) {
                    patientFragment = new CertificationProcessFragment();
                    patient_search_layout.setVisibility(View.GONE);
                } else if ("authenticated".equals(info.getState()) && !(patientFragment instanceof ContactFragment)) {
                    patientFragment = new ContactFragment();
                    patient_search_layout.setVisibility(View.VISIBLE);
                } else if (("init".equals(info.getState()) || "base_info_updated".equals(info.getState()))
                        && !(patientFragment instanceof GoAuthenticationFragment)) {
                    patientFragment = new GoAuthenticationFragment();
                    patient_search_layout.setVisibility(View.GONE);
                }
            }
            // The old pane is removed from the child manager so it is not left hidden in
            // container_ly; the new pane is not yet added, so switchFragment adds it below.
            if (oldFragment != patientFragment && oldFragment.isAdded()) {
                getChildFragmentManager().beginTransaction().remove(oldFragment)
                        .commitAllowingStateLoss();
            }
        }


        // 设置消息的总条数
        int board_message_count = getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("board_message_" + getCurrentActivity().getUser_id(), 0);
        // Badge total is the activity's unread chat count plus a per-user board count stored under
        // "board_message_" followed by the user id, defaulting to 0; e.g. 3 unread and 2 board
        // messages show 5.
        setSession_message_num(getCurrentActivity().getUnreadMsgCountTotal() + board_message_count);

        // The buttons were just set from initTab, so for 0 or 1 exactly one branch runs; any other
        // value leaves both unchecked and switches nothing.
        if (message_btn.isChecked()) {
            switchFragment(patientFragment, messageFragment);
        }

        if (patient_btn.isChecked()) {
            switchFragment(messageFragment, patientFragment);
        }
    }

    /**
     * Does nothing when either fragment is null. Otherwise one transaction adds the target to
     * container_ly the first time and only shows it afterwards, and hides the source only if it is
     * attached, so both keep their state across switches. commitAllowingStateLoss lets this run
     * from onResume or a click after state has been saved without throwing.
     */
    public void switchFragment(BaseFragment from, BaseFragment to) {
        if (from == null || to == null) {
            return;
        }
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        if (!to.isAdded()) { // 如果to没有被add，那么先hide当前显示的fragment，然后再add
            if (from.isAdded()) {
                transaction.hide(from).add(R.id.container_ly, to).commitAllowingStateLoss();
            } else {
                transaction.add(R.id.container_ly, to).commitAllowingStateLoss();
            }
        } else if (from.isAdded()) { // 如果from和to都已经被add，那么先隐藏from，然后再显示to
            transaction.hide(from).show(to).commitAllowingStateLoss();
        } else {
            transaction.show(to).commitAllowingStateLoss();
        }
    }

    /**
     * 刷新患者消息和患者列表的界面数据
     */
    public void refreshUI() {
        // Each step checks its fragment for null, so calling this before the first onResume does
        // nothing.
        refreshMessage();
        refreshMessageHeader();
        refreshPatients();
    }

    public void refreshMessage() {
        if (messageFragment != null) {
            messageFragment.refresh();
        }
    }

    public void refreshMessageHeader() {
        if (messageFragment != null) {
            messageFragment.setHeaderData();
        }
    }

    public void refreshPatients() {
        // Only ContactFragment has a list to refresh; the verification panes are skipped.
        if (patientFragment != null && patientFragment instanceof ContactFragment) {
            ((ContactFragment) patientFragment).refresh();
        }
    }

    public void setNetWorkState() {
        // Maps the code stored under "onnection" (default -1): 2 hides errorText, 1 shows
        // network_unavailable, 0 shows service_unavailable, and any other value, including the
        // default, shows service_connecting.
        int Connection = this.getCurrentActivity()
                .getSharedPreferences("androidClient", Context.MODE_PRIVATE)
                .getInt("onnection", -1);
        if (Connection == 2)
            errorText.setVisibility(View.GONE);
        else if (Connection == 1) {
            errorText.setText(R.string.network_unavailable);
            errorText.setVisibility(View.VISIBLE);
        } else if (Connection == 0) {
            errorText.setText(R.string.service_unavailable);
            errorText.setVisibility(View.VISIBLE);
        } else {
            errorText.setText(R.string.service_connecting);
            errorText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 患者列表详情返回
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results are forwarded only while the patient tab is selected and it holds a
        // ContactFragment; otherwise only the base handling runs.
        if (initTab == 1) {
            if (patientFragment instanceof ContactFragment) {
                ((ContactFragment) patientFragment).onActivityResult(requestCode, resultCode, data);
            }
        }

    }

    private void showQRcodeDialog(Bitmap b) {
        // Reads the profile again for the name, hospital, department, title and avatar shown
        // beside the code.
        UserProfileInfo info = UserDBHelper.getUser(this.getCurrentActivity().getUser_name(),
                this.getCurrentActivity());
        AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.setCanceledOnTouchOutside(true);
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.qr_code_dialog_layout);
        TextView doctor_name = (TextView) window.findViewById(R.id.doctor_name);
        TextView doctor_title = (TextView) window.findViewById(R.id.doctor_title);
        doctor_name.setText(info.getName());
        TextView doctor_hospital = (TextView) window.findViewById(R.id.doctor_hospital);
        doctor_hospital.setText(info.getHospital());
        TextView doctor_department = (TextView) window.findViewById(R.id.doctor_postion);
        doctor_department.setText(info.getDepartment());
        doctor_title.setText(info.getTitle());
        CircularImage user_avatar = (CircularImage) window.findViewById(R.id.user_avatar);
        ImageLoader imageLoader = new ImageLoader(getCurrentActivity());
        imageLoader.displayImage(user_avatar, info.getAvatar_url(), null,
                R.drawable.default_user_photo);
        ImageView doctor_qr_code = (ImageView) window.findViewById(R.id.doctor_qr_code);

        doctor_qr_code.setImageBitmap(b);

        // 添加flags与softInputMode使虚拟键盘与dialog紧贴
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        // Cleared once the dialog is up, so the next tap on an add-patient button can request the
        // code again.
        show_qrcode = false;
    }

    public void loadQrCode() {
        // 异步获取二维码等数据
        UserProfileInfo info = UserDBHelper.getUser(this.getCurrentActivity().getUser_name(),
                this.getCurrentActivity());
        // onStart and onProgress are empty and the progress bar is turned off below, so the user
        // sees only the dialog or a toast once the request ends.
        HttpTask task = new HttpTask(getCurrentActivity()) {

            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(int resultCode, int percentage) {
            }

            @Override
            public void onEnd(HttpResult httpResult) {
                // Clears show_qrcode and returns.
                if (httpResult == null || httpResult.getJsonObject() == null) {
                    show_qrcode = false;
                    return;
                }
                JSONObjectProxy json = httpResult.getJsonObject();
                // A success value of 0 leads to the dialog; any other value shows the server's
                // message as a toast and clears the flag.
                int success = json.getIntOrNull("success");
                String message = json.getStringOrNull("message");
                if (success == 0) {
                    JSONObjectProxy datas = json.getJSONObjectOrNull("data");
                    if (datas != null) {
                        String qrcode = datas.getStringOrNull("qrcode");
                        // The qrcode field holds the image bytes as Base64; they are decoded and
                        // turned into a Bitmap for the dialog, which clears show_qrcode itself.
                        byte[] qrcode_data = Base64.decode(qrcode);
                        showQRcodeDialog(ImageUtil.getPicFromBytes(qrcode_data));
                    } else {
                        show_qrcode = false;
                    }
                } else {
                    Toast.makeText(getCurrentActivity(), message, Toast.LENGTH_SHORT).show();
                    show_qrcode = false;
                }
            }

            @Override
            public void onError(HttpError httpError) {

                show_qrcode = false;

                // Only error code 101 gets a toast; other errors, or a null error, only clear the
                // flag.
                if (null != httpError && httpError.getErrorCode() == 101) {
                    Toast.makeText(getCurrentActivity(), "网络连接错误，请稍后再试！", Toast.LENGTH_SHORT).show();
                }
            }
        };
        task.setShow_progressbar(false);
        HttpSetting setting = new HttpSetting();
        // The request path is built from the profile's qrcode_md5, so a stored profile for the
        // current user name is required here.
        setting.setFunctionId("doctors/qrcode/" + info.getQrcode_md5());
        setting.setUrl("https://api.medapp.example/dapi/v3/");
        setting.setType(ConstHttpProp.TYPE_JSON);
        // 缓存一年
        setting.setLocalFileCacheTime(31536000000L);
        setting.setCacheMode(ConstHttpProp.CACHE_MODE_AUTO);
        // Returns at once; the outcome arrives later in onEnd or onError.
        task.executes(setting);
    }

}
