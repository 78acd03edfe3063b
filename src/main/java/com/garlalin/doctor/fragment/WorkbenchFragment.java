/*
 * Builds a workbench screen with an auto-rotating banner, a grid of feature cards and patient
 * statistics with two dial charts, all filled from a UserProfileInfo read from UserDBHelper in
 * init. init builds the card list before initWorkView hands it to the grid adapter. Each onResume
 * reads flags from the "androidClient" preferences to show or clear the red circles on the
 * schedule and warning cards, prunes cards and refreshes the numbers. A java.util.Timer sends a
 * message every 5 seconds to bannerHandler, which moves the pager on unless mIsUserTouched is set;
 * onPause cancels the task and onDestroy cancels the timer.
 */
package com.garlalin.doctor.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.FrameActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ArticleListActivity;
import com.garlalin.doctor.activity.BulletinBoardActivity;
import com.garlalin.doctor.activity.CertificationProcessActivity;
import com.garlalin.doctor.activity.ClinicDoctorsActivity;
import com.garlalin.doctor.activity.ClinicGroupActivity;
import com.garlalin.doctor.activity.CloudocAssistantActivity;
import com.garlalin.doctor.activity.ExceptionalWarningActivity;
import com.garlalin.doctor.activity.GoAuthenticationActivity;
import com.garlalin.doctor.activity.MassSelectPatientActivity;
import com.garlalin.doctor.activity.ReplySettingActivity;
import com.garlalin.doctor.activity.ScheduleActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.adapter.BannerImgAdapter;
import com.garlalin.doctor.adapter.WorkbenchCardAdapter;
import com.garlalin.doctor.bean.DashboardInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.bean.WorkbenchCardBean;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.DialChartView;
import com.garlalin.doctor.view.MyGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class WorkbenchFragment extends BaseFragment{
    /**
     * Code sent by BannerTimerTask. handleMessage never checks msg.what, so any message that
     * reaches bannerHandler moves the banner on.
     */
    public static final int AUTOBANNER_CODE = 0x00001001;
    private RelativeLayout banner_ly;
    private LinearLayout dot_layout;
    private MyGridView workbench_card;
    private ViewPager viewpager_banner;
    private BannerImgAdapter bannerImgAdapter;
    private UserProfileInfo info;
    /**
     * Overwritten on every tick from the pager's current item, so it holds no state from one tick
     * to the next.
     */
    private int mBannerPosition;
    /**
     * The card beans are kept as fields so the click handler and onResume can toggle red circles
     * on the same instances the grid shows, and so setPatientsView can remove cards by reference.
     */
    private WorkbenchCardBean workbenchMassAssistant;
    private WorkbenchCardBean workbenchPatientEdu;
    private WorkbenchCardBean workbenchFollowPlan;
    private WorkbenchCardBean workbenchFreeClinicLive;
    private WorkbenchCardBean workbenchReplySetting;
    private WorkbenchCardBean workbenchSchedulsceManagement;
    private WorkbenchCardBean workbenchBulletinBoard;
    private WorkbenchCardBean workbenchExceptionalWarning;
    private WorkbenchCardBean workbenchClinicGroup;
    private WorkbenchCardBean workbenchMyClinic;
    private WorkbenchCardBean workbenchCloudAssistant;
    /**
     * This list instance is given to WorkbenchCardAdapter. setPatientsView removes cards from it,
     * and the red-circle methods redraw the grid through the adapter.
     */
    private List<WorkbenchCardBean> workbenchInfoList;
    private WorkbenchCardAdapter workbenchCardAdapter;
    /**
     * Created lazily in startBannerTimer and reused across resume cycles; only onDestroy cancels
     * it and sets it to null.
     */
    private Timer timer;
    private BannerTimerTask mBannerTimerTask;
    /**
     * True while a finger is on the banner and after onPause; bannerHandler skips auto-advance
     * while it is set.
     */
    private boolean mIsUserTouched = false;
    private LinearLayout patients_layout;
    private TextView patients_total;
    private TextView patients_active;
    private TextView patients_new_add;
    private DialChartView glucose_dial_chart;
    private DialChartView hypertension_dial_chart;
    private LinearLayout glucose_layout,hypertension_layout;
    private ImageView patients_count_tooltips;
    private ImageView patients_active_tooltips;
    private ImageView patients_add_tooltips;
    private ImageView glucose_tooltips,hypertension_tooltips;
    @Override
    protected View setCurrentContentView(LayoutInflater inflater, ViewGroup container) {
        // attachToRoot is false because the fragment returns the view and the container attaches
        // it itself.
        View view=inflater.inflate(R.layout.workbench_layout, container,false);
        // The cast assumes the host activity is a FrameActivity; any other host throws
        // ClassCastException here.
        setCurrentActivity((FrameActivity) getActivity());
        return view;
    }

    @Override
    protected void init(View view, Bundle savedInstanceState) {
        // Must run first, because initWorkView builds the adapter from workbenchInfoList.
        initWorkbenchInfo();
        setPageTitle(R.string.workbench);
        initBannerView(view);
        initWorkView(view);
        // Only wires up the patient views; their values are written later, in onResume through
        // setPatientsView.
        initPatientsNumView(view);
    }

    private void initWorkbenchInfo() {
        workbenchInfoList=new ArrayList<WorkbenchCardBean>();
        workbenchMassAssistant =new WorkbenchCardBean("群发助手", R.drawable.mass_assistant,false);
        workbenchPatientEdu=new WorkbenchCardBean("患教资料", R.drawable.patient_edu,false);
        workbenchFollowPlan =new WorkbenchCardBean("随访计划", R.drawable.follow_plan,false);
        workbenchFreeClinicLive =new WorkbenchCardBean("义诊直播", R.drawable.free_clinic_live,false);
        workbenchReplySetting=new WorkbenchCardBean("回复设置", R.drawable.reply_setting,false);
        workbenchSchedulsceManagement=new WorkbenchCardBean("日程管理", R.drawable.schedule_management,false);
        workbenchBulletinBoard =new WorkbenchCardBean("公告栏", R.drawable.workbench_bulletin_board,false);
        workbenchExceptionalWarning =new WorkbenchCardBean("异常预警", R.drawable.workbench_exceptional_warning,false);
        workbenchClinicGroup=new WorkbenchCardBean("诊所集团", R.drawable.clinic_group,false);
        workbenchMyClinic=new WorkbenchCardBean("我的诊所", R.drawable.myclinic,false);
        workbenchCloudAssistant=new WorkbenchCardBean("医生助理", R.drawable.cloudoc_assistant,false);
        workbenchInfoList.add(workbenchMassAssistant);
        workbenchInfoList.add(workbenchPatientEdu);
        workbenchInfoList.add(workbenchFollowPlan);
        workbenchInfoList.add(workbenchFreeClinicLive);
        workbenchInfoList.add(workbenchReplySetting);
        workbenchInfoList.add(workbenchSchedulsceManagement);
        workbenchInfoList.add(workbenchBulletinBoard);
        workbenchInfoList.add(workbenchExceptionalWarning);
        workbenchInfoList.add(workbenchClinicGroup);
        workbenchInfoList.add(workbenchMyClinic);
        workbenchInfoList.add(workbenchCloudAssistant);
    }

    private void initBannerView(View view) {
        banner_ly=(RelativeLayout) view.findViewById(R.id.banner_ly);
        dot_layout=(LinearLayout) view.findViewById(R.id.dot_layout);
        viewpager_banner=(ViewPager) view.findViewById(R.id.viewpager_banner);
        //为viewpager添加适配器完成初始化控件
        bannerImgAdapter=new BannerImgAdapter(getCurrentActivity());
        viewpager_banner.setAdapter(bannerImgAdapter);
        viewpager_banner.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }
            @Override
            public void onPageSelected(int position) {
                // The modulo maps a pager position onto a dot index; with 3 dots, page 4 selects
                // dot 1. The child-count check avoids a division by zero when no dots were
                // created.
                if (dot_layout != null && dot_layout.getChildCount() > 0) {
                    setSelectPager(position % dot_layout.getChildCount());
                }
            }
            @Override
            public void onPageScrollStateChanged(int arg0) {
            }
        });
        viewpager_banner.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // DOWN and MOVE mark the banner as held, which pauses auto-advance; UP and CANCEL
                // release it.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_MOVE:
                        mIsUserTouched = true;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        mIsUserTouched = false;
                        break;
                }
                // Returning false leaves the event unconsumed, so the ViewPager still handles the
                // swipe itself.
                return false;
            }
        });
        viewpager_banner.setCurrentItem(0);
        // info is read only when a user name is set, and the banner data only when its row exists.
        if(getCurrentActivity().getUser_name() != null){
            info= UserDBHelper.getUser(getCurrentActivity().getUser_name(), getCurrentActivity());
            if (info != null) {
                initBannerData();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Dots exist only when there are at least two banners, so a single banner never starts the
        // timer. Resetting mIsUserTouched undoes the true value that onPause sets.
        if (dot_layout != null && dot_layout.getChildCount()>1) {
            startBannerTimer();
            mIsUserTouched = false;
        }
        // The flag is read under a plain key and under a key with the user id appended; either one
        // being true shows the schedule card's red circle.
        if (getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getBoolean("schedule_item", false)
                || getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getBoolean("schedule_item" + getCurrentActivity().getUser_id(), false)) {
            getCurrentActivity().setStateController(1, 10000);
            setRedCircle();
        }
        if (getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getBoolean("record_alert_", false)
                || getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).getBoolean("record_alert_" + getCurrentActivity().getUser_id(), false)) {
            getCurrentActivity().setStateController(1,10000);
            setWarningRedCircle();
        }
        // Runs after both flag checks, so it sees the circle state just set; when neither card
        // shows a circle, it calls setStateController with 0 instead of 10000.
        if(!workbenchExceptionalWarning.isShow_red_circle()&&!workbenchSchedulsceManagement.isShow_red_circle()){
            getCurrentActivity().setStateController(1,0);
        }
        // A card whose circle was not set above is cleared here; each of these calls also redraws
        // the grid.
        if(!workbenchSchedulsceManagement.isShow_red_circle()){
            destroyRedCircle();
        }
        if(!workbenchExceptionalWarning.isShow_red_circle()){
            destroyWarningRedCircle();
        }
        // Runs on every resume, so card pruning and the statistics follow the profile loaded in
        // init.
        setPatientsView();
    }

    private void initWorkView(View view) {
        workbench_card=(MyGridView) view.findViewById(R.id.workbench_card);
        workbenchCardAdapter=new WorkbenchCardAdapter(getCurrentActivity(),workbenchInfoList);
        workbench_card.setAdapter(workbenchCardAdapter);
        workbench_card.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Dispatch compares the card title against the same literals used in
                // initWorkbenchInfo, so a title changed in only one place stops that card from
                // responding. Position can't be used, because setPatientsView removes cards and
                // shifts the positions after them.
                WorkbenchCardBean workbenchInfo=workbenchCardAdapter.getItem(position);
                if("群发助手".equals(workbenchInfo.getTitle())){
                    // Only the state "authenticated" opens the feature; every other state,
                    // including a null state, shows the certification dialog.
                    if("authenticated".equals(info.getState())){
                        Intent intent=new Intent(getCurrentActivity(), MassSelectPatientActivity.class);
                        startActivity(intent);
                    }else{
                        showConfirmDialogAuthed();
                    }
                }else if("患教资料".equals(workbenchInfo.getTitle())){
                    Intent intent=new Intent(getCurrentActivity(), ArticleListActivity.class);
                    startActivity(intent);
                }else if("随访计划".equals(workbenchInfo.getTitle())){
                    if("authenticated".equals(info.getState())) {
                        // An empty follow-up URL shows a toast instead of opening the web view.
                        if(!StringUtils.isEmpty(info.getFollow_ups_url())) {
                            Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                            intent.putExtra("url", info.getFollow_ups_url());
                            intent.putExtra("title", "随访计划");
                            intent.putExtra("need_verify",true);
                            startActivity(intent);
                        }else{
                            Toast.makeText(getCurrentActivity(),"随机模板待定",Toast.LENGTH_SHORT).show();
                        }
                    }else{
                        showConfirmDialogAuthed();
                    }
                }else if("义诊直播".equals(workbenchInfo.getTitle())){
                    // This card has no authentication check; it needs only a non-empty live-room
                    // URL.
                    if(!StringUtils.isEmpty(info.getLive_rooms_url())) {
                        Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                        intent.putExtra("url", info.getLive_rooms_url());
                        intent.putExtra("title", "义诊直播");
                        intent.putExtra("need_verify",true);
                        startActivity(intent);
                    }else{
                        Toast.makeText(getCurrentActivity(),"义诊直播待定",Toast.LENGTH_SHORT).show();
                    }
                }else if("回复设置".equals(workbenchInfo.getTitle())){
                    Intent intent=new Intent(getCurrentActivity(), ReplySettingActivity.class);
                    startActivity(intent);
                }else if("日程管理".equals(workbenchInfo.getTitle())){
                    // Both preference keys are cleared before launching, so the next onResume
                    // won't bring the circle back. The bean is cleared too, but the grid only
                    // redraws when onResume calls destroyRedCircle.
                    getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putBoolean("schedule_item",false).commit();
                    getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putBoolean("schedule_item" + getCurrentActivity().getUser_id(),false).commit();
                    Intent intent=new Intent(getCurrentActivity(), ScheduleActivity.class);
                    workbenchSchedulsceManagement.setShow_red_circle(false);
                    startActivity(intent);
                }else if("公告栏".equals(workbenchInfo.getTitle())){
                    if("authenticated".equals(info.getState())){
                        Intent intent=new Intent(getCurrentActivity(), BulletinBoardActivity.class);
                        startActivity(intent);
                    }else{
                        showConfirmDialogAuthed();
                    }
                }else if("异常预警".equals(workbenchInfo.getTitle())){
                    if("authenticated".equals(info.getState())){
                        // The warning flags are cleared only on the authenticated path; an
                        // unauthenticated tap leaves the red circle in place.
                        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putBoolean("record_alert_",false).commit();
                        getCurrentActivity().getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putBoolean("record_alert_" + getCurrentActivity().getUser_id(),false).commit();
                        Intent intent=new Intent(getCurrentActivity(), ExceptionalWarningActivity.class);
                        workbenchExceptionalWarning.setShow_red_circle(false);
                        startActivity(intent);
                    }else{
                        showConfirmDialogAuthed();
                    }
                }else if("诊所集团".equals(workbenchInfo.getTitle())){
                    Intent intent=new Intent(getCurrentActivity(), ClinicGroupActivity.class);
                    startActivity(intent);
                }else if("我的诊所".equals(workbenchInfo.getTitle())){
                    Intent intent = new Intent(getCurrentActivity(), ClinicDoctorsActivity.class);
                    startActivity(intent);
                }else if("医生助理".equals(workbenchInfo.getTitle())){
                    if("authenticated".equals(info.getState())){
                        Intent intent=new Intent(getCurrentActivity(), CloudocAssistantActivity.class);
                        startActivity(intent);
                    }else{
                        showConfirmDialogAuthed();
                    }
                }
            }
        });
    }

    public void showConfirmDialogAuthed(){
        // show() is called before setContentView so the custom layout set on the window is not
        // replaced by the dialog's own layout, which is installed the first time it is shown.
        final AlertDialog dlg=new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window=dlg.getWindow();
        window.setContentView(R.layout.dialog_layout);
        TextView title=(TextView) window.findViewById(R.id.title);
        title.setText("完成实名认证以使用该功能");
        title.setTextSize(20);
        TextView content=(TextView) window.findViewById(R.id.content);
        content.setText("为了保证信息的准确与安全，在您尚未通过实名认证时，暂不能使用该功能。");
        Button ok=(Button) window.findViewById(R.id.ok);
        Button cancle=(Button) window.findViewById(R.id.cancle);
        ok.setText("去认证");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // waiting_auth and auth_rejected open CertificationProcessActivity; init and
                // base_info_updated open GoAuthenticationActivity; any other state only dismisses
                // the dialog.
                if ("waiting_auth".equals(info.getState()) || "auth_rejected".equals(info.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), CertificationProcessActivity.class);
                    startActivity(intent);
                } else if ("init".equals(info.getState()) || "base_info_updated".equals(info.getState())) {
                    Intent intent = new Intent(getCurrentActivity(), GoAuthenticationActivity.class);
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
        // Clearing these flags lets the dialog window take focus and input-method focus, and the
        // soft-input mode asks for the keyboard to be shown.
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    private void initPatientsNumView(View view) {
        patients_layout=(LinearLayout) view.findViewById(R.id.patients_layout);
        // The empty listener makes the layout clickable, so taps on it are handled here and go
        // nowhere.
        patients_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        patients_total=(TextView) view.findViewById(R.id.patients_total);
        patients_active=(TextView) view.findViewById(R.id.patients_active);
        patients_new_add=(TextView) view.findViewById(R.id.patients_new_add);
        glucose_layout=(LinearLayout) view.findViewById(R.id.glucose_layout);
        glucose_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With an empty URL the tap does nothing, with no message to the user.
                if (!StringUtils.isEmpty(info.getMonthly_satisfied_glucose_records_rate_url())) {
                    Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                    intent.putExtra("url", info.getMonthly_satisfied_glucose_records_rate_url());
                    intent.putExtra("title", "血糖达标率(30天内)");
                    intent.putExtra("need_verify",true);
                    startActivity(intent);
                }
            }
        });
        hypertension_layout=(LinearLayout) view.findViewById(R.id.hypertension_layout);
        hypertension_layout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!StringUtils.isEmpty(info.getMonthly_satisfied_hypertension_records_rate_url())) {
                    Intent intent = new Intent(getCurrentActivity(), SimpleWebView.class);
                    intent.putExtra("url", info.getMonthly_satisfied_hypertension_records_rate_url());
                    intent.putExtra("title", "血压达标率(30天内)");
                    intent.putExtra("need_verify",true);
                    startActivity(intent);
                }
            }
        });
        glucose_dial_chart=(DialChartView) view.findViewById(R.id.glucose_dial_chart);
        hypertension_dial_chart=(DialChartView) view.findViewById(R.id.hypertension_dial_chart);
        patients_count_tooltips = (ImageView) view.findViewById(R.id.patients_count_tooltips);
        patients_active_tooltips = (ImageView) view.findViewById(R.id.patients_active_tooltips);
        patients_add_tooltips = (ImageView) view.findViewById(R.id.patients_add_tooltips);
        patients_count_tooltips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tooltip text for each help icon comes from info.getTooltips().
                showDialog("累计患者", info.getTooltips().getPatients_count());
            }
        });
        patients_active_tooltips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("活跃患者", info.getTooltips().getActive_patients_count());
            }
        });
        patients_add_tooltips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("新增患者",info.getTooltips().getMonthly_patients_count());
            }
        });
        glucose_tooltips = (ImageView) view.findViewById(R.id.glucose_tooltips);
        hypertension_tooltips= (ImageView) view.findViewById(R.id.hypertension_tooltips);
        glucose_tooltips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("血糖达标率", info.getTooltips().getMonthly_satisfied_glucose_records_rate());
            }
        });
        hypertension_tooltips.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDialog("血压达标率", info.getTooltips().getMonthly_satisfied_hypertension_records_rate());
            }
        });
    }

    private void setPatientsView() {
        // With no profile loaded, the cards and statistics keep their layout defaults.
        if (info == null) {
            return;
        }
        // Cards are removed by reference; List.remove returns false when a card is already gone,
        // so repeated resumes are harmless. Removed cards never come back while this fragment
        // lives, because the list is built only once, in init.
        if (1 != info.getHas_corp()){
            workbenchInfoList.remove(workbenchClinicGroup);
        }
        if(!"leader".equals(info.getRole())){
            workbenchInfoList.remove(workbenchMyClinic);
        }
        if(info.getAnnouncements()==null){
            workbenchInfoList.remove(workbenchBulletinBoard);
        }
        // Concatenating with "" passes a String; setText(int) would treat the count as a string
        // resource id.
        patients_total.setText(""+info.getPatients_count());
        patients_active.setText(""+info.getActive_patients_count());
        patients_new_add.setText(""+info.getMonthly_patients_count());
        glucose_dial_chart.setPercent(info.getMonthly_satisfied_glucose_records_rate());
        // The rate is a fraction: 0.856 becomes 85.6, "%.0f" rounds it to "86", and the dial shows
        // "86%". setPercent gets the raw fraction.
        glucose_dial_chart.setText(String.format("%.0f",(info.getMonthly_satisfied_glucose_records_rate()*100f))+"%");
        hypertension_dial_chart.setPercent(info.getMonthly_satisfied_hypertension_records_rate());
        hypertension_dial_chart.setText(String.format("%.0f",(info.getMonthly_satisfied_hypertension_records_rate()*100f))+"%");
    }

    private void initBannerData() {
        List<DashboardInfo> dashboardInfos=info.getDashboard_banners();
        // A null or empty banner list leaves the adapter without data and the banner in its layout
        // state.
        if(dashboardInfos!=null&&dashboardInfos.size()>0) {
            bannerImgAdapter.setData(dashboardInfos);
            if (dashboardInfos.size() > 1) {
                // Each dot is a 15dp square converted to pixels, while the padding of 10 is in raw
                // pixels.
                int width = DPIUtils.dip2px(15);
                // Old dots are removed first so repeated calls don't add duplicate indicators.
                dot_layout.removeAllViews();
                ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(width, width);
                for (int i = 0; i < dashboardInfos.size(); i++) {
                    ImageView imageView = new ImageView(getCurrentActivity());
                    imageView.setPadding(10, 10, 10, 10);
                    imageView.setLayoutParams(params);
                    imageView.setImageResource(R.drawable.dot_select);
                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    imageView.setSelected(false);
                    dot_layout.addView(imageView);
                }
                // Selects the first dot to match setCurrentItem(0) in initBannerView.
                dot_layout.getChildAt(0).setSelected(true);
                dot_layout.setVisibility(View.VISIBLE);
                banner_ly.setVisibility(View.VISIBLE);
            }
        }
    }

    private void setSelectPager(int position){
        // Out-of-range indexes are ignored; otherwise every dot is deselected and exactly one is
        // selected.
        if(position<0||position>=dot_layout.getChildCount())
            return;
        for (int i=0;i<dot_layout.getChildCount();i++){
            dot_layout.getChildAt(i).setSelected(false);
        }
        dot_layout.getChildAt(position).setSelected(true);
    }

    private void refreshWorkbenchAdapter(){
        workbenchCardAdapter.notifyDataSetChanged();
    }

    /**
     * Marks the schedule card and redraws the grid so the red circle appears at once.
     */
    public void setRedCircle() {
        workbenchSchedulsceManagement.setShow_red_circle(true);
        refreshWorkbenchAdapter();
    }

    public void destroyRedCircle() {
        workbenchSchedulsceManagement.setShow_red_circle(false);
        refreshWorkbenchAdapter();
    }

    private void setWarningRedCircle() {
        workbenchExceptionalWarning.setShow_red_circle(true);
        refreshWorkbenchAdapter();
    }

    private void destroyWarningRedCircle() {
        workbenchExceptionalWarning.setShow_red_circle(false);
        refreshWorkbenchAdapter();
    }

    private void showDialog(String titleValue,String tipsValue) {
        // Uses the same show-then-setContentView order as showConfirmDialogAuthed, with a
        // one-button layout that only dismisses.
        final AlertDialog dlg = new AlertDialog.Builder(getCurrentActivity()).create();
        dlg.show();
        Window window = dlg.getWindow();
        window.setContentView(R.layout.dialog_one_bt_layout);
        TextView title = (TextView) window.findViewById(R.id.title);
        title.setText(titleValue);
        TextView content = (TextView) window.findViewById(R.id.content);
        content.setText(tipsValue);
        Button ok = (Button) window.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dlg.dismiss();
            }
        });
        window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
    }

    Handler bannerHandler = new Handler(new Handler.Callback() {

        @Override
        public boolean handleMessage(Message msg) {
            // The modulo by the adapter count wraps from the last page to the first; with 3 pages
            // and current item 2, the next item is 0.
            if (!mIsUserTouched) {
                mBannerPosition = viewpager_banner.getCurrentItem();
                mBannerPosition = (mBannerPosition + 1) % bannerImgAdapter.getCount();
                viewpager_banner.setCurrentItem(mBannerPosition);
            }
            return true;
        }
    });


    private void startBannerTimer() {
        // Any previous task is cancelled and a fresh one is scheduled, because a cancelled
        // TimerTask cannot be scheduled again. This also stops repeated onResume calls from
        // stacking tasks. The first tick comes after 5000 ms and then every 5000 ms.
        try {
            if (timer == null)
                timer = new Timer();
            if (mBannerTimerTask != null)
                mBannerTimerTask.cancel();
            mBannerTimerTask = new BannerTimerTask(bannerHandler);
            if (timer != null && mBannerTimerTask != null)
                timer.schedule(mBannerTimerTask, 5000, 5000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * run() executes on the Timer's background thread and only sends a message, so the pager
     * change runs on the handler's looper thread.
     */
    public class BannerTimerTask extends TimerTask {

        Handler handler;

        public BannerTimerTask(Handler handler) {
            this.handler = handler;
        }

        @Override
        public void run() {
            handler.sendEmptyMessage(AUTOBANNER_CODE);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Setting the flag makes any tick already queued skip the page change while the fragment
        // is paused.
        mIsUserTouched = true;
        if (null != mBannerTimerTask) {
            mBannerTimerTask.cancel();
            mBannerTimerTask = null;
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // cancel stops the timer thread, purge drops cancelled tasks, and setting the field to
        // null lets startBannerTimer create a new Timer if needed.
        if (null != timer) {
            timer.cancel();
            timer.purge();
            timer = null;
        }
    }
}
