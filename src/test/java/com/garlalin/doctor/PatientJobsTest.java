/*
 * Drives the doctor app's patient screens end to end under Robolectric, each test signing in,
 * launching MainActivity and clicking real views the way a user would. Screens opened for a result
 * are launched from the captured intent, and their result code and intent are fed back to the
 * caller with receiveResult, as the framework would between activities. Server and IM work
 * finishes later, so waitFor polls a condition before the test checks the UI, the local database
 * helpers and the EMClient conversations. The rows, position, names and groupNames helpers read
 * list adapters so that assertions see the rows the user sees. Static state is reset before every
 * test so that no job depends on an earlier one.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalin.doctor.activity.AddPatientToGroupActivity;
import com.garlalin.doctor.activity.ArticleSelectActivity;
import com.garlalin.doctor.activity.AssistActivity;
import com.garlalin.doctor.activity.ChatActivity;
import com.garlalin.doctor.activity.ChatQuickReplyListActivity;
import com.garlalin.doctor.activity.DeletePatientFromGroupActivity;
import com.garlalin.doctor.activity.FillInTheNotesActivity;
import com.garlalin.doctor.activity.ForwardingSelectPatientActivity;
import com.garlalin.doctor.activity.GroupingActivity;
import com.garlalin.doctor.activity.GroupingPatientActivity;
import com.garlalin.doctor.activity.MassChatActivity;
import com.garlalin.doctor.activity.MassSelectPatientActivity;
import com.garlalin.doctor.activity.OnlinePatientActivity;
import com.garlalin.doctor.activity.PatientDetailActivity;
import com.garlalin.doctor.activity.PatientGroupActivity;
import com.garlalin.doctor.activity.PatientGroupEditActivity;
import com.garlalin.doctor.activity.SearchActivity;
import com.garlalin.doctor.activity.SearchClassifyActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.activity.SortActivity;
import com.garlalin.doctor.activity.TagsActivity;
import com.garlalin.doctor.activity.TagsPatientActivity;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.bean.GroupingInfo;
import com.garlalin.doctor.bean.PatientCardInfo;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.bean.SearchInfo;
import com.garlalin.doctor.bean.UserMsgSm;
import com.garlalin.doctor.database.DBHelperUtil;
import com.garlalin.doctor.database.OnlinePatientLastDBHelper;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.database.SearchHistoryDBHelper;
import com.garlalin.doctor.listener.OnlineRefreshLinstener;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMMessage;
import com.hyphenate.chat.EMTextMessageBody;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * The patient jobs: conversations, chat, the patient list, search, tags, detail, web records,
 * groups, mass messages and the QR code, each run from its entry screen against the stub server.
 */
public class PatientJobsTest extends AppTestBase {

	/**
	 * The database helper, the IM client, the local broadcast manager and the refresh listeners
	 * live in static fields, which outlive one test's application (screens of earlier tests stay
	 * registered): each job starts as on a fresh install.
	 */
	@Before
	public void freshInstall() throws Exception {
		// Nulling the cached helper makes the next DBHelperUtil use build a new one instead of
		// reusing the one created during an earlier test.
		clearStatic(DBHelperUtil.class, "helper");
		// The support library's getInstance creates a new manager when mInstance is null, so
		// receivers registered by screens of earlier tests are dropped with the old instance.
		clearStatic(LocalBroadcastManager.class, "mInstance");
		// Signs the IM client out so the previous test's user is not current when the next sign-in
		// starts; receive and lastText both depend on the current user and its conversations.
		EMClient.getInstance().logout(true, null);
		// Without this, listeners left by activities of earlier tests would still be called when
		// receive delivers a message.
		OnlineRefreshLinstener.msgListeners.clear();
	}

	private static void clearStatic(Class<?> cls, String field) throws Exception {
		java.lang.reflect.Field f = cls.getDeclaredField(field);
		f.setAccessible(true);
		f.set(null, null);
	}

	/**
	 * Launches MainActivity with the intent that signIn from the base class returns, so each test
	 * starts on the main screen of the seeded doctor (SEED_MOBILE).
	 */
	private MainActivity signedInMain() {
		return launch(MainActivity.class, signIn());
	}

