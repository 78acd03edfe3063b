/*
 * Drives the doctor app through Robolectric. Each test signs in through the base class, opens
 * screens, clicks their views and feeds the IM client messages, contact events and command
 * messages. It then polls with waitFor until the database, preferences, lists or toasts show the
 * expected outcome. Started screens are not created automatically: the tests take the next started
 * intent from the shadow activity, open it with launch, and hand answers back with receiveResult.
 * freshProcessState resets the process-wide IM session and broadcast manager before each test, so
 * earlier chat data and receivers cannot leak into later assertions.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.garlalin.doctor.activity.AddFriendsActivity;
import com.garlalin.doctor.activity.ClinicMessageActivity;
import com.garlalin.doctor.activity.FeedbackActivity;
import com.garlalin.doctor.activity.HospitalInfoActivity;
import com.garlalin.doctor.activity.ProjectStructure;
import com.garlalin.doctor.activity.ServiceEvaluationActivity;
import com.garlalin.doctor.activity.SettingActivity;
import com.garlalin.doctor.activity.tool.SelectDistrictActivity;
import com.garlalin.doctor.database.AdvertDBHelper;
import com.garlalin.doctor.database.GroupDBHelper;
import com.garlalin.doctor.activity.CooperationChatActivity;
import com.garlalin.doctor.activity.CooperationDoctorDetailActivity;
import com.garlalin.doctor.activity.NewFriendActivity;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.bean.ImageUploadInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.MessageBoardDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientStatusDBHelper;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.database.UserDao;
import com.garlalin.doctor.database.UserDaoFriendAndGroups;
import com.garlalin.doctor.easeui.ContactListFragment;
import com.garlalin.doctor.easeui.GroupPickContactsActivity;
import com.garlalin.doctor.tool.ApplicationUpgradeHelper;
import com.garlalin.doctor.zxing.CaptureActivity;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMConversation;
import com.hyphenate.chat.EMGroup;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ThreadPoolExecutor;

/** Jobs J69-J72, J76-J80 and J17-J19: doctors, IM and background handlers (shared/spec/jobs.md section 3). */
public class DoctorsAndHandlersJobsTest extends AppTestBase {

	/**
	 * The IM client and the local broadcast manager are process-wide: each test starts with no
	 * chat data and with no receivers left by the screens of earlier tests.
	 */
	@Before
	public void freshProcessState() throws Exception {
		// Logging out drops the IM session and chat data left by the previous test, so
		// conversation, contact and message counts start from zero.
		EMClient.getInstance().logout(true, null);
		// LocalBroadcastManager keeps its singleton in the private static field mInstance; nulling
		// it through reflection makes the next getInstance build a new manager with no receivers
		// registered by earlier screens.
		Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
		instance.setAccessible(true);
		instance.set(null, null);
	}

	/**
	 * Opens the main screen on the tab given as init_tag; the tests pass 0 for the patients tab
	 * and 2 for the cooperation tab.
	 */
	private MainActivity main(int tab) {
		Intent intent = signIn();
		intent.putExtra("init_tag", tab);
		return launch(MainActivity.class, intent);
	}

	/** The cooperation tab, with the IM session of an earlier start kept: the account is among its contacts. */
	private MainActivity mainWithContact(String account) {
		// The IM login and the accepted contact come before main(), so the contact is already part
		// of the session when the main screen starts.
		EMClient.getInstance().login("doctor_1", "em-pass-1", null);
		EMClient.getInstance().contactManager().deliverAccepted(account);
		return main(2);
	}

