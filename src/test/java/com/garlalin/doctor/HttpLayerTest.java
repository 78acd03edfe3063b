/*
 * Tests the HTTP layer and the main tab frame. request() runs an anonymous HttpTask that stores
 * the parsed JSON from onEnd or the HttpError from onError in a two-slot array, then polls until
 * one slot is filled. The other tests go through screens: a wrong password shows the server's
 * message as a toast, and a stored token the server rejects is cleared and sends the user back to
 * login. The tab test checks that switching tabs hides the previous fragment and that a badge
 * count is set on one tab only.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.EditText;
import android.widget.RadioGroup;

import com.garlalin.doctor.activity.LoginActivity;
import com.garlalin.doctor.activity.PowerpointTemplateTypeActivity;
import com.garlalin.doctor.fragment.CooperationFragment;
import com.garlalin.doctor.fragment.PatientsFragment;
import com.garlalin.doctor.frame.TabBarButton;
import com.garlalin.doctor.http.HttpError;
import com.garlalin.doctor.http.HttpResult;
import com.garlalin.doctor.http.HttpSetting;
import com.garlalin.doctor.http.HttpTask;
import com.garlalin.doctor.tool.JSONObjectProxy;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

/** HttpTask against the stub server through the server_url setting, and the tab frame. */
public class HttpLayerTest extends AppTestBase {

	@Test
	public void answersAndFailuresReachTheTask() {
		signIn();
		// The login screen acts as the ActivityHandlerInterface host that the task reports to.
		LoginActivity host = launch(LoginActivity.class, null);
		// The code's URLs name another host; server_url sends them to the stub server.
		Object[] ok = request(host, "https://elsewhere.example/dapi/v3/doctors/levels");
		JSONObjectProxy json = (JSONObjectProxy) ok[0];
		// A success field of 0 with a non-empty data array is the shape of a good answer.
		assertEquals(Integer.valueOf(0), json.getIntOrNull("success"));
		assertTrue(json.getJSONArrayOrNull("data").length() > 0);
		// A web page is no JSON: error 101.
		Object[] page = request(host, "https://elsewhere.example/pages/help");
		assertNull(page[0]);
		// The page answers, but its body does not parse as JSON, so onError gets code 101 and
		// onEnd never runs.
		assertEquals(101, ((HttpError) page[1]).getErrorCode());
		// An address that is no URI can't be sent: error 101 as well.
		Object[] bad = request(host, "https://elsewhere.example/dapi/v3/groups?name=a b");
		// The space in the query makes the address fail URI parsing, which also gives code 101.
		assertEquals(101, ((HttpError) bad[1]).getErrorCode());
	}

	@Test
	public void serverErrorMessageIsShownAsToast() {
		// No signIn here; the seeded number with a wrong password gets an error answer from the
		// server.
		LoginActivity login = launch(LoginActivity.class, null);
		((EditText) login.findViewById(R.id.name_input)).setText(SEED_MOBILE);
		((EditText) login.findViewById(R.id.password_input)).setText("654321");
		login.findViewById(R.id.login_button).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowToast.getTextOfLatestToast() != null;
			}
		});
		assertEquals("手机号或密码错误", ShadowToast.getTextOfLatestToast());
		// The failed login starts no screen.
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	@Test
	public void expiredSignInSendsTheUserToLogin() {
		// A stored user with a token the server no longer accepts; opening any screen that makes a
		// request is enough to trigger the expiry path.
		prefs().edit().putString("user_name", SEED_MOBILE).putString("token", "stale").commit();
		PowerpointTemplateTypeActivity screen = launch(PowerpointTemplateTypeActivity.class, null);
		Intent next = nextStarted(screen);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("登录已过期，请重新登录", ShadowToast.getTextOfLatestToast());
		// The token is emptied rather than removed, so reading it with a null default gives "".
		assertEquals("", prefs().getString("token", null));
		assertTrue(screen.isFinishing());
	}

	@Test
	public void tabFrameSwitchesTabsAndBadgesThem() {
		MainActivity main = launch(MainActivity.class, signIn());
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.radio_group);
		assertEquals(5, tabs.getChildCount());
		Fragment patients = main.getCurrentFragment();
		assertTrue(patients instanceof PatientsFragment);
		// Clicking child 2 shows the cooperation fragment and hides the patients fragment instead
		// of removing it, so the same instance is still reachable.
		tabs.getChildAt(2).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(main.getCurrentFragment() instanceof CooperationFragment);
		assertFalse(main.getCurrentFragment().isHidden());
		assertTrue(patients.isHidden());
		// setStateController(2, 7) sets a badge count of 7 on tab 2 only; the neighbouring tab
		// keeps its own count.
		main.setStateController(2, 7);
		assertEquals(Integer.valueOf(7), ((TabBarButton) tabs.getChildAt(2)).getStateController().getNum());
		assertNotEquals(Integer.valueOf(7), ((TabBarButton) tabs.getChildAt(1)).getStateController().getNum());
	}

	/** Runs a GET and returns [the answer's JSON, the error]. */
	private Object[] request(ActivityHandlerInterface host, String url) {
		// Slot 0 receives the answer's JSON and slot 1 the error, so the caller can tell which
		// path the task took.
		final Object[] out = new Object[2];
		HttpTask task = new HttpTask(host) {
			public void onStart() {
			}

			public void onProgress(int progress, int max) {
			}

			public void onEnd(HttpResult result) {
				out[0] = result.getJsonObject();
			}

			public void onError(HttpError error) {
				out[1] = error;
			}
		};
		HttpSetting setting = new HttpSetting();
		setting.setUrl(url);
		// executes runs the request in the background; the wait ends as soon as either callback
		// has filled its slot.
		task.executes(setting);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return out[0] != null || out[1] != null;
			}
		});
		return out;
	}

}
