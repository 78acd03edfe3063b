package com.garlalin.doctor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.widget.EditText;

import com.garlalin.doctor.activity.LoginActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import stubserver.StubServer;

/**
 * Runs each test against a fresh stub server on 127.0.0.1, with the app's server_url setting
 * pointing at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
	public static final String SEED_MOBILE = "13800000000";
	public static final String SEED_PASSWORD = "123456";

	protected StubServer server;

	@Before
	public void startServer() {
		server = StubServer.start(0);
		prefs().edit().putString("server_url", server.getBaseUrl()).commit();
	}

	@After
	public void stopServer() {
		server.stop();
	}

	protected Context app() {
		return RuntimeEnvironment.getApplication();
	}

	protected SharedPreferences prefs() {
		return app().getSharedPreferences("androidClient", Context.MODE_PRIVATE);
	}

	/** Runs the main looper until cond holds: HttpTask answers arrive from a worker thread. */
	protected void waitFor(Callable<Boolean> cond) {
		long end = System.currentTimeMillis() + 15000;
		try {
			while (!cond.call()) {
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("timed out waiting");
				}
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
		} catch (AssertionError e) {
			throw e;
		} catch (Exception e) {
			throw new AssertionError(e);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the activity starts another screen and returns that intent. */
	protected Intent nextStarted(final Activity activity) {
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(activity).getNextStartedActivity();
				return next[0] != null;
			}
		});
		return next[0];
	}

	protected <T extends Activity> T launch(Class<T> cls, Intent intent) {
		if (intent == null) {
			intent = new Intent(app(), cls);
		}
		intent.setClass(app(), cls);
		ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
		shadowOf(Looper.getMainLooper()).idle();
		return c.get();
	}

	/** Signs in on LoginActivity with the seed account, as a user does; returns the screen it opens. */
	protected Intent signIn() {
		LoginActivity login = launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.name_input)).setText(SEED_MOBILE);
		((EditText) login.findViewById(R.id.password_input)).setText(SEED_PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		return nextStarted(login);
	}
}
