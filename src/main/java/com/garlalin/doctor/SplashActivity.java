/*
 * Shows a startup screen, then routes the user onward. With a stored token, ads of type splash_ad
 * for the stored user are read from the local database and flipped with fade animations, and their
 * durations are summed into a countdown; otherwise one built-in image is shown for two seconds
 * with the skip label hidden. A main-thread handler ticks the countdown once a second. At zero or
 * on a skip tap, startMainActivity picks the next screen from saved preferences and the local user
 * record, and logs out of the chat client and opens login when data is missing.
 */
package com.garlalin.doctor;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.garlalin.doctor.activity.BasicInformationActivity;
import com.garlalin.doctor.activity.LoginActivity;
import com.garlalin.doctor.bean.AdvertInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.text.DecimalFormat;
import java.util.List;

public class SplashActivity extends Activity {
    /**
     * Runs the countdown on the main looper; startMainActivity removes the tick and onDestroy
     * clears everything pending.
     */
    private Handler handler;
    private Runnable runnable;
    private TextView skip;
    private ViewFlipper viewFilpper;
    /**
     * Seconds left before leaving: initView sets it to 2 or to the sum of ad durations, and each
     * tick lowers it by one.
     */
    private int time = 0;
    /**
     * Seconds each ad stays on screen, used as the flip interval and split in half for the fade in
     * and fade out.
     */
    private float onceTime = 0f;
    private DecimalFormat df;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DPIUtils.setDensity(getResources().getDisplayMetrics().density);
        DPIUtils.setDefaultDisplay(getWindowManager().getDefaultDisplay());
        setContentView(R.layout.splash_layout);
        // initView must run before the countdown is scheduled because it sets time, and initData
        // must run before the first format call at the end of onCreate.
        initView();
        initData();
        handler = new Handler(getMainLooper());
        runnable = new Runnable() {
            @Override
            public void run() {
                // Each tick lowers time before showing it, so a start of 2 shows 01 after one
                // second and 00 after two, then leaves at that zero.
                time--;
                skip.setText("跳过" + df.format(time));
                if (time == 0) {
                    startMainActivity();
                    return;
                }
                // The tick reposts itself only while time is not zero, because the zero case
                // returns above without scheduling.
                handler.postDelayed(this, 1000);
            }
        };
        // The first tick is delayed, so the starting value set below stays on screen for a full
        // second.
        handler.postDelayed(runnable, 1000);
        skip.setText("跳过" + df.format(time));
    }

    private void initData() {
        // Two-digit pattern: 5 is shown as 05 and 12 as 12.
        df = new DecimalFormat("00");
    }

    private void initView() {
        skip = (TextView) findViewById(R.id.skip);
        skip.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                startMainActivity();
            }
        });
        viewFilpper = (ViewFlipper) findViewById(R.id.viewFlipper);
        // With no stored token, only the built-in image is shown and the skip label is hidden, so
        // the user waits the full two seconds.
        if (StringUtils.isEmpty(getUser_token())) {//还未登陆
            time = 2;
            viewFilpper.addView(getImageView(null, R.drawable.splash));
            skip.setVisibility(View.GONE);
        } else {
            AdvertInfo info = new AdvertInfo();
            info.setType("splash_ad");
            // The filter carries the ad type and the stored user id, which reads as 0 when none is
            // saved.
            info.setUser_id(getUser_id());
            List<AdvertInfo> infos = AdvertDBHelper.query(getApplicationContext(), info);
            if (infos != null && infos.size() > 0) {
                for (int index = 0; index < infos.size(); index++) {
                    viewFilpper.addView(getImageView(infos.get(index).getImage_url(), 0));
                    // Each ad adds its own duration, so ads of 3 and 5 seconds give a countdown of
                    // 8.
                    time += infos.get(index).getDuration();
                }
                if (infos.size() > 1) {
                    // time and the list size are both ints, so this is whole-number division: 8
                    // over 2 ads gives 4.0 seconds per ad.
                    onceTime = time / infos.size();
                } else {
                    onceTime = time;
                }
                AccelerateInterpolator accAlpha = new AccelerateInterpolator();
                AlphaAnimation inAlpha = new AlphaAnimation(0, 1);
                // Half of the per-ad time goes to each fade, so 4.0 seconds becomes 2000 ms in and
                // 2000 ms out.
                inAlpha.setDuration((int) ((onceTime / 2) * 1000));
                inAlpha.setInterpolator(accAlpha);
                AlphaAnimation outAlpha = new AlphaAnimation(1, 0);
                outAlpha.setDuration((int) ((onceTime / 2) * 1000));
                outAlpha.setInterpolator(accAlpha);
                viewFilpper.setInAnimation(inAlpha);
                viewFilpper.setOutAnimation(outAlpha);
                // onceTime is cast to int before the multiply, so 4.0 gives a 4000 ms flip
                // interval.
                viewFilpper.setFlipInterval((int) (onceTime) * 1000);
                viewFilpper.startFlipping();
                skip.setVisibility(View.VISIBLE);
            } else {
                // A null or empty ad list falls back to the same two-second built-in image as the
                // logged-out case.
                time = 2;
                viewFilpper.addView(getImageView(null, R.drawable.splash));
                skip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds a full-size, stretched image view; a non-empty path is loaded through ImageLoader,
     * otherwise the drawable id is set directly.
     */
    private ImageView getImageView(String path, int id) {
        ImageView image = new ImageView(this);
        image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        image.setScaleType(ImageView.ScaleType.FIT_XY);
        ImageLoader imageLoader = new ImageLoader(this);
        if (StringUtils.isEmpty(path)) {
            image.setImageResource(id);
        } else {
            imageLoader.displayImage(image, path, null, 0);
        }
        return image;
    }

    public void startMainActivity() {
        // Both the skip tap and the last tick end up here, so the flipper and the pending tick are
        // stopped first to keep the countdown from calling this a second time.
        viewFilpper.stopFlipping();
        handler.removeCallbacks(runnable);
        // The ad_popup_flag preference is reset to false on every exit through this method.
        getSharedPreferences("androidClient", MODE_PRIVATE).edit().putBoolean("ad_popup_flag", false).commit();
        // The stored user name and token must both be non-blank after trimming; otherwise the
        // session is cleared through go_to_login.
        if (getUser_name() != null && !"".equals(getUser_name().trim()) && getUser_token() != null && !"".equals(getUser_token().trim())) {
            UserProfileInfo info = UserDBHelper.getUser(getUser_name(), getApplicationContext());
            // A local user record with both chat account fields present is required; without it
            // the user is sent to login as well.
            if (info != null && info.getEasemob_account() != null && info.getEasemob_password() != null) {
                // A record in the init state goes to BasicInformationActivity, with the record
                // passed as the info extra.
                if ("init".equals(info.getState())) {
                    Intent intent = new Intent(SplashActivity.this, BasicInformationActivity.class);
                    intent.putExtra("info", info);
                    startActivity(intent);
                    finish();
                } else {
                    Intent intent = new Intent(SplashActivity.this, MainActivity.class);
                    // MainActivity is started only when this app's package owns the top task; if
                    // another app is in front, the splash just finishes.
                    if (!isApplicationToBackground(getApplicationContext())) {
                        startActivity(intent);
                        finish();
                    } else {
                        finish();
                    }
                }
            } else {
                go_to_login();
            }
        } else {
            go_to_login();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Each start spawns a new thread that loads data only when the chat client reports an
        // earlier login; failures are printed and ignored.
        new Thread(new Runnable() {
            public void run() {
                if (EMClient.getInstance().isLoggedInBefore()) {
                    try {
                        //ease mob SDK登录成功之后需要调用下面两个方法将会话列表和群组列表到内存
                        EMClient.getInstance().chatManager().loadAllConversations();
                        EMClient.getInstance().groupManager().loadAllGroups();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    @Override
    protected void onResume() {
        // Resume and pause are reported to JPush alongside the activity lifecycle.
        JPushInterface.onResume(this);
        super.onResume();
    }

    @Override
    protected void onPause() {
        JPushInterface.onPause(this);
        super.onPause();
    }

    private void go_to_login() {
        // The stored token is blanked first, so a later launch of this screen treats the user as
        // logged out.
        getSharedPreferences("androidClient", Context.MODE_PRIVATE)
                .edit().putString("token", "").commit();
        try {
            //退出appmob账号
            if (EMClient.getInstance().isLoggedInBefore()) {
                // Logout runs with a callback: success and error both end on LoginActivity, and
                // only success also resets the push alias.
                EMClient.getInstance().logout(true, new EMCallBack() {
                    @Override
                    public void onSuccess() {
                        JPushInterface.setAlias(SplashActivity.this, "nothing", null);
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }

                    @Override
                    public void onProgress(int progress, String status) {
                    }

                    @Override
                    public void onError(int code, String error) {
                        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
                        startActivity(intent);
                        finish();
                    }
                });
            } else {
                // Without an earlier chat login, or when starting the logout throws, login opens
                // directly.
                goToLogin();
            }
        } catch (Exception e) {
            goToLogin();
            e.printStackTrace();
        }
    }

    /**
     * 转向登录页面
     */
    private void goToLogin() {
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        finish();
    }

    public String getUser_name() {
        // Values come from the androidClient preference file; a missing name or token reads as an
        // empty string and a missing id as 0.
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("user_name", "");
    }

    public String getUser_token() {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getString("token", "");
    }

    public int getUser_id() {
        return getSharedPreferences("androidClient", Context.MODE_PRIVATE).getInt("user_id", 0);
    }

    /**
     * 判断该程序是否在后台运行
     */
    public boolean isApplicationToBackground(Context context) {
        ActivityManager am = (ActivityManager) context
                .getSystemService(Context.ACTIVITY_SERVICE);
        // Only the topmost task is requested, and a null or empty result counts as not in the
        // background.
        List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
        if (tasks != null && !tasks.isEmpty()) {
            ComponentName topActivity = tasks.get(0).topActivity;
            if (!topActivity.getPackageName().equals(context.getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 设置后退
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes this screen and ends the whole process; every key, back or not, is
        // reported as handled by returning true.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
            System.exit(0);
        }
        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A null token removes every pending callback and message, so no tick fires after the
        // activity is destroyed.
        handler.removeCallbacksAndMessages(null);
    }
}
