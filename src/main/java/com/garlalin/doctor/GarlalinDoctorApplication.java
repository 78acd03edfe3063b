package com.garlalin.doctor;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;

import com.garlalin.doctor.config.UmentStatisticsSummary;
import com.garlalin.doctor.fragment.faceserver.BaseCall;
import com.garlalin.doctor.fragment.faceserver.CrashHandlerServer;
import com.garlalin.doctor.fragment.faceserver.ReqFactory;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMOptions;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The application: starts the IM client and its listeners, and holds the screen in front.
 */
public class GarlalinDoctorApplication extends Application {

	private static GarlalinDoctorApplication instance;

	/**
	 * The screen in front; each screen sets itself when it is created and resumed.
	 */
	private ActivityHandlerInterface ahi;

	public static GarlalinDoctorApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// SplashActivity asks the IM client whether a user is still logged in, so it is set up
		// before any screen starts.
		EMClient.getInstance().init(this, new EMOptions());
		ApplicationHelper.getInstance().init(this);
		UmentStatisticsSummary.setOpenActivityDurationTrack();
		registerActivityLifecycleCallbacks(new BackgroundWatcher());
		if (!(Thread.getDefaultUncaughtExceptionHandler() instanceof CrashReporter)) {
			Thread.setDefaultUncaughtExceptionHandler(new CrashReporter(Thread.getDefaultUncaughtExceptionHandler()));
		}
	}

	/**
	 * Keeps the started screens. When the last one that is not finishing stops, the app has gone
	 * to the background: that arms MainActivity's interstitial ad (ad_popup_flag), timed from
	 * ad_time.
	 */
	private static class BackgroundWatcher implements ActivityLifecycleCallbacks {
		private final List<Activity> started = new ArrayList<Activity>();

		@Override
		public void onActivityStarted(Activity activity) {
			started.add(activity);
		}

		@Override
		public void onActivityStopped(Activity activity) {
			started.remove(activity);
			for (Activity other : started) {
				if (!other.isFinishing()) {
					return;
				}
			}
			if (!activity.isChangingConfigurations()) {
				activity.getSharedPreferences("androidClient", Context.MODE_PRIVATE).edit().putBoolean("ad_popup_flag", true)
						.putLong("ad_time", System.currentTimeMillis()).commit();
			}
		}

		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
		}

		@Override
		public void onActivityResumed(Activity activity) {
		}

		@Override
		public void onActivityPaused(Activity activity) {
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
		}
	}

	public void setAhi(ActivityHandlerInterface ahi) {
		this.ahi = ahi;
	}

	public ActivityHandlerInterface getAhi() {
		return ahi;
	}

	/**
	 * Reports an uncaught exception through CrashHandlerServer (as the screen in front), waits up
	 * to 2 s for the request, then hands the exception on to the handler it replaced (or prints it).
	 */
	static class CrashReporter implements Thread.UncaughtExceptionHandler {
		private final Thread.UncaughtExceptionHandler next;

		CrashReporter(Thread.UncaughtExceptionHandler next) {
			this.next = next;
		}

		@Override
		public void uncaughtException(Thread thread, Throwable e) {
			ActivityHandlerInterface front = instance == null ? null : instance.getAhi();
			if (front != null) {
				StringWriter trace = new StringWriter();
				e.printStackTrace(new PrintWriter(trace));
				JSONObject json = new JSONObject();
				try {
					json.put("thread", thread.getName());
					json.put("log", trace.toString());
				} catch (JSONException ignored) {
				}
				final CountDownLatch sent = new CountDownLatch(1);
				ReqFactory.buildInterFace(front, CrashHandlerServer.class).sendCrash(json.toString(), new BaseCall<String>() {
					public void success(String message) {
						sent.countDown();
					}

					public void error(String message) {
						sent.countDown();
					}
				});
				try {
					sent.await(2, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			if (next != null) {
				next.uncaughtException(thread, e);
			} else {
				e.printStackTrace();
			}
		}
	}
}
