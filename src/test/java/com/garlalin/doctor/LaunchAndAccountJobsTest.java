/*
 * Drives the launch, sign-in, registration, password recovery, settings, about and crash-report
 * flows through Robolectric activities that talk to a stub server. The tests check which screen
 * each step starts, what it writes to the shared preferences and what it writes to the user
 * database. Each test swaps System.out for a stream into console, which is process-wide, so lines
 * printed by the server's threads land there too. printed() then scans console by regex to read
 * the verification codes sent and to confirm crash reports. The tests chain screens by launching
 * each started Intent themselves and poll with waitFor wherever work finishes off the main thread.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.garlalin.doctor.activity.AboutActivity;
import com.garlalin.doctor.activity.BasicInformationActivity;
import com.garlalin.doctor.activity.ChangePasswordActivity;
import com.garlalin.doctor.activity.CustomerServiceActivity;
import com.garlalin.doctor.activity.LoginActivity;
import com.garlalin.doctor.activity.RegisterActivity;
import com.garlalin.doctor.activity.ResetPasswordActivity;
import com.garlalin.doctor.activity.RetrievePasswordActivity;
import com.garlalin.doctor.activity.SettingActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.database.UserDBHelper;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.time.Duration;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Jobs J01-J04 and J14-J16 (launch, sign-in and account screens), and J79 (crash report). */
public class LaunchAndAccountJobsTest extends AppTestBase {

	/**
	 * Seed account that signs in with SEED_PASSWORD; j01_launchWithInitStateOpensBasicInformation
	 * expects it to lead launch to the basic-information screen instead of the main one.
	 */
	private static final String INIT_MOBILE = "13800000003";

	/** What the stub server prints (verification codes, crash reports), as a user reads its console. */
	private final ByteArrayOutputStream console = new ByteArrayOutputStream();
	/**
	 * The stream that was System.out before the test; restoreConsole puts it back so later tests
	 * and the runner stop writing into this test's buffer.
	 */
	private PrintStream realOut;

	@Before
	public void watchConsole() {
		realOut = System.out;
		// Autoflush is on, and the buffer only grows during a test, so a later printed() call sees
		// everything written so far.
		System.setOut(new PrintStream(console, true));
	}

	@After
	public void restoreConsole() {
		System.setOut(realOut);
	}

	@Test
	public void j01_launchWithoutTokenOpensLogin() {
		// With no token in the preferences, the splash screen falls through to the login screen.
		assertEquals(LoginActivity.class.getName(), splashTarget());
	}

	@Test
	public void j01_launchSignedInOpensMain() {
		// signIn leaves a token behind, which makes the splash screen open the main screen.
		signIn();
		assertEquals(MainActivity.class.getName(), splashTarget());
	}

	@Test
	public void j01_launchWithInitStateOpensBasicInformation() {
		signInAs(INIT_MOBILE, SEED_PASSWORD);
		assertEquals(BasicInformationActivity.class.getName(), splashTarget());
	}

	@Test
	public void j02_signIn() {
		LoginActivity login = launch(LoginActivity.class, null);
		type(login, R.id.name_input, SEED_MOBILE);
		type(login, R.id.password_input, "654321");
		login.findViewById(R.id.login_button).performClick();
		// A wrong password shows the error toast and stores no token; the preference default is
		// "", so an empty string means nothing was saved.
		waitForToast("手机号或密码错误");
		assertEquals("", prefs().getString("token", ""));

		// the number as typed with spaces around it, and the right password
		type(login, R.id.name_input, " " + SEED_MOBILE + " ");
		type(login, R.id.password_input, SEED_PASSWORD);
		login.findViewById(R.id.login_button).performClick();
		Intent next = nextStarted(login);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertFalse(prefs().getString("token", "").isEmpty());
		// The stored user name equals the bare number, so the padded input was trimmed before it
		// was kept and looked up.
		assertEquals(SEED_MOBILE, prefs().getString("user_name", ""));
		assertEquals(SEED_MOBILE, UserDBHelper.getUser(SEED_MOBILE, app()).getMobile_num());
		// the self contact is kept under the account signing in, not the one stored before
		assertEquals("王明", UserDaoFriendAndGroups.getEaseUser("doctor_1", SEED_MOBILE).getNick());
		// The main screen, built from the very intent login started, must come up with a fragment
		// showing.
		assertNotNull(launch(MainActivity.class, next).getCurrentFragment());
	}

