package com.garlalin.doctor;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;

import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.garlalin.doctor.activity.LoginActivity;
import com.garlalin.doctor.config.UmentStatisticsSummary;
import com.garlalin.doctor.http.HttpState;
import com.garlalin.doctor.tool.ActivityCollector;

import java.util.HashMap;
import java.util.Map;

/**
 * Base of every screen with the shared title bar. It registers itself as the application's
 * current screen, reads the logged-in user from the "androidClient" preferences and keeps one
 * progress modal per screen in stateMap.
 */
public abstract class BaseActivity extends FragmentActivity implements ActivityHandlerInterface,
		UmentStatisticsSummary.UmentStatisticsListener {

	/**
	 * The shared progress modal of each screen. An entry keeps its screen until RemoveHttpState
	 * or onDestroy drops it.
	 */
	public static Map<ActivityHandlerInterface, HttpState> stateMap = new HashMap<ActivityHandlerInterface, HttpState>();

	private Handler handler;
	private TextView title_text;
	private Button left_btn;
	protected Button right_btn;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Registered before anything else, so code reached from here already sees this screen.
		GarlalinDoctorApplication.getInstance().setAhi(this);
		super.onCreate(savedInstanceState);
		handler = new Handler();
		// The tab host stays out of the collector, so finishAll returns to the main tabs.
		if (!(this instanceof FrameActivity)) {
			ActivityCollector.addActivity(this);
		}
		setCurrentContentView();
		// Several layouts have their own header; missing title views are tolerated.
		title_text = (TextView) findViewById(R.id.title_text);
		left_btn = (Button) findViewById(R.id.left_btn);
		right_btn = (Button) findViewById(R.id.right_btn);
		init(savedInstanceState);
	}

	@Override
	protected void onResume() {
		GarlalinDoctorApplication.getInstance().setAhi(this);
		super.onResume();
		startStatistics();
	}

	@Override
	protected void onPause() {
		endStatistics();
		super.onPause();
	}

	/** Usage statistics: the screen's class names the page. */
	public void startStatistics() {
		UmentStatisticsSummary.activityStart(this, getClass());
	}

	public void endStatistics() {
		UmentStatisticsSummary.activityEnd(this, getClass());
	}

	@Override
	protected void onDestroy() {
		stateMap.remove(this);
		ActivityCollector.removeActivity(this);
		super.onDestroy();
	}

	protected abstract void setCurrentContentView();

	protected abstract void init(Bundle savedInstanceState);

	@Override
	public Handler getHandler() {
		return handler;
	}

	@Override
	public BaseActivity getCurrentActivity() {
		return this;
	}

	@Override
	public HttpState getHttpState() {
		return stateMap.get(this);
	}

	@Override
	public void AddHttpState(HttpState state) {
		stateMap.put(this, state);
	}

	@Override
	public void RemoveHttpState() {
		stateMap.remove(this);
	}

	private SharedPreferences getClientPreferences() {
		return getSharedPreferences("androidClient", Context.MODE_PRIVATE);
	}

	@Override
	public int getUser_id() {
		return getClientPreferences().getInt("user_id", 0);
	}

	@Override
	public String getUser_name() {
		return getClientPreferences().getString("user_name", "");
	}

	@Override
	public String getUser_token() {
		return getClientPreferences().getString("token", "");
	}

	@Override
	public void setUser_id(int user_id) {
		getClientPreferences().edit().putInt("user_id", user_id).commit();
	}

	@Override
	public void setUser_name(String user_name) {
		getClientPreferences().edit().putString("user_name", user_name).commit();
	}

	@Override
	public void setUser_token(String token) {
		getClientPreferences().edit().putString("token", token).commit();
	}

	/**
	 * Logs out: the token is cleared first, so a later launch finds none even if the chat logout
	 * fails. Success and error both end on the login screen, with the back stack cleared.
	 */
	@Override
	public void go_to_login() {
		getClientPreferences().edit().putString("token", "").commit();
		try {
			if (EMClient.getInstance().isLoggedInBefore()) {
				EMClient.getInstance().logout(true, new EMCallBack() {
					@Override
					public void onSuccess() {
						JPushInterface.setAlias(BaseActivity.this, "nothing", null);
						goToLoginScreen();
					}

					@Override
					public void onProgress(int progress, String status) {
					}

					@Override
					public void onError(int code, String message) {
						goToLoginScreen();
					}
				});
			} else {
				goToLoginScreen();
			}
		} catch (Exception e) {
			e.printStackTrace();
			goToLoginScreen();
		}
	}

	private void goToLoginScreen() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Intent intent = new Intent(BaseActivity.this, LoginActivity.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});
	}

	public void setTitleText(int resId) {
		if (title_text != null) {
			title_text.setText(resId);
		}
	}

	public void setTitleText(String text) {
		if (title_text != null) {
			title_text.setText(text == null ? "" : text);
		}
	}

	public void setTitleLeftBtn(int resId, OnClickListener listener) {
		if (left_btn == null) {
			return;
		}
		left_btn.setVisibility(View.VISIBLE);
		// Only the back label gets the arrow icon.
		if (resId == R.string.back) {
			left_btn.setCompoundDrawables(getBtnCompoundDrawable(R.drawable.arrow_back), null, null, null);
		}
		left_btn.setText(resId);
		left_btn.setOnClickListener(listener);
	}

	public void setTitleBtnRight(int resId, OnClickListener listener) {
		if (right_btn == null) {
			return;
		}
		right_btn.setCompoundDrawables(null, null, null, null);
		right_btn.setText(resId);
		right_btn.setOnClickListener(listener);
		right_btn.setVisibility(View.VISIBLE);
	}

	/**
	 * The icon is put on right_btn itself, so hiding right_btn hides it too.
	 */
	public void setImageTitleBtnRight(int drawableRes, OnClickListener listener) {
		if (right_btn == null) {
			return;
		}
		right_btn.setText("");
		right_btn.setCompoundDrawables(getBtnCompoundDrawable(drawableRes), null, null, null);
		right_btn.setOnClickListener(listener);
		right_btn.setVisibility(View.VISIBLE);
	}

	public void setTitleBtnRightVisibility(int visibility) {
		if (right_btn != null) {
			right_btn.setVisibility(visibility);
		}
	}

	/**
	 * A disabled right button takes no clicks and shows grey text.
	 */
	public void setRightEnable(boolean enable) {
		if (right_btn == null) {
			return;
		}
		right_btn.setEnabled(enable);
		right_btn.setClickable(enable);
		right_btn.setTextColor(getResources().getColor(
				enable ? R.color.title_text_color : R.color.item_gray_text_color));
	}

	public Button getBtnRight() {
		return right_btn;
	}

	/**
	 * Target of android:onClick="back" in layouts.
	 */
	public void back(View v) {
		finish();
	}

	private Drawable getBtnCompoundDrawable(int id) {
		Drawable drawable = getResources().getDrawable(id);
		// setCompoundDrawables does not size the drawable itself.
		drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
		return drawable;
	}

	/** Callable from any thread (upload workers report through it); the toast shows on the UI thread. */
	public void showLongToast(final String text) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(BaseActivity.this, text, Toast.LENGTH_LONG).show();
			}
		});
	}

	public void putBooleanToPreference(String key, boolean value) {
		getClientPreferences().edit().putBoolean(key, value).commit();
	}

	public boolean getBooleanFromPreference(String key, boolean defValue) {
		return getClientPreferences().getBoolean(key, defValue);
	}

	public void hideSoftKeyboard() {
		View focus = getCurrentFocus();
		if (focus != null) {
			InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
			if (imm != null) {
				imm.hideSoftInputFromWindow(focus.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
			}
		}
	}

	/**
	 * Runs r on the UI thread; callable from any thread.
	 */
	public void post(Runnable r) {
		handler.post(r);
	}

	/**
	 * Starts cls with the given extras (null for none). The intent of this screen stays as it is.
	 */
	public void setIntent(Class<?> cls, Bundle extras) {
		Intent intent = new Intent(this, cls);
		if (extras != null) {
			intent.putExtras(extras);
		}
		startActivity(intent);
	}
}