	/** The rows of a list as the user sees them, header rows left out. */
	private static List<Object> rows(ListView list) {
		// Results are adapter items rather than views, so callers can cast them to the bean type
		// that the list holds.
		List<Object> out = new ArrayList<Object>();
		ListAdapter a = list.getAdapter();
		// ListView puts header rows first and footer rows last, so the loop skips both ends; with
		// 7 items, 1 header and 1 footer it reads positions 1 to 5, which gives five rows.
		for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
			out.add(a.getItem(i));
		}
		return out;
	}

	/**
	 * Every row is cast to UserMsgSm, so this only suits conversation lists; it returns the first
	 * row whose name matches, or null, which is the value the waitFor conditions poll.
	 */
	private static UserMsgSm recentRow(ListView list, String name) {
		for (Object o : rows(list)) {
			if (name.equals(((UserMsgSm) o).getName())) {
				return (UserMsgSm) o;
			}
		}
		return null;
	}

	/**
	 * Items are compared with ==, so the item must be an object taken from this same adapter. The
	 * result counts header rows, which is the position that performItemClick and getView expect,
	 * and it is -1 when the item is not found.
	 */
	private static int position(ListView list, Object item) {
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** A text message from a patient arrives through the IM stand-in. */
	private static void receive(String from, String text) {
		// The message is built as received, from the patient and addressed to the signed-in
		// account, so the app's incoming-message path handles it.
		EMMessage msg = EMMessage.createReceiveMessage(EMMessage.Type.TXT);
		msg.setFrom(from);
		msg.setTo(EMClient.getInstance().getCurrentUser());
		// The nanoTime suffix gives each call its own message id, so two messages sent in one test
		// stay separate.
		msg.setMsgId("m" + System.nanoTime());
		msg.addBody(new EMTextMessageBody(text));
		msg.setMsgTime(System.currentTimeMillis());
		// Handing the message to deliverMessages triggers whatever message listeners the app has
		// registered, which is what fills the conversations list.
		EMClient.getInstance().chatManager().deliverMessages(Collections.singletonList(msg));
	}

	@Test
	public void j20_patientConversations() {
		MainActivity main = signedInMain();
		final ListView list = (ListView) main.findViewById(R.id.recent_contacts_list);
		// A patient message through the IM stand-in: a row with its unread badge.
		receive("p1", "医生您好");
		// The conversation row appears only after the listener has updated the local table and the
		// list, so the test polls instead of asserting at once.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recentRow(list, "张三") != null;
			}
		});
		UserMsgSm row = recentRow(list, "张三");
		assertEquals(1, row.getUnread());
		// Building the row view with a null convertView gives a fresh view holding the badge text
		// for that row.
		View rowView = list.getAdapter().getView(position(list, row), null, list);
		assertEquals("1", ((TextView) rowView.findViewById(R.id.unread_msg_number)).getText().toString());
		// Delete the row: it leaves the local table, the conversation is read.
		list.getOnItemLongClickListener().onItemLongClick(list, rowView, position(list, row), 0);
		// The long press opens a confirmation dialog; its ok button sits in the dialog's window,
		// and clicking it performs the delete.
		android.app.Dialog dlg = ShadowDialog.getLatestDialog();
		dlg.getWindow().findViewById(R.id.ok).performClick();
		assertNull(recentRow(list, "张三"));
		// The delete must clear both the local last-message row and the IM conversation's unread
		// count; the next assertion checks the count is back to 0.
		assertNull(PatientLastDBHelper.getLastUser(SEED_MOBILE, "p1", main));
		assertEquals(0, EMClient.getInstance().chatManager().getConversation("p1").getUnreadMsgCount());
	}

	@Test
	public void j21_chatWithPatient() {
		MainActivity main = signedInMain();
		final ListView recent = (ListView) main.findViewById(R.id.recent_contacts_list);
		receive("p1", "医生您好");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return recentRow(recent, "张三") != null;
			}
		});
		// Passing a null view is enough because the click is handled by the list's item listener;
		// the position comes from the adapter, so header rows are already counted.
		recent.performItemClick(null, position(recent, recentRow(recent, "张三")), 0);
		ChatActivity chat = launch(ChatActivity.class, nextStarted(main));
		EditText input = (EditText) chat.findViewById(R.id.edit_content);
		input.setText("请按时服药");
		chat.findViewById(R.id.send).performClick();
		// lastText also checks that the last message is outgoing, so this proves the typed text
		// was sent to p1 and not merely shown.
		assertEquals("请按时服药", lastText("p1"));
		assertEquals("请按时服药", PatientLastDBHelper.getLastUser(SEED_MOBILE, "p1", chat).getLastmessage());

		// A quick reply from the server's list goes into the input.
		chat.findViewById(R.id.btn_quick_reply).performClick();
		// The same intent is later handed to receiveResult, so the result matches the request the
		// chat screen made.
		Intent qi = shadowOf(chat).getNextStartedActivityForResult().intent;
		ChatQuickReplyListActivity quick = launch(ChatQuickReplyListActivity.class, qi);
		final ListView replies = (ListView) quick.findViewById(R.id.chat_quick_reply_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return replies.getAdapter().getCount() > 0;
			}
		});
		// Each quick reply is a Map with a "content" key; the input is cleared first so the
		// assertion shows the text came back through the result and was not left from earlier
		// typing.
		String reply = ((Map<?, ?>) replies.getAdapter().getItem(0)).get("content").toString();
		input.setText("");
		replies.performItemClick(null, 0, 0);
		// The result code and intent are the ones the quick reply screen set when its first item
		// was clicked.
		shadowOf(chat).receiveResult(qi, shadowOf(quick).getResultCode(), shadowOf(quick).getResultIntent());
		assertEquals(reply, input.getText().toString());

		// An article picked from the recommendable list is sent as an article message.
		chat.findViewById(R.id.btn_article).performClick();
		Intent ai = shadowOf(chat).getNextStartedActivityForResult().intent;
		ArticleSelectActivity select = launch(ArticleSelectActivity.class, ai);
		final ListView articles = (ListView) select.findViewById(R.id.article_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(articles).size() > 0;
			}
		});
		ArticleInfo article = (ArticleInfo) rows(articles).get(0);
		// The view at the header count is the row for rows(articles).get(0), so ticking its check
		// box selects the article read just above.
		articles.getAdapter().getView(articles.getHeaderViewsCount(), null, articles)
				.findViewById(R.id.article_check).performClick();
		select.findViewById(R.id.send).performClick();
		shadowOf(chat).receiveResult(ai, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
		// A sent article reaches the conversation as text: the prefix followed by the article
		// title.
		assertEquals("[文章]" + article.getTitle(), lastText("p1"));

		// Recommend a colleague's card to the patient.
		chat.findViewById(R.id.btn_assist).performClick();
		Intent si = shadowOf(chat).getNextStartedActivityForResult().intent;
		final AssistActivity assist = launch(AssistActivity.class, si);
		final ExpandableListView doctors = (ExpandableListView) assist.findViewById(R.id.doctor_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return doctors.getExpandableListAdapter().getGroupCount() > 0
						&& doctors.getExpandableListAdapter().getChildrenCount(0) > 0;
			}
		});
		// The first doctor of the first group is ticked on a freshly built child view, which runs
		// the check box's own click handler.
		doctors.getExpandableListAdapter().getChildView(0, 0, false, null, doctors).findViewById(R.id.doctor_check).performClick();
		assist.findViewById(R.id.send).performClick();
		// Confirming the dialog sends the card; the screen finishes only after that completes, so
		// the test waits for isFinishing before it reads the result.
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return assist.isFinishing();
			}
		});
		shadowOf(chat).receiveResult(si, shadowOf(assist).getResultCode(), shadowOf(assist).getResultIntent());
		assertEquals("已推荐", ShadowToast.getTextOfLatestToast());

		// A long press forwards the first text to another patient (李四, p2).
		ListView messages = (ListView) chat.findViewById(R.id.list);
		// Walks adapter positions until it reaches the outgoing text message sent earlier; items
		// that are not EMMessage objects or have no text body are skipped. The loop has no bound
		// of its own and stops at the first match.
		int sent = 0;
		while (!(messages.getAdapter().getItem(sent) instanceof EMMessage
				&& ((EMMessage) messages.getAdapter().getItem(sent)).getBody() instanceof EMTextMessageBody
				&& "请按时服药".equals(((EMTextMessageBody) ((EMMessage) messages.getAdapter().getItem(sent)).getBody()).getMessage()))) {
			sent++;
		}
		// The long click goes to the bubble's text view, which opens the forwarding screen as the
		// next started activity.
		messages.getAdapter().getView(sent, null, messages).findViewById(R.id.tv_chatcontent).performLongClick();
		final ForwardingSelectPatientActivity forward = launch(ForwardingSelectPatientActivity.class, nextStarted(chat));
		ExpandableListView to = (ExpandableListView) forward.findViewById(R.id.group_list);
		ExpandableListAdapter all = to.getExpandableListAdapter();
		int li = 0;
		// Searches the children of the first group for the target patient's name; li ends as that
		// patient's child index.
		while (!"李四".equals(((PatientInfo) all.getChild(0, li)).getName())) {
			li++;
		}
		all.getChildView(0, li, false, null, to).findViewById(R.id.patient_check).performClick();
		forward.findViewById(R.id.send).performClick();
		// Forwarding creates the p2 conversation asynchronously, so the test waits until it exists
		// and has a last message.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return EMClient.getInstance().chatManager().getConversation("p2") != null
						&& EMClient.getInstance().chatManager().getConversation("p2").getLastMessage() != null;
			}
		});
		assertEquals("请按时服药", lastText("p2"));
	}

	/** Main → [Patients] → 患者: the contact list, once the start's sync has filled it. */
	private ListView patientList(MainActivity main, final int count) {
		// Switching to the patients tab commits a fragment change; idling the main looper runs it
		// so contacts_list can be found.
		main.findViewById(R.id.patient_btn).performClick();
		shadowOf(android.os.Looper.getMainLooper()).idle();
		final ListView list = (ListView) main.findViewById(R.id.contacts_list);
		// Waits for exactly count visible rows, so a sync that yields more or fewer rows never
		// satisfies the wait.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() == count;
			}
		});
		return list;
	}

	/**
	 * Every row is cast to PatientInfo, so this only fits patient lists.
	 */
	private static List<String> names(ListView list) {
		List<String> out = new ArrayList<String>();
		for (Object o : rows(list)) {
			out.add(((PatientInfo) o).getName());
		}
		return out;
	}

	@Test
	public void j22_onlineConsultationPatients() {
		signedInMain();
		// A consultation row left by the IM side: only the account and the last message are known.
		UserMsgSm row = new UserMsgSm();
		// The row is written to the online table before the screen starts, so the screen finds it
		// when it first loads the list.
		row.setEasemob_account("p4");
		row.setName("匿名");
		row.setLastmessage("医生在吗");
		row.setLast_time(System.currentTimeMillis());
		row.setUnread(1);
		OnlinePatientLastDBHelper.updateLastUser(SEED_MOBILE, row, app());
		OnlinePatientActivity online = launch(OnlinePatientActivity.class, null);
		ListView list = (ListView) online.findViewById(R.id.recent_contacts_list);
		assertEquals(1, rows(list).size());
		// The tap asks the server who p4 is, stores it and opens the chat.
		list.performItemClick(null, 0, 0);
		Intent chat = nextStarted(online);
		assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
		// The intent's id and name come from the server lookup for p4, not from the placeholder
		// name stored above, and the stored row is updated to match.
		assertEquals(4, chat.getIntExtra("patient_id", 0));
		assertEquals("赵六", chat.getStringExtra("patient_name"));
		assertEquals("赵六", OnlinePatientLastDBHelper.getLastUser(SEED_MOBILE, "p4", online).getName());
		// Delete the row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		assertEquals(0, OnlinePatientLastDBHelper.getLastUser(SEED_MOBILE, online).size());
		// Once the last row is gone, the list is hidden rather than shown empty.
		assertEquals(View.GONE, list.getVisibility());
	}

	@Test
	public void j23_listSortAndCountPatients() {
		MainActivity main = signedInMain();
		// The leader sees the clinic's five patients.
		ListView list = patientList(main, 5);
		assertTrue(list.isShown() && main.findViewById(R.id.patient_sort).isShown());
		// The count stored in the local table must match the five rows shown.
		assertEquals(5, PatientDBHelper.getPatientsNumNew(SEED_MOBILE, main));
		// The seed doctor is a clinic leader: the count line stays hidden for leaders.
		assertEquals(View.GONE, main.findViewById(R.id.contacts_num).getVisibility());
		// The default order is captured before sorting, so the sorted list can be compared against
		// the same names.
		List<String> byDefault = names(list);

		main.findViewById(R.id.patient_sort).performClick();
		Intent si = shadowOf(main).getNextStartedActivityForResult().intent;
		SortActivity sort = launch(SortActivity.class, si);
		sort.findViewById(R.id.name_sort_layout).performClick();
		// Choosing the name sort returns 1 in the "sort" extra; the main screen reorders its list
		// when it receives this result.
		assertEquals(1, shadowOf(sort).getResultIntent().getIntExtra("sort", -1));
		shadowOf(main).receiveResult(si, shadowOf(sort).getResultCode(), shadowOf(sort).getResultIntent());
		List<String> byName = names(list);
		List<String> expected = new ArrayList<String>(byDefault);
		// Collections.sort orders the names by their UTF-16 code units, so the screen's name sort
		// has to give that exact order for the test to pass.
		Collections.sort(expected);
		assertEquals(expected, byName);
	}

	@Test
	public void j24_searchPatients() {
		MainActivity main = signedInMain();
		main.findViewById(R.id.patient_search).performClick();
		SearchClassifyActivity classify = launch(SearchClassifyActivity.class, nextStarted(main));
		((EditText) classify.findViewById(R.id.query)).setText("王明");
		classify.findViewById(R.id.search).performClick();
		final ExpandableListView groups = (ExpandableListView) classify.findViewById(R.id.patient_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The adapter can be null until the first search answer arrives, so the condition
				// checks for null before counting groups.
				return groups.getExpandableListAdapter() != null && groups.getExpandableListAdapter().getGroupCount() > 0;
			}
		});
		assertTrue(groups.isShown());
		// The query is recorded as a search history entry, and the first entry read back holds it.
		assertEquals("王明", SearchHistoryDBHelper.getSearchHistoryInfo(SEED_MOBILE, classify).get(0).getKeyWord());
		// The doctor-name group holds the doctor's four patients: three rows and a "more" row.
		int g = 0;
		// Finds the group whose key is "doctors_name"; g is then its group index.
		while (!"doctors_name".equals(groups.getExpandableListAdapter().getGroup(g))) {
			g++;
		}
		assertEquals(4, groups.getExpandableListAdapter().getChildrenCount(g));
		// Child index 3 is the fourth child, the "more" row. getFlatListPosition turns the packed
		// group and child position into the flat position that performItemClick takes.
		groups.performItemClick(null, groups.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, 3)), 0);
		Intent more = nextStarted(classify);
		assertEquals("doctors_name", more.getStringExtra("type"));
		SearchActivity search = launch(SearchActivity.class, more);
		final ListView found = (ListView) search.findViewById(R.id.patient_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(found).size() == 4;
			}
		});
		// Position 1 is the first patient row after one header row, which is why the expected id
		// is read from rows(found).get(0).
		found.performItemClick(null, 1, 0);
		Intent detail = nextStarted(search);
		assertEquals(PatientDetailActivity.class.getName(), detail.getComponent().getClassName());
		assertEquals(((SearchInfo) rows(found).get(0)).getId(), detail.getIntExtra("patient_id", 0));
	}

	@Test
	public void j25_filterPatientsByTags() {
		MainActivity main = signedInMain();
		patientList(main, 5);
		main.findViewById(R.id.patient_label).performClick();
		TagsActivity tags = launch(TagsActivity.class, nextStarted(main));
		final ListView groups = (ListView) tags.findViewById(R.id.tags_group_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groups.getAdapter().getCount() > 0;
			}
		});
		// 性别 → 女
		ViewGroup gender = (ViewGroup) groups.getAdapter().getView(0, null, groups).findViewById(R.id.tags_flowlayout);
		assertEquals("女", ((TextView) gender.getChildAt(1)).getText().toString());
		gender.getChildAt(1).performClick();
		// The right button confirms the chosen tags and starts the screen listing the patients who
		// match.
		tags.findViewById(R.id.right_btn).performClick();
		Intent next = nextStarted(tags);
		TagsPatientActivity matched = launch(TagsPatientActivity.class, next);
		final ListView list = (ListView) matched.findViewById(R.id.patient_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(list).size() > 0;
			}
		});
		List<String> found = names(list);
		// The names are sorted before comparing because the matching list's order is not checked.
		Collections.sort(found);
		assertEquals(java.util.Arrays.asList("李四", "赵六"), found);
		assertEquals("你已选择：女,共2位患者", ((TextView) matched.findViewById(R.id.filter_tips)).getText().toString());
	}

	/** Main → [Patients] → 患者 → the named patient's row: PatientDetailActivity with its cards. */
	private PatientDetailActivity openDetail(MainActivity main, String name) {
		ListView list = patientList(main, 5);
		// The click position adds the header count to the patient's index among the visible rows,
		// so it lands on that patient's row.
		list.performItemClick(null, list.getHeaderViewsCount() + names(list).indexOf(name), 0);
		final PatientDetailActivity detail = launch(PatientDetailActivity.class,
				shadowOf(main).getNextStartedActivityForResult().intent);
		// The card pager gets its adapter only once the patient's data has loaded, so the wait
		// ends only when at least one card page exists.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				ViewPager cards = (ViewPager) detail.findViewById(R.id.patient_card_gallery);
				return cards.getAdapter() != null && cards.getAdapter().getCount() > 0;
			}
		});
		return detail;
	}

	@Test
	public void j26_patientDetailRemarkAndCallBack() {
		MainActivity main = signedInMain();
		PatientDetailActivity detail = openDetail(main, "张三");
		assertEquals("张三", ((TextView) detail.findViewById(R.id.patient_name)).getText().toString());
		assertEquals("胰岛素剂量需复查", ((TextView) detail.findViewById(R.id.patient_comment)).getText().toString());

		detail.findViewById(R.id.remark_layout).performClick();
		Intent ri = shadowOf(detail).getNextStartedActivityForResult().intent;
		final FillInTheNotesActivity notes = launch(FillInTheNotesActivity.class, ri);
		((EditText) notes.findViewById(R.id.remark_input)).setText("下周复诊");
		notes.findViewById(R.id.right_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return notes.isFinishing();
			}
		});
		// Feeding the notes screen's result back is what updates the comment shown on the detail
		// screen.
		shadowOf(detail).receiveResult(ri, shadowOf(notes).getResultCode(), shadowOf(notes).getResultIntent());
		assertEquals("下周复诊", ((TextView) detail.findViewById(R.id.patient_comment)).getText().toString());
		// The new remark is saved locally under patient id 1, the patient opened above.
		assertEquals("下周复诊", PatientDBHelper.getPatient(SEED_MOBILE, 1, detail).getComment());

		detail.findViewById(R.id.free_call).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The callback request finishes asynchronously; its toast shows it succeeded, and
				// a dialog with a got_it button is left open.
				return "稍后电话回拨".equals(ShadowToast.getTextOfLatestToast());
			}
		});
		assertNotNull(ShadowDialog.getLatestDialog().findViewById(R.id.got_it));

		// 李四's cards fill two pages: the third page dot is hidden.
		detail = openDetail(main, "李四");
		// Two card pages leave the page dot at index 2 hidden, since there is no third page.
		assertEquals(2, ((ViewPager) detail.findViewById(R.id.patient_card_gallery)).getAdapter().getCount());
		assertEquals(View.GONE, ((ViewGroup) detail.findViewById(R.id.pageswitching_patient_card)).getChildAt(2).getVisibility());
	}

	/** Taps the card with this title on the patient detail's card pages; returns the screen it opens. */
	private Intent openCard(PatientDetailActivity detail, int stringId) {
		// Pages that are not current may not be attached, so instantiateItem is asked for each
		// page's view to reach its grid.
		ViewPager pager = (ViewPager) detail.findViewById(R.id.patient_card_gallery);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			View view = (View) pager.getAdapter().instantiateItem(pager, page);
			GridView grid = (GridView) view.findViewById(R.id.patient_card_grid);
			for (int i = 0; i < grid.getAdapter().getCount(); i++) {
				// Cards are matched by their title string resource id, not by displayed text.
				if (((PatientCardInfo) grid.getAdapter().getItem(i)).getStringId() == stringId) {
					grid.performItemClick(null, i, 0);
					return nextStarted(detail);
				}
			}
		}
		// Failing with the id makes a missing card visible instead of clicking the wrong one.
		throw new AssertionError("no card " + stringId);
	}

	@Test
	public void j36_patientWebRecords() {
		MainActivity main = signedInMain();
		PatientDetailActivity detail = openDetail(main, "张三");
		// paths and cards are parallel arrays: the card at each index must load the path at the
		// same index.
		String[] paths = { "/doctors/easemob_records_with_patient.html?patient_id=1", "/patients/1/follow_ups",
				"/perioperative/patients/1/pp_processes/new" };
		int[] cards = { R.string.chat_record, R.string.follow_up_record, R.string.perioperative };
		for (int i = 0; i < cards.length; i++) {
			SimpleWebView web = launch(SimpleWebView.class, openCard(detail, cards[i]));
			ShadowWebView page = shadowOf((WebView) web.findViewById(R.id.orum_content));
			// The loaded URL is the server's base URL plus the path, and the doctor's mobile
			// number and saved token travel as extra HTTP headers.
			assertEquals(server.getBaseUrl() + paths[i], page.getLastLoadedUrl());
			assertEquals(SEED_MOBILE, page.getLastAdditionalHttpHeaders().get("X-Doctor-Mobilenum"));
			assertEquals(prefs().getString("token", null), page.getLastAdditionalHttpHeaders().get("X-Doctor-Token"));
		}
	}

	/**
	 * Every row is cast to GroupingInfo, so this only fits group lists.
	 */
	private static List<String> groupNames(ListView list) {
		List<String> out = new ArrayList<String>();
		for (Object o : rows(list)) {
			out.add(((GroupingInfo) o).getName());
		}
		return out;
	}

	/** Taps the row showing this item, as the user does. */
	private static void tapRow(ListView list, Object item) {
		// Clicking the freshly built row view runs the row's own click listener, which toggles the
		// group's check, instead of the list's item click.
		list.getAdapter().getView(position(list, item), null, list).performClick();
	}

	@Test
	public void j37_patientGroups() {
		MainActivity main = signedInMain();
		PatientDetailActivity detail = openDetail(main, "张三");
		PatientGroupActivity groups = launch(PatientGroupActivity.class, openCard(detail, R.string.group_information));
		final ListView mine = (ListView) groups.findViewById(R.id.group_list);
		// The patient's current groups are listed in this exact order.
		assertEquals(java.util.Arrays.asList("糖尿病组", "高血压组"), groupNames(mine));

		groups.findViewById(R.id.right_btn).performClick();
		Intent ei = shadowOf(groups).getNextStartedActivityForResult().intent;
		final PatientGroupEditActivity edit = launch(PatientGroupEditActivity.class, ei);
		final ListView all = (ListView) edit.findViewById(R.id.group_list);
		// leave 高血压组 before adding a group
		tapRow(all, rowNamed(all, "高血压组"));
		edit.findViewById(R.id.new_group).performClick();
		android.app.Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.content_edit)).setText("糖友 夜间组");
		input.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groupNames(all).contains("糖友 夜间组");
			}
		});
		// The redrawn list keeps the patient's groups and the choice made before; join the new one.
		assertTrue(((GroupingInfo) rowNamed(all, "糖尿病组")).isChecked());
		assertFalse(((GroupingInfo) rowNamed(all, "高血压组")).isChecked());
		tapRow(all, rowNamed(all, "糖友 夜间组"));
		edit.findViewById(R.id.right_btn).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return edit.isFinishing();
			}
		});
		// Once the edit screen has saved and finished, its result refreshes the patient's group
		// list.
		shadowOf(groups).receiveResult(ei, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		List<String> now = groupNames(mine);
		// Both lists are sorted because the order of groups after saving is not checked.
		Collections.sort(now);
		List<String> expected = java.util.Arrays.asList("糖尿病组", "糖友 夜间组");
		Collections.sort(expected);
		assertEquals(expected, now);
	}

	private static Object rowNamed(ListView list, String name) {
		// indexOf gives -1 for an unknown name, and get(-1) then throws, which fails the test.
		return rows(list).get(groupNames(list).indexOf(name));
	}

	@Test
	public void j38_managePatientGroups() {
		MainActivity main = signedInMain();
		patientList(main, 5);
		main.findViewById(R.id.patient_grouping).performClick();
		GroupingActivity grouping = launch(GroupingActivity.class, nextStarted(main));
		final ListView groups = (ListView) grouping.findViewById(R.id.group_list);
		grouping.findViewById(R.id.add_group).performClick();
		android.app.Dialog input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.content_edit)).setText("糖友 夜间组");
		input.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return groupNames(groups).contains("糖友 夜间组");
			}
		});

		// Open the new group and add 张三.
		groups.performItemClick(null, position(groups, rowNamed(groups, "糖友 夜间组")), 0);
		Intent gi = shadowOf(grouping).getNextStartedActivityForResult().intent;
		final GroupingPatientActivity group = launch(GroupingPatientActivity.class, gi);
		assertTrue(group.findViewById(R.id.add_patient).isShown());
		group.findViewById(R.id.add_patient).performClick();
		Intent ai = shadowOf(group).getNextStartedActivityForResult().intent;
		final AddPatientToGroupActivity add = launch(AddPatientToGroupActivity.class, ai);
		final ListView candidates = (ListView) add.findViewById(R.id.patient_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return rows(candidates).size() > 0;
			}
		});
		Object zhang = rows(candidates).get(names(candidates).indexOf("张三"));
		((CheckBox) candidates.getAdapter().getView(position(candidates, zhang), null, candidates)
				.findViewById(R.id.patient_check)).setChecked(true);
		add.findViewById(R.id.add).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return add.isFinishing();
			}
		});
		// Feeding back the add screen's result refreshes the member list, which must then hold
		// only the patient just added.
		shadowOf(group).receiveResult(ai, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		ListView members = (ListView) group.findViewById(R.id.patient_list);
		assertEquals(Collections.singletonList("张三"), names(members));

		// Rename: the new name reaches the server, so a later sync keeps it.
		group.findViewById(R.id.rename).performClick();
		input = ShadowDialog.getLatestDialog();
		((EditText) input.findViewById(R.id.content_edit)).setText("复诊组");
		input.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "复诊组".equals(((TextView) group.findViewById(R.id.title_text)).getText().toString());
			}
		});
		// Reading the server's group list from zero proves the rename was sent, so a later sync
		// would not bring back the old name.
		assertTrue(serverGet("groups/list_with_doctors?since=0").contains("\"name\":\"复诊组\""));

		// Remove 张三 again.
		group.findViewById(R.id.delete_patient).performClick();
		Intent di = shadowOf(group).getNextStartedActivityForResult().intent;
		final DeletePatientFromGroupActivity remove = launch(DeletePatientFromGroupActivity.class, di);
		ListView current = (ListView) remove.findViewById(R.id.patient_list);
		((CheckBox) current.getAdapter().getView(0, null, current).findViewById(R.id.patient_check)).setChecked(true);
		remove.findViewById(R.id.delete).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return remove.isFinishing();
			}
		});
		shadowOf(group).receiveResult(di, shadowOf(remove).getResultCode(), shadowOf(remove).getResultIntent());
		// The delete button is hidden once the group has no members left.
		assertEquals(View.GONE, group.findViewById(R.id.delete_patient).getVisibility());

		// Delete the group.
		group.findViewById(R.id.delete_grouping).performClick();
		ShadowDialog.getLatestDialog().findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return group.isFinishing();
			}
		});
		// Deleting finishes the member screen, and its result makes the group list drop the group
		// under both its new and its old name.
		shadowOf(grouping).receiveResult(gi, shadowOf(group).getResultCode(), shadowOf(group).getResultIntent());
		assertTrue(!groupNames(groups).contains("复诊组") && !groupNames(groups).contains("糖友 夜间组"));
	}

	@Test
	public void j39_massMessageToPatients() {
		MainActivity main = signedInMain();
		patientList(main, 5);
		main.findViewById(R.id.patient_groupsend).performClick();
		MassSelectPatientActivity select = launch(MassSelectPatientActivity.class, nextStarted(main));
		ExpandableListView groups = (ExpandableListView) select.findViewById(R.id.group_list);
		assertTrue(groups.isShown());
		// Tick the whole "全部" group.
		groups.getExpandableListAdapter().getGroupView(0, false, null, groups).findViewById(R.id.group_check).performClick();
		select.findViewById(R.id.next).performClick();
		Intent mi = shadowOf(select).getNextStartedActivityForResult().intent;
		final MassChatActivity mass = launch(MassChatActivity.class, mi);
		((EditText) mass.findViewById(R.id.edit_content)).setText("本周四停诊");
		mass.findViewById(R.id.send).performClick();
		// The input is cleared only once sending has completed, so an empty input is the signal
		// that the mass send is done.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ((EditText) mass.findViewById(R.id.edit_content)).getText().length() == 0;
			}
		});
		// Each patient's chat gets a copy; the mass group is a row of the conversations.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return EMClient.getInstance().chatManager().getConversation("p3") != null
						&& EMClient.getInstance().chatManager().getConversation("p3").getLastMessage() != null;
			}
		});
		assertEquals("本周四停诊", lastText("p3"));
		boolean massRow = false;
		// The mass send also leaves a row of type "mass" holding the text in the local
		// conversations table.
		for (UserMsgSm row : PatientLastDBHelper.getLastUser(SEED_MOBILE, mass)) {
			massRow |= "mass".equals(row.getMsg_type()) && "本周四停诊".equals(row.getLastmessage());
		}
		assertTrue(massRow);
		// Any result from the mass chat screen, even with a null intent, makes the selection
		// screen finish.
		shadowOf(select).receiveResult(mi, shadowOf(mass).getResultCode(), null);
		assertTrue(select.isFinishing());
	}

	@Test
	public void j40_showMyQrCode() {
		MainActivity main = signedInMain();
		// The QR button lives in the patients fragment found by its tag, not in the activity's own
		// layout.
		View patients = main.getSupportFragmentManager().findFragmentByTag("patient_frag").getView();
		patients.findViewById(R.id.search_btn).performClick();
		// The dialog is shown only after the code image has been built, so the wait requires both
		// the dialog and its image view.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return ShadowDialog.getLatestDialog() != null
						&& ShadowDialog.getLatestDialog().findViewById(R.id.doctor_qr_code) != null;
			}
		});
		android.app.Dialog dlg = ShadowDialog.getLatestDialog();
		assertEquals("王明", ((TextView) dlg.findViewById(R.id.doctor_name)).getText().toString());
		// A QR image has been drawn when the view's drawable is a BitmapDrawable holding a bitmap.
		assertNotNull(((android.graphics.drawable.BitmapDrawable) ((android.widget.ImageView) dlg
				.findViewById(R.id.doctor_qr_code)).getDrawable()).getBitmap());
	}

	/** The stub server's answer to a GET, asked as the signed-in doctor. */
	private String serverGet(String path) {
		// Adds "/dapi/v3/" and the path to the server's base URL and sends the same mobile number
		// and token headers the app sends.
		try {
			java.net.HttpURLConnection c = (java.net.HttpURLConnection) new java.net.URL(
					server.getBaseUrl() + "/dapi/v3/" + path).openConnection();
			c.setRequestProperty("X-Doctor-Mobilenum", SEED_MOBILE);
			c.setRequestProperty("X-Doctor-Token", prefs().getString("token", ""));
			// readAllBytes needs Java 9 or later. HttpURLConnection's getInputStream throws an
			// IOException for error statuses, and that surfaces as an AssertionError that fails
			// the test.
			return new String(c.getInputStream().readAllBytes(), "UTF-8");
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
	}

	private static String lastText(String account) {
		// The conversation is read by account, and the last message in it decides the result.
		EMMessage last = EMClient.getInstance().chatManager().getConversation(account).getLastMessage();
		// Requiring the SEND direction means a message received from the patient can never count
		// as the text the doctor sent.
		assertEquals(EMMessage.Direct.SEND, last.direct());
		// The body is cast to a text body, so an article or card message last in the conversation
		// throws instead of returning text.
		return ((EMTextMessageBody) last.getBody()).getMessage();
	}
}