	@Test
	public void j03_registerAccount() {
		LoginActivity login = launch(LoginActivity.class, null);
		login.findViewById(R.id.register).performClick();
		// Registration is started for a result, which login receives back at the end of this test
		// and acts on.
		Intent req = shadowOf(login).getNextStartedActivityForResult().intent;
		RegisterActivity register = launch(RegisterActivity.class, req);

		register.findViewById(R.id.agreement).performClick();
		Intent agreement = shadowOf(register).getNextStartedActivity();
		// The agreement link passes its title as an extra, and SimpleWebView shows that extra in
		// its title bar.
		assertEquals("软件许可协议", agreement.getStringExtra("title"));
		SimpleWebView web = launch(SimpleWebView.class, agreement);
		assertEquals("软件许可协议", ((TextView) web.findViewById(R.id.title_text)).getText().toString());

		String mobile = "13900000009";
		type(register, R.id.user_name, mobile);
		// Asks the server to send a code; smsCode then waits until the server prints it for this
		// number.
		register.findViewById(R.id.retry).performClick();
		type(register, R.id.sms_input, smsCode(mobile));
		type(register, R.id.password, "abc123");
		((CheckBox) register.findViewById(R.id.check_agreement)).setChecked(true);
		register.findViewById(R.id.register).performClick();
		waitFor(finished(register));
		assertEquals(Activity.RESULT_OK, shadowOf(register).getResultCode());
		assertEquals(mobile, prefs().getString("user_name", ""));
		// A newly registered account is stored in the local database with the state "init".
		assertEquals("init", UserDBHelper.getUser(mobile, app()).getState());

		// Hands RESULT_OK back to the pending registration request; login reacts by opening the
		// basic-information screen for the new account.
		shadowOf(login).receiveResult(req, Activity.RESULT_OK, new Intent());
		Intent next = shadowOf(login).getNextStartedActivity();
		assertEquals(BasicInformationActivity.class.getName(), next.getComponent().getClassName());
		launch(BasicInformationActivity.class, next);
	}