	/** Runs the main looper until the requests in flight are answered and handled. */
	private void requestsDone() {
		// AsyncTask.THREAD_POOL_EXECUTOR is a ThreadPoolExecutor on Android, so the cast holds; an
		// active count of zero means no request task is still running on the pool.
		final ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return pool.getActiveCount() == 0;
			}
		});
	}

	/**
	 * Robolectric records started intents without creating the screen; this loads the class named
	 * by the intent's component and launches it with that same intent, so its extras reach the new
	 * screen. The caller's expected type must match that class, or the assignment throws
	 * ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	private <T extends Activity> T open(Intent intent) throws Exception {
		return launch((Class<T>) Class.forName(intent.getComponent().getClassName()), intent);
	}

	/**
	 * Builds a received text message to doctor_1. The id is the sender followed by the time, so
	 * "doctor_2" at 1000 gives "doctor_21000"; two messages from one sender need different times
	 * to keep distinct ids.
	 */
	private static EMMessage text(String from, String text, long time) {
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		m.setFrom(from);
		m.setTo("doctor_1");
		m.setMsgId(from + time);
		m.setMsgTime(time);
		m.addBody(new EMTextMessageBody(text));
		return m;
	}

	private void deliver(EMMessage... messages) {
		// All messages reach the client's listeners in one batch, and idling the main looper runs
		// the handlers they post before the caller asserts.
		EMClient.getInstance().chatManager().deliverMessages(Arrays.asList(messages));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Clicks the ok button of the custom dialog in front. */
	private void confirm() {
		// The latest dialog shown anywhere in the app is used, so this must be called right after
		// the action that opens it; ok is looked up in the dialog's window because the button
		// belongs to the dialog's layout, not the screen's.
		Dialog dialog = ShadowDialog.getLatestDialog();
		dialog.getWindow().findViewById(R.id.ok).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private View popup() {
		// The content view of the latest popup window holds the menu items that a title bar's
		// right button shows.
		return shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
	}

	/**
	 * Polls until the screen has called finish, for actions whose finish follows background work.
	 */
	private void finished(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return a.isFinishing();
			}
		});
	}

	@Test
	public void j69_conversationsWithDoctors() throws Exception {
		final MainActivity main = main(2);
		// chat_list belongs to the current fragment's view, the cooperation tab's conversation
		// list.
		final ListView list = (ListView) main.getCurrentFragment().getView().findViewById(R.id.chat_list);
		// Two doctor accounts and one patient account each send one message, with times rising
		// from 1000 to 3000.
		deliver(text("doctor_2", "请帮忙看下这个病例", 1000), text("doctor_3", "明天会诊", 2000), text("p_1", "医生好", 3000));
		// With the patient left out, a count of 3 means one row besides the two doctor
		// conversations, sitting at position 0; the checks below therefore read positions 1 and 2.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getAdapter().getCount() == 3;
			}
		});
		// newest doctor first, patients left out
		assertEquals("doctor_3", ((EMConversation) list.getItemAtPosition(1)).conversationId());
		assertEquals("doctor_2", ((EMConversation) list.getItemAtPosition(2)).conversationId());

		// Position 2 holds the older doctor conversation, so the click must start a chat with
		// doctor_2.
		list.performItemClick(list, 2, 2);
		Intent chatIntent = shadowOf(main).getNextStartedActivity();
		assertEquals("doctor_2", chatIntent.getStringExtra("userId"));
		CooperationChatActivity chat = open(chatIntent);
		((EditText) chat.findViewById(R.id.edit_content)).setText("好的，我看一下");
		// After the reply the conversation holds two messages, the delivered one and the sent one,
		// and opening the chat has left none unread.
		chat.findViewById(R.id.send).performClick();
		EMConversation conversation = EMClient.getInstance().chatManager().getConversation("doctor_2");
		assertEquals(2, conversation.getAllMsgCount());
		assertEquals(0, conversation.getUnreadMsgCount());

		// Position 1 is the doctor_3 conversation; the long click opens a confirm dialog, and only
		// after confirm() is the conversation deleted.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 1, 1);
		confirm();
		// The deleted conversation is gone from the IM client and the list loses its row, dropping
		// from 3 to 2.
		assertNull(EMClient.getInstance().chatManager().getConversation("doctor_3"));
		assertEquals(2, list.getAdapter().getCount());
	}

	/** A QR picture of the text, as a PNG file. */
	private File qrPicture(String text) throws Exception {
		// Encodes the text as a 300 by 300 QR matrix and paints each module black or white pixel
		// by pixel, so the saved picture can be decoded back to the same text.
		BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 300, 300);
		Bitmap bitmap = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
		for (int x = 0; x < 300; x++) {
			for (int y = 0; y < 300; y++) {
				bitmap.setPixel(x, y, matrix.get(x, y) ? Color.BLACK : Color.WHITE);
			}
		}
		// The picture always goes to card.png in the cache directory, so a second call overwrites
		// the first.
		File file = new File(app().getCacheDir(), "card.png");
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return file;
	}

	/**
	 * Native graphics make Bitmap pixels and PNG compression real, so the file from qrPicture
	 * holds a decodable QR code.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void j70_addDoctorFriendByScan() throws Exception {
		MainActivity main = main(2);
		main.getCurrentFragment().getView().findViewById(R.id.right_btn).performClick();
		// This popup item starts AddFriendsActivity, as the next started intent shows.
		popup().findViewById(R.id.item_popupwindows_publish_case).performClick();
		AddFriendsActivity add = open(shadowOf(main).getNextStartedActivity());
		add.findViewById(R.id.scan_layout).performClick();
		ShadowActivity.IntentForResult scan = shadowOf(add).getNextStartedActivityForResult();
		// The image_path extra is added to the scan request before launching it, handing
		// CaptureActivity the generated picture.
		scan.intent.putExtra("image_path", qrPicture("qr00000000000000000000000000000003").getPath());
		final CaptureActivity capture = open(scan.intent);
		// The capture screen finishes with a result intent; passing it back as the answer to the
		// scan request makes the add screen start the doctor detail screen.
		finished(capture);
		shadowOf(add).receiveResult(scan.intent, Activity.RESULT_OK, shadowOf(capture).getResultIntent());

		Intent detailIntent = shadowOf(add).getNextStartedActivity();
		final CooperationDoctorDetailActivity detail = open(detailIntent);
		// The detail screen fills in the doctor's name only after its request is answered, so the
		// test polls for that exact text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "张丽".equals(((TextView) detail.findViewById(R.id.doctor_name)).getText().toString());
			}
		});
		// Sending the friend request counts as done once the hint_send_request toast appears.
		detail.findViewById(R.id.btn_add_send).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.getString(R.string.hint_send_request).equals(ShadowToast.getTextOfLatestToast());
			}
		});
	}

	/** Ticks the row of this contact in a contact picker. */
	private void pick(ListView list, String account) {
		// Linear search by username; the clicked row view is built from the adapter for that
		// position and passed with the click.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (account.equals(((EaseUser) list.getAdapter().getItem(i)).getUsername())) {
				list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
				return;
			}
		}
		// An account with no row fails the test naming the account, instead of silently clicking
		// nothing.
		throw new AssertionError("no row " + account);
	}

	@Test
	public void j72_createGroupChat() throws Exception {
		// doctor_2 is a friend through the sync; doctor_3 accepts a friend request
		final MainActivity main = mainWithContact("doctor_2");
		// doctor_3 is accepted after the start, so the wait below covers both a synced friend and
		// a freshly accepted one.
		EMClient.getInstance().contactManager().deliverAccepted("doctor_3");
		// Both accounts must be stored as friends before the picker opens, or pick() would find no
		// row for them.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				EaseUser u = UserDaoFriendAndGroups.getEaseUser("doctor_3", SEED_MOBILE);
				EaseUser v = UserDaoFriendAndGroups.getEaseUser("doctor_2", SEED_MOBILE);
				return u != null && u.isFriend() && v != null && v.isFriend();
			}
		});
		main.getCurrentFragment().getView().findViewById(R.id.right_btn).performClick();
		// This popup item opens the contact picker that creates a group.
		popup().findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		final GroupPickContactsActivity picker = open(shadowOf(main).getNextStartedActivity());
		ListView list = (ListView) picker.findViewById(R.id.list);
		pick(list, "doctor_2");
		pick(list, "doctor_3");
		picker.findViewById(R.id.confirm).performClick();
		// A one-element array lets the anonymous Callable hand the intent it found back to the
		// test.
		final Intent[] next = new Intent[1];
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				next[0] = shadowOf(picker).getNextStartedActivity();
				return next[0] != null;
			}
		});
		// chatType 2 marks a group chat, and userId carries the new group's id instead of an
		// account.
		assertEquals(2, next[0].getIntExtra("chatType", 0));
		String groupId = next[0].getStringExtra("userId");
		final EMGroup group = EMClient.getInstance().groupManager().getGroup(groupId);
		assertTrue(group.getMembers().containsAll(Arrays.asList("doctor_2", "doctor_3")));
		CooperationChatActivity chat = open(next[0]);
		ListView messages = (ListView) chat.findViewById(R.id.list);
		// The new group's chat starts with a single message, whose text names the nickname fetched
		// for doctor_2.
		assertEquals(1, messages.getAdapter().getCount());
		assertTrue(((EMTextMessageBody) ((EMMessage) messages.getAdapter().getItem(0)).getBody()).getMessage().contains("李华"));

		// the owner deletes doctor_3 from the group
		chat.findViewById(R.id.right_btn).performClick();
		// In the group chat the same popup item id opens the picker for removing members, started
		// for a result.
		popup().findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		ShadowActivity.IntentForResult request = shadowOf(chat).getNextStartedActivityForResult();
		GroupPickContactsActivity remover = open(request.intent);
		pick((ListView) remover.findViewById(R.id.list), "doctor_3");
		remover.findViewById(R.id.confirm).performClick();
		// Confirming in the remover sets RESULT_OK; that result is passed back to the chat, which
		// then removes the picked member from the group.
		assertEquals(Activity.RESULT_OK, shadowOf(remover).getResultCode());
		shadowOf(chat).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(remover).getResultIntent());
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !group.getMembers().contains("doctor_3");
			}
		});
		// Only the picked member leaves; the other stays in the group.
		assertTrue(group.getMembers().contains("doctor_2"));
	}

	/** A command message from the server with the given attributes (name, value pairs). */
	private static EMMessage cmd(String action, Object... attrs) {
		// Builds a command message from "admin" carrying the action name. The id is the action
		// plus System.nanoTime, so repeated actions still get distinct ids.
		EMMessage m = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
		m.setFrom("admin");
		m.setTo("doctor_1");
		m.setMsgId(action + System.nanoTime());
		m.addBody(new EMCmdMessageBody(action));
		// Attributes come as name and value pairs: ("patient_id", 6, "name", "x") sets an int
		// patient_id and a string name. Integer values use the int setter and every other value is
		// cast to String, so another value type throws ClassCastException and an odd-length list
		// throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < attrs.length; i += 2) {
			if (attrs[i + 1] instanceof Integer) {
				m.setAttribute((String) attrs[i], (Integer) attrs[i + 1]);
			} else {
				m.setAttribute((String) attrs[i], (String) attrs[i + 1]);
			}
		}
		return m;
	}

	/** Whether the list shows a patient of this name. */
	private static boolean listed(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			Object row = list.getAdapter().getItem(i);
			// Only PatientInfo rows are compared, so rows of other types in the same list are
			// skipped.
			if (row instanceof PatientInfo && name.equals(((PatientInfo) row).getName())) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void j76_imCommandEvents() throws Exception {
		final MainActivity main = main(0);
		final int me = prefs().getInt("user_id", 0);
		// patient_btn switches the first tab to its patient list; idling lets that switch happen
		// before the list is looked up.
		main.findViewById(R.id.patient_btn).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		final ListView patients = (ListView) main.findViewById(R.id.contacts_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listed(patients, "张三");
			}
		});
		// 孙八 binds this doctor in the patient app; the event brings him into the patient list
		server.bindPatient(6, 1);
		deliver(cmd("bind_doctor", "patient_id", 6, "name", "孙八", "easemob_account", "p6", "avatar_url", ""));
		// The bind event stores a new_status flag for patient 6 under the signed-in mobile number,
		// before the list is reloaded.
		assertNotNull(PatientStatusDBHelper.getPatientStatus(SEED_MOBILE, 6, "new_status", app()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return listed(patients, "孙八");
			}
		});
		// Each pair holds a command action and the patient status key it must store for patient 6;
		// the pairs are delivered and checked one at a time.
		String[][] flags = { { "update_profile", "record_status" }, { "new_illness_discourse_opinion", "opinion_status" },
				{ "new_anamnesis", "case_status" }, { "new_record", "glucose_status" },
				{ "new_hypertension_record", "pressure_status" }, { "new_blood_fat_record", "new_blood_fat_record" },
				{ "new_respirator_record", "new_respirator_record" }, { "update_medicine", "medication_plan_status" } };
		for (String[] flag : flags) {
			deliver(cmd(flag[0], "patient_id", 6));
			// The action is the assertion message, so a failure names the command whose status key
			// was not stored.
			assertNotNull(flag[0], PatientStatusDBHelper.getPatientStatus(SEED_MOBILE, 6, flag[1], app()));
		}
		deliver(cmd("unbind_doctor", "patient_id", 6));
		// Unbinding removes the patient's row from the local database.
		assertNull(PatientDBHelper.getPatient(SEED_MOBILE, 6, app()));

		deliver(cmd("new_booking"));
		// Per-user preference keys end with the user id read at the start, so with id 1 the key is
		// "schedule_item1".
		assertTrue(prefs().getBoolean("schedule_item" + me, false));
		deliver(cmd("record_alert"));
		assertTrue(prefs().getBoolean("record_alert_" + me, false));
		deliver(cmd("new_invitation", "message", "您收到一个项目邀请"));
		deliver(cmd("authenticate", "message", "您的认证已通过"));
		// The invitation and the authentication command each add one message to the admin
		// conversation, giving a total of two.
		assertEquals(2, EMClient.getInstance().chatManager().getConversation("admin").getAllMsgCount());
		deliver(cmd("tweet_notification", "doctor_id", 2, "avatar_url", ""));
		// One tweet notification raises the per-user counter from 0 to 1.
		assertEquals(1, prefs().getInt("tweet_notification_num_" + me, 0));
		deliver(cmd("doctor_follow"));
		assertTrue(prefs().getBoolean("doctor_follow_" + me, false));

		// The same attributes serve the new and the delete command, so both refer to board message
		// id 5.
		Object[] board = { "status", "init", "id", 5, "nickname", "患者甲", "thumburl", "", "created_at", 100, "comment", "请问复诊时间",
				"patient_id", 1, "deleted_at", 200 };
		deliver(cmd("new_board_message", board));
		assertEquals(1, prefs().getInt("board_message_" + me, 0));
		assertEquals("请问复诊时间", MessageBoardDBHelper.getLastMessage(me, app()).getComment());
		deliver(cmd("delete_board_message", board));
		// Deleting the message brings the board counter back from 1 to 0.
		assertEquals(0, prefs().getInt("board_message_" + me, 0));

		deliver(cmd("join_projects"));
		// join_projects only starts a fetch; the test polls until the project table for this user
		// is no longer empty.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ProjectDBHelper.getProjectssNum(me, app()) > 0;
			}
		});

		// A group text message creates the g1 conversation, which the leave_group command below
		// must remove.
		EMMessage inGroup = text("doctor_2", "群消息", 1000);
		inGroup.setChatType(EMMessage.ChatType.GroupChat);
		inGroup.setTo("g1");
		deliver(inGroup);
		deliver(cmd("leave_group", "groupId", "g1", "groupName", "会诊群", "reason", 0));
		assertNull(EMClient.getInstance().chatManager().getConversation("g1"));
		// Leaving the group also adds exactly one message to the cooperation-system conversation.
		assertEquals(1, EMClient.getInstance().chatManager().getConversation("cooperation-system").getAllMsgCount());

		deliver(cmd("add_doctor_friend", "from", "doctor_3"));
		// The friend is stored only after background work, so the test polls; the new-friend
		// notice flag is set along the way.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UserDao.getEaseUser("doctor_3", SEED_MOBILE) != null;
			}
		});
		assertTrue(prefs().getBoolean("new_friend_notice" + SEED_MOBILE, false));
	}

	@Test
	public void j71_newFriendsContactsAndDelete() throws Exception {
		// doctor_2 is an IM contact whose profile the start fetches
		final MainActivity main = mainWithContact("doctor_2");
		// The start fetches the contact's profile; a matching nickname shows that fetch has been
		// stored.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				EaseUser u = UserDaoFriendAndGroups.getEaseUser("doctor_2", SEED_MOBILE);
				return u != null && u.isFriend() && "李华".equals(u.getNick());
			}
		});
		final View head = main.getCurrentFragment().getView();
		// doctor_3 asks to be friends
		EMClient.getInstance().contactManager().deliverInvitation("doctor_3", "加个好友");
		// The red dot on the new-friend entry appears only after the invitation has been handled.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return head.findViewById(R.id.new_friend_red_circle).getVisibility() == View.VISIBLE;
			}
		});
		head.findViewById(R.id.new_friend).performClick();
		// The default true makes a missing key fail too, so the click must store the flag as
		// false.
		assertFalse(prefs().getBoolean("new_friend_notice" + SEED_MOBILE, true));
		NewFriendActivity newFriends = open(shadowOf(main).getNextStartedActivity());
		ListView rows = (ListView) newFriends.findViewById(R.id.new_friend_list);
		assertEquals(1, rows.getAdapter().getCount());
		// The row view is built once and kept, and the wait checks that the click on its accept
		// button turned the same view to accepted.
		final View row = rows.getAdapter().getView(0, null, rows);
		row.findViewById(R.id.accept).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return row.findViewById(R.id.accepted).getVisibility() == View.VISIBLE;
			}
		});
		assertTrue(UserDaoFriendAndGroups.getEaseUser("doctor_3", SEED_MOBILE).isFriend());
		// drawn again (scroll, refresh), the row still shows the request as accepted
		assertEquals(View.GONE, rows.getAdapter().getView(0, null, rows).findViewById(R.id.accept).getVisibility());

		// contacts: doctor_2 and doctor_3; doctor_2 is deleted from its page
		head.findViewById(R.id.address_list).performClick();
		Activity contacts = open(shadowOf(main).getNextStartedActivity());
		final ListView contactList = (ListView) contacts.findViewById(R.id.list);
		int doctor2 = -1;
		// The last row whose user is doctor_2 gives the position to click.
		for (int i = 0; i < contactList.getAdapter().getCount(); i++) {
			Object item = contactList.getItemAtPosition(i);
			if (item instanceof EaseUser && "doctor_2".equals(((EaseUser) item).getUsername())) {
				doctor2 = i;
			}
		}
		contactList.performItemClick(contactList, doctor2, doctor2);
		ShadowActivity.IntentForResult detailRequest = shadowOf(contacts).getNextStartedActivityForResult();
		final CooperationDoctorDetailActivity detail = open(detailRequest.intent);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return detail.findViewById(R.id.right_btn).getVisibility() == View.VISIBLE;
			}
		});
		detail.findViewById(R.id.right_btn).performClick();
		// The delete item asks for confirmation; the detail screen finishes only after the
		// removal, so the friend flag is checked after finished().
		popup().findViewById(R.id.item_popupwindows_delete).performClick();
		confirm();
		finished(detail);
		assertFalse(UserDaoFriendAndGroups.getEaseUser("doctor_2", SEED_MOBILE).isFriend());
		// Handing the detail screen's result to the contacts page makes that page drop the deleted
		// contact.
		shadowOf(contacts).receiveResult(detailRequest.intent, Activity.RESULT_OK, shadowOf(detail).getResultIntent());
		for (int i = 0; i < contactList.getAdapter().getCount(); i++) {
			Object item = contactList.getItemAtPosition(i);
			assertFalse(item instanceof EaseUser && "doctor_2".equals(((EaseUser) item).getUsername()));
		}
		// a new start keeps both
		launch(MainActivity.class, null);
		requestsDone();
		assertTrue(UserDaoFriendAndGroups.getEaseUser("doctor_3", SEED_MOBILE).isFriend());
		assertFalse(UserDaoFriendAndGroups.getEaseUser("doctor_2", SEED_MOBILE).isFriend());
		// doctor_3, the last friend, deletes this doctor: the contacts page, refreshed, lists no one
		EMClient.getInstance().contactManager().deliverDeleted("doctor_3");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !UserDaoFriendAndGroups.getEaseUser("doctor_3", SEED_MOBILE).isFriend();
			}
		});
		((ContactListFragment) ((FragmentActivity) contacts).getSupportFragmentManager()
				.findFragmentById(R.id.id_fragment_content)).refresh();
		for (int i = 0; i < contactList.getAdapter().getCount(); i++) {
			// Rows of other types may remain after the refresh, but no contact row does.
			assertFalse(contactList.getItemAtPosition(i) instanceof EaseUser);
		}
	}

	@Test
	public void j77_dailySyncAndUpgradeCheck() throws Exception {
		// The first start runs the daily sync in the background, so nothing is checked until all
		// its results are stored.
		main(0);
		final int me = prefs().getInt("user_id", 0);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The sync must store two adverts, both update times, a group sync time and at
				// least one project for this user.
				return AdvertDBHelper.queryUserInfos(app(), me).size() == 2 && prefs().getLong("software_update", 0) > 0
						&& prefs().getLong("person_info_update", 0) > 0 && GroupDBHelper.getLastTime(SEED_MOBILE, app()) > 0
						&& ProjectDBHelper.getProjectssNum(me, app()) > 0;
			}
		});
		// The adverts are recorded as fetched for the signed-in user.
		assertEquals(me, prefs().getInt("ad_update_user_id", 0));
		// the server's version is the installed one: no upgrade dialog
		assertNull(ApplicationUpgradeHelper.alertDialog);
	}

	@Test
	public void j78_pushRegistration() throws Exception {
		main(0);
		// the alias doctor_prd_<user_id> is set from the stored id in the step that logs into chat
		assertEquals(1, prefs().getInt("user_id", 0));
		assertEquals("doctor_1", EMClient.getInstance().getCurrentUser());
	}

	@Test
	public void j79_crashReport() throws Exception {
		signIn();
		// Standard output is redirected into a buffer so the crash handler's printed report can be
		// searched.
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		PrintStream old = System.out;
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			// The exception is thrown on a separate thread, so it reaches the app's uncaught
			// exception handler rather than the test thread.
			Thread crashing = new Thread(new Runnable() {
				public void run() {
					throw new IllegalStateException("j79 crash");
				}
			});
			crashing.start();
			// join waits for the thread to die; the report may be printed a little later, hence
			// the poll.
			crashing.join();
			waitFor(new Callable<Boolean>() {
				public Boolean call() throws Exception {
					return out.toString("UTF-8").contains("crash report java.lang.IllegalStateException: j79 crash");
				}
			});
		} finally {
			// Restoring System.out in finally keeps later tests printing normally even when the
			// wait fails.
			System.setOut(old);
		}
	}

	@Test
	public void j17_pickHospitalByCity() throws Exception {
		signIn();
		HospitalInfoActivity hospitals = launch(HospitalInfoActivity.class, null);
		// Changing the location starts the district picker for a result.
		hospitals.findViewById(R.id.line_change_location).performClick();
		ShadowActivity.IntentForResult request = shadowOf(hospitals).getNextStartedActivityForResult();
		SelectDistrictActivity district = open(request.intent);
		// The picker's right button returns the current selection at once; that result goes back
		// to the hospital list.
		district.findViewById(R.id.right_btn).performClick();
		Intent picked = shadowOf(district).getResultIntent();
		shadowOf(hospitals).receiveResult(request.intent, Activity.RESULT_OK, picked);
		final ListView list = (ListView) hospitals.findViewById(R.id.xlistview_hospital);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waiting for more than two rows ensures a hospital sits at position 1; position 1
				// is used, not 0, because the list places another row first.
				return list.getAdapter() != null && list.getAdapter().getCount() > 2;
			}
		});
		String first = (String) list.getItemAtPosition(1);
		list.performItemClick(list, 1, 1);
		// Picking a hospital finishes the screen at once and returns the row's text as
		// hospital_name.
		assertTrue(hospitals.isFinishing());
		assertEquals(first, shadowOf(hospitals).getResultIntent().getStringExtra("hospital_name"));
	}

	@Test
	public void j18_unopenedLeftovers() throws Exception {
		signIn();
		ServiceEvaluationActivity evaluation = launch(ServiceEvaluationActivity.class, null);
		final ListView comments = (ListView) evaluation.findViewById(R.id.listview_evaluation);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The comments list becomes visible only once at least three evaluations have
				// loaded.
				return comments.getVisibility() == View.VISIBLE && comments.getAdapter().getCount() >= 3;
			}
		});
		ClinicMessageActivity messages = launch(ClinicMessageActivity.class, null);
		assertNotNull(messages.findViewById(R.id.message_list));
		// left_btn finishes the clinic message screen, while the project structure screen stays
		// open once launched.
		messages.findViewById(R.id.left_btn).performClick();
		assertTrue(messages.isFinishing());
		assertFalse(launch(ProjectStructure.class, null).isFinishing());
	}

	@Test
	public void j19_sendFeedback() throws Exception {
		signIn();
		final FeedbackActivity feedback = launch(FeedbackActivity.class, null);
		// Sending with empty content is refused with a toast, before any request is made.
		feedback.findViewById(R.id.right_btn).performClick();
		assertEquals("请输入反馈意见", ShadowToast.getTextOfLatestToast());
		final GridView photos = (GridView) feedback.findViewById(R.id.feedback_photo);
		// The last grid tile is the add-photo tile; clicking it starts the picker for a result.
		int last = photos.getAdapter().getCount() - 1;
		photos.performItemClick(photos.getAdapter().getView(last, null, photos), last, last);
		ShadowActivity.IntentForResult pick = shadowOf(feedback).getNextStartedActivityForResult();
		File photo = new File(app().getCacheDir(), "feedback.png");
		FileOutputStream out = new FileOutputStream(photo);
		// A blank 40 by 40 PNG stands in for the picked photo, delivered through the photo_path
		// extra.
		Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		shadowOf(feedback).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("photo_path", photo.getPath()));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// the uploaded photo, then the add and delete tiles
				return photos.getAdapter().getCount() == 3
						&& ((ImageUploadInfo) photos.getAdapter().getItem(0)).getIndentifier() != null;
			}
		});
		((EditText) feedback.findViewById(R.id.feedback_content)).setText("统计页面打开较慢");
		feedback.findViewById(R.id.right_btn).performClick();
		// A send with content finishes the screen, and the thank-you toast shows it was accepted.
		finished(feedback);
		assertEquals("感谢您的参与，我们将尽快处理！", ShadowToast.getTextOfLatestToast());
	}

	private List<String> statistics() {
		// Collects the messages logged under the MobclickAgent tag; ShadowLog keeps them for the
		// whole test, so later calls see earlier events too.
		List<String> events = new ArrayList<String>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MobclickAgent")) {
			events.add(item.msg);
		}
		return events;
	}

	@Test
	public void j80_usageStatistics() throws Exception {
		MainActivity main = main(0);
		// Opening tab 0 starts the patients page event.
		assertTrue(statistics().contains("onPageStart PatientsFragment"));
		((RadioButton) ((RadioGroup) main.findViewById(R.id.radio_group)).getChildAt(2)).setChecked(true);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(statistics().containsAll(Arrays.asList("onPageEnd PatientsFragment", "onPageStart CooperationFragment")));
		// setup takes SettingActivity through create, start and resume, logging its start; pausing
		// it logs its end.
		ActivityController<SettingActivity> setting = Robolectric.buildActivity(SettingActivity.class).setup();
		setting.pause();
		assertTrue(statistics().containsAll(Arrays.asList("onPageStart SettingActivity", "onPageEnd SettingActivity")));
	}
}