	@Test
	public void j04_retrievePassword() {
		String mobile = "13800000001";
		LoginActivity login = launch(LoginActivity.class, null);
		login.findViewById(R.id.forget_password).performClick();
		RetrievePasswordActivity retrieve = launch(RetrievePasswordActivity.class,
				shadowOf(login).getNextStartedActivity());
		type(retrieve, R.id.user_name, mobile);
		// out of the server's reach the request fails, and the code can be asked for again
		prefs().edit().putString("server_url", "http://127.0.0.1:1").commit();
		final View retry = retrieve.findViewById(R.id.retry);
		retry.performClick();
		// The request to the unreachable port fails, and the wait ends only once that failure has
		// made the retry button clickable again.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return retry.isClickable();
			}
		});
		// With the server URL restored, the second request reaches the stub server and a code is
		// printed.
		prefs().edit().putString("server_url", server.getBaseUrl()).commit();
		retry.performClick();
		type(retrieve, R.id.sms_input, smsCode(mobile));
		retrieve.findViewById(R.id.next).performClick();
		// Submitting a valid code starts the reset screen and finishes the retrieve screen.
		Intent next = nextStarted(retrieve);
		assertTrue(retrieve.isFinishing());

		ResetPasswordActivity reset = launch(ResetPasswordActivity.class, next);
		type(reset, R.id.password, "newpass1");
		type(reset, R.id.repeat_password, "newpass1");
		reset.findViewById(R.id.right_btn).performClick();
		waitFor(finished(reset));

		// Signing in with the new password reaches the main screen, so the reset took effect on
		// the server.
		assertEquals(MainActivity.class.getName(), signInAs(mobile, "newpass1").getComponent().getClassName());
	}

	@Test
	public void j14_settingsCustomerServiceAndSwitchAccount() {
		SettingActivity setting = openSetting();

		// The toggle is switched with real touch events through tap rather than performClick, and
		// it must persist the notification preference as true.
		tap(setting.findViewById(R.id.togglebtn));
		assertTrue(prefs().getBoolean("notify_on_new_msg", false));

		setting.findViewById(R.id.customer_service_phone).performClick();
		CustomerServiceActivity service = launch(CustomerServiceActivity.class,
				shadowOf(setting).getNextStartedActivity());
		service.findViewById(R.id.customer_service_phone).performClick();
		// Calling customer service asks for confirmation first; only after OK is an ACTION_CALL
		// intent started with the service number.
		confirmDialog();
		Intent dial = shadowOf(service).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, dial.getAction());
		assertEquals("tel:4000000000", dial.getDataString());

		// Switching account, once confirmed, clears the token and opens login, and a fresh launch
		// then also goes to login.
		setting.findViewById(R.id.switch_account).performClick();
		confirmDialog();
		Intent next = nextStarted(setting);
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		assertEquals("", prefs().getString("token", ""));
		assertEquals(LoginActivity.class.getName(), splashTarget());
	}

	@Test
	public void j15_changePassword() {
		SettingActivity setting = openSetting();
		setting.findViewById(R.id.change_password).performClick();
		ChangePasswordActivity change = launch(ChangePasswordActivity.class,
				shadowOf(setting).getNextStartedActivity());
		// The token before the change; a successful password change must leave a different token
		// stored.
		String oldToken = prefs().getString("token", "");
		type(change, R.id.password, "changed9");
		type(change, R.id.repeat_password, "changed9");
		change.findViewById(R.id.right_btn).performClick();
		waitFor(finished(change));
		assertFalse(oldToken.equals(prefs().getString("token", "")));

		assertEquals(MainActivity.class.getName(), signInAs(SEED_MOBILE, "changed9").getComponent().getClassName());
	}

	@Test
	public void j16_aboutFaqAndUpgradeCheck() {
		SettingActivity setting = openSetting();
		setting.findViewById(R.id.about_layout).performClick();
		AboutActivity about = launch(AboutActivity.class, shadowOf(setting).getNextStartedActivity());

		about.findViewById(R.id.software_update).performClick();
		// With the installed version current, the check shows the toast defined for that case and
		// keeps the new-version tip hidden.
		waitForToast(about.getString(R.string.new_version_toast));
		assertEquals(View.GONE, about.findViewById(R.id.new_version_tip).getVisibility());

		about.findViewById(R.id.common_problems).performClick();
		SimpleWebView faq = launch(SimpleWebView.class, shadowOf(about).getNextStartedActivity());
		assertEquals("常见问题", ((TextView) faq.findViewById(R.id.title_text)).getText().toString());

		// An older installed version: the dialog offers the server's package, which is downloaded
		// and refused by the signature check.
		shadowOf(app().getPackageManager()).getInternalMutablePackageInfo(app().getPackageName()).versionName = "0.9";
		about.findViewById(R.id.software_update).performClick();
		final View tip = about.findViewById(R.id.new_version_tip);
		// The tip turns visible once the server reports a newer version than the "0.9" set above.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return tip.getVisibility() == View.VISIBLE;
			}
		});
		confirmDialog();
		waitForToast("安装包校验失败，请重新下载");
		// After the package fails the signature check, no installer activity is started.
		assertNull(shadowOf(about).getNextStartedActivity());

		// cancelled as it starts, the download is dropped: no check, no installer, no dialog again
		final AlertDialog first = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		about.findViewById(R.id.software_update).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Dialog latest = ShadowAlertDialog.getLatestDialog();
				// Waits for a new dialog that is showing and has a cancel view, which the first
				// prompt did not need.
				return latest != first && latest.isShowing() && latest.getWindow().findViewById(R.id.cancle) != null;
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		// Toast count before the cancelled download; an unchanged count later shows that no check
		// result and no error was reported.
		int toasts = ShadowToast.shownToastCount();
		dialog.getWindow().findViewById(R.id.ok).performClick();
		// Cancel follows OK at once, so the download is cancelled right as it starts.
		dialog.getWindow().findViewById(R.id.cancle).performClick();
		// AsyncTasks run one after another: once this one is done, the download's has ended too
		final AsyncTask<Void, Void, Void> after = new AsyncTask<Void, Void, Void>() {
			protected Void doInBackground(Void... none) {
				return null;
			}
		}.execute();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return after.getStatus() == AsyncTask.Status.FINISHED;
			}
		});
		// The cancelled download neither shows its dialog again, nor toasts, nor starts an
		// installer.
		assertFalse(dialog.isShowing());
		assertEquals(toasts, ShadowToast.shownToastCount());
		assertNull(shadowOf(about).getNextStartedActivity());
	}

	@Test
	public void j79_crashIsReportedToServer() throws Exception {
		signIn();
		Thread worker = new Thread(new Runnable() {
			public void run() {
				throw new IllegalStateException("j79 crash");
			}
		});
		worker.start();
		worker.join();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return printed("crash report .*j79 crash") != null;
			}
		});
	}

	/** Launches SplashActivity, lets its timer run out and returns the class of the screen it opens. */
	private String splashTarget() {
		SplashActivity splash = launch(SplashActivity.class, null);
		// Advances the main looper's clock by three seconds, so the splash screen's delayed start
		// has run by then.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return nextStarted(splash).getComponent().getClassName();
	}

	/**
	 * Signs in through the login screen and returns whichever intent login starts next, so callers
	 * can check where each account lands.
	 */
	private Intent signInAs(String mobile, String password) {
		LoginActivity login = launch(LoginActivity.class, null);
		type(login, R.id.name_input, mobile);
		type(login, R.id.password_input, password);
		login.findViewById(R.id.login_button).performClick();
		return nextStarted(login);
	}

	/** Signs in, opens MainActivity on the "my" tab and its settings button. */
	private SettingActivity openSetting() {
		Intent main = signIn();
		main.putExtra("init_tag", 4);
		MainActivity activity = launch(MainActivity.class, main);
		activity.getCurrentFragment().getView().findViewById(R.id.search_btn).performClick();
		return launch(SettingActivity.class, shadowOf(activity).getNextStartedActivity());
	}

	/**
	 * Replaces the whole field text; the view must be an EditText.
	 */
	private void type(Activity activity, int id, String text) {
		((EditText) activity.findViewById(id)).setText(text);
	}

	/**
	 * Sends a down and an up event at the same time and point (1, 1) inside the view, which the
	 * view handles as a touch tap.
	 */
	private void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/**
	 * Clicks OK on the latest dialog, which must be an AlertDialog with an ok view, then idles the
	 * main looper so work posted by the click runs before the test goes on.
	 */
	private void confirmDialog() {
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Returns a condition for waitFor that turns true once the activity has called finish.
	 */
	private Callable<Boolean> finished(final Activity activity) {
		return new Callable<Boolean>() {
			public Boolean call() {
				return activity.isFinishing();
			}
		};
	}

	/**
	 * Compares only the latest toast's text, so the wait keeps going while a different toast is
	 * the latest one.
	 */
	private void waitForToast(final String text) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return text.equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Waits for the stub server to print the verification code it sent to mobile. */
	private String smsCode(final String mobile) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return printed("verification code for " + mobile + ": (\\d{6})") != null;
			}
		});
		// Matches again after the wait to return the code; printed keeps the last match, so after
		// a resend the newest code is typed.
		return printed("verification code for " + mobile + ": (\\d{6})");
	}

	/**
	 * Searches the whole console text on every call and returns group 1 of the last match, the
	 * whole match when the pattern has no group, or null when nothing matches; e.g. "verification
	 * code for N: 123456" with the code pattern yields "123456".
	 */
	private String printed(String regex) {
		Matcher m = Pattern.compile(regex).matcher(new String(console.toByteArray(), java.nio.charset.StandardCharsets.UTF_8));
		String found = null;
		while (m.find()) {
			found = m.groupCount() > 0 ? m.group(1) : m.group();
		}
		return found;
	}
}
