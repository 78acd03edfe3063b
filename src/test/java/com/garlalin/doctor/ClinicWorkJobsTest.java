/*
 * Robolectric tests that walk a signed-in doctor through the main screen's workbench and profile
 * tabs into the clinic, schedule, reply, alert, assistant, invitation and project screens. Each
 * test opens MainActivity on a chosen tab and clicks a card or row. It checks the intent that was
 * started and opens that screen from it, then waits for the screen's loaded lists or texts to
 * reach the values it expects. Where a child screen is started for a result, the test finishes the
 * child and feeds its result code and intent back to the caller through the caller's shadow,
 * because the caller and child are launched separately. A @Before step clears static request
 * helpers so that no test sees another test's screen.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.GridView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.webkit.WebView;

import com.garlalin.doctor.activity.AddAppointmentActivity;
import com.garlalin.doctor.activity.AppointmentListActivity;
import com.garlalin.doctor.activity.AutoReplyActivity;
import com.garlalin.doctor.activity.AutoReplyEditActivity;
import com.garlalin.doctor.activity.BulletinBoardActivity;
import com.garlalin.doctor.activity.ClinicDoctorsActivity;
import com.garlalin.doctor.activity.ClinicExpertPreviewActivity;
import com.garlalin.doctor.activity.ClinicGroupActivity;
import com.garlalin.doctor.activity.CloudMessagingActivity;
import com.garlalin.doctor.activity.CloudocAssistantActivity;
import com.garlalin.doctor.activity.CloudocAssistantDetailActivity;
import com.garlalin.doctor.activity.DoctorDetailActivity;
import com.garlalin.doctor.activity.EditCloudClinicActivity;
import com.garlalin.doctor.activity.ExceptionWarningDetailActivity;
import com.garlalin.doctor.activity.ExceptionalWarningActivity;
import com.garlalin.doctor.activity.ExceptionalWarningTwoActivity;
import com.garlalin.doctor.activity.InvitationActivity;
import com.garlalin.doctor.activity.InvitationHistoryActivity;
import com.garlalin.doctor.activity.MassChatActivity;
import com.garlalin.doctor.activity.MessageBoardActivity;
import com.garlalin.doctor.activity.MyCloudClinicActivity;
import com.garlalin.doctor.activity.NewBulletinActivity;
import com.garlalin.doctor.activity.OnlineClinicGroupPatientActivity;
import com.garlalin.doctor.activity.OnlinePatientDetailActivity;
import com.garlalin.doctor.activity.OutpatientDetailsActivity;
import com.garlalin.doctor.activity.PatientAtDoctorsActivity;
import com.garlalin.doctor.activity.PatientDetailActivity;
import com.garlalin.doctor.activity.PersonalDetailsActivity;
import com.garlalin.doctor.activity.ProjectActivity;
import com.garlalin.doctor.activity.QuickReplyEditActivity;
import com.garlalin.doctor.activity.QuickReplyListActivity;
import com.garlalin.doctor.activity.ReplySettingActivity;
import com.garlalin.doctor.activity.ScheduleActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.activity.TelephoneBookingDetailsActivity;
import com.garlalin.doctor.adapter.ExceptionalWarningDetailAdapter;
import com.garlalin.doctor.bean.AppointmentTimeSlotInfo;
import com.garlalin.doctor.bean.AutoReplyInfo;
import com.garlalin.doctor.bean.ClinicGroupsInfo;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.bean.ExceptionalWarningDetailInfo;
import com.garlalin.doctor.bean.LeaveMessage;
import com.garlalin.doctor.bean.ReplyInfo;
import com.garlalin.doctor.bean.SmallDoctorInfo;
import com.garlalin.doctor.bean.UserProfileInfo;
import com.garlalin.doctor.bean.WorkbenchCardBean;
import com.garlalin.doctor.database.PatientDBHelper;
import com.garlalin.doctor.database.ProjectDBHelper;
import com.garlalin.doctor.database.ReplyDBHelper;
import com.garlalin.doctor.database.UserDBHelper;

import com.google.gson.Gson;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMCmdMessageBody;
import com.hyphenate.chat.EMMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

/** Jobs J41-J55: the workbench's clinic work, the clinic and its projects. */
public class ClinicWorkJobsTest extends AppTestBase {

	/** The schedule's request helpers keep the first screen they saw, which was a former test's. */
	@Before
	public void forgetScreensOfFormerTests() throws Exception {
		// Each pair names a class under the faceserver impl package and the static field in it
		// that holds the screen.
		String[][] singletons = { { "ScheduleFragmentServerImpl", "sch" }, { "OutpatientDetailsServerImpl", "out" },
				{ "TelephoneBookingDetailsActivityServerImpl", "tel" } };
		for (String[] s : singletons) {
			// A renamed class or field throws here, and since this runs before every test, every
			// test in the class then fails.
			Field f = Class.forName("com.garlalin.doctor.fragment.faceserver.impl." + s[0]).getDeclaredField(s[1]);
			f.setAccessible(true);
			// The first null is the target instance, which is ignored for a static field. The
			// second null is the value stored. An instance field would throw here instead.
			f.set(null, null);
		}
	}

	@Test
	public void j41_replyOnMessageBoard() {
		// The unread count is stored before the main screen is built, so the message header's
		// badge starts at 2.
		prefs().edit().putInt("board_message_1", 2).commit();
		MainActivity main = main(0);
		View header = main.findViewById(R.id.headview_msg);
		assertEquals("2", ((TextView) header.findViewById(R.id.unread_msg_number)).getText().toString());
		header.performClick();
		final MessageBoardActivity board = open(nextStarted(main), MessageBoardActivity.class);
		final ListView all = (ListView) board.findViewById(R.id.message_board_all);
		waitCount(all, 2);
		// Opening the board resets the stored unread count to zero.
		assertEquals(0, prefs().getInt("board_message_1", -1));
		// the newest message (李四's) is unreplied: reply to it
		click(all, 0);
		View pop = popup();
		((EditText) pop.findViewById(R.id.edit_reply)).setText("少吃主食，多运动");
		pop.findViewById(R.id.btn_reply).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "replied".equals(((LeaveMessage) item(all, 0)).getStatus());
			}
		});
		// nothing is left unreplied
		board.getBtnRight().performClick();
		popup().findViewById(R.id.un_reply_message_layout).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return board.findViewById(R.id.no_content).getVisibility() == View.VISIBLE;
			}
		});
	}

	@Test
	public void j42_publishAndDeleteBulletin() {
		MainActivity main = main(1);
		// Tab 1 of the main screen shows the workbench cards. The card helper returns the intent
		// that the named card started.
		final BulletinBoardActivity bulletins = open(card(main, "公告栏"), BulletinBoardActivity.class);
		final ListView list = (ListView) bulletins.findViewById(R.id.bulletin_list);
		// One bulletin exists before this test publishes another.
		waitCount(list, 1);
		bulletins.findViewById(R.id.publish_bulletin).performClick();
		Intent next = shadowOf(bulletins).getNextStartedActivityForResult().intent;
		NewBulletinActivity edit = open(next, NewBulletinActivity.class);
		// Saving with empty content is refused with a toast and leaves the editor open.
		edit.getBtnRight().performClick();
		assertEquals("公告内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.bulletin_content)).setText("本周六义诊");
		edit.getBtnRight().performClick();
		waitFinished(edit);
		// The editor gives no data back, only RESULT_OK, which makes the board reload to two
		// entries.
		shadowOf(bulletins).receiveResult(next, Activity.RESULT_OK, null);
		waitCount(list, 2);
		// own bulletin: the popup offers delete
		click(list, 0);
		View pop = popup();
		// This popup row is the delete action for one's own bulletin. It asks for confirmation
		// first.
		pop.findViewById(R.id.item_popupwindows_publish_dynamic).performClick();
		confirm();
		waitCount(list, 1);
	}

	@Test
	public void j43_outpatientSlotsAndBookings() {
		final ScheduleActivity schedule = schedule();
		// Switches the schedule to its outpatient tab. Without this, the lists below show phone
		// consultations.
		schedule.findViewById(R.id.btn_outpatient_consultation).performClick();
		final ListView slots = (ListView) schedule.findViewById(R.id.schedule_list_left);
		final ListView bookings = (ListView) schedule.findViewById(R.id.schedule_list_right);
		waitCount(slots, 2);
		// the first slot's bookings: applied and confirmed (the canceled one is left out)
		slots.performItemClick(null, 0, 0);
		waitCount(bookings, 2);
		bookings.performItemClick(null, 0, 0);
		Intent next = shadowOf(schedule).getNextStartedActivityForResult().intent;
		final OutpatientDetailsActivity detail = open(next, OutpatientDetailsActivity.class);
		// Starting treatment disables the button once the server answers, so the wait ends when it
		// is no longer clickable.
		detail.findViewById(R.id.btn_treatment).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !detail.findViewById(R.id.btn_treatment).isClickable();
			}
		});
		// Going back returns the order's state in the result intent.
		detail.findViewById(R.id.left_btn).performClick();
		assertEquals("confirmed", shadowOf(detail).getResultIntent().getStringExtra("return_order_state"));
		// a slot with bookings can't be deleted; the second one can
		slots.getOnItemLongClickListener().onItemLongClick(slots, null, 1, 1);
		confirm();
		waitCount(slots, 1);
		// a new slot: date, end time and type through their pickers
		schedule.getBtnRight().performClick();
		Intent addIntent = shadowOf(schedule).getNextStartedActivityForResult().intent;
		AddAppointmentActivity add = open(addIntent, AddAppointmentActivity.class);
		((EditText) add.findViewById(R.id.appointment_price_e)).setText("");
		add.getBtnRight().performClick();
		confirm();
		assertEquals("预约价格不能为空", ShadowToast.getTextOfLatestToast());
		// Each picker hands back its preset value, which is enough for a valid slot.
		pick(add, add.findViewById(R.id.appointment_date_e));
		pick(add, add.findViewById(R.id.appointment_end_ly));
		pick(add, add.findViewById(R.id.appointment_type_e));
		((EditText) add.findViewById(R.id.appointment_price_e)).setText("30");
		((EditText) add.findViewById(R.id.appointment_num_e)).setText("4");
		add.getBtnRight().performClick();
		confirm();
		waitFinished(add);
		// The adding screen's own result code and intent are passed back, so the schedule reloads
		// from what it returned.
		shadowOf(schedule).receiveResult(addIntent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
		waitCount(slots, 2);
		// the unopened AppointmentList draws the same slots, each with its price
		ListView mine = (ListView) launch(AppointmentListActivity.class, null).findViewById(R.id.my_appointment_list);
		waitCount(mine, 2);
		// Builds row 0 fresh with no recycled view, so the price text comes from the adapter's
		// binding.
		View row = inner(mine).getView(0, null, mine);
		assertEquals(((AppointmentTimeSlotInfo) item(mine, 0)).getPrice() + "元", ((TextView) row.findViewById(R.id.price)).getText().toString());
	}

	@Test
	public void j44_phoneConsultationCall() {
		final ScheduleActivity schedule = schedule();
		ListView slots = (ListView) schedule.findViewById(R.id.schedule_list_left);
		final ListView orders = (ListView) schedule.findViewById(R.id.schedule_list_right);
		// Waits for the phone tab, which is shown by default, to show its one slot with both
		// bookings loaded.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return inner(slots).getCount() == 1 && ((AppointmentTimeSlotInfo) item(slots, 0)).getBooked() == 2;
			}
		});
		slots.performItemClick(null, 0, 0);
		waitCount(orders, 2);
		orders.performItemClick(null, 0, 0);
		Intent next = shadowOf(schedule).getNextStartedActivityForResult().intent;
		// A new phone booking arrives with the idle workflow state.
		assertEquals("idle", next.getStringExtra("workflow_state"));
		TelephoneBookingDetailsActivity detail = open(next, TelephoneBookingDetailsActivity.class);
		detail.findViewById(R.id.btn_make_phone_call).performClick();
		// Placing the call shows a dialog, dismissed through its got_it button.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.got_it).performClick();
		// the page does not refresh itself after a call: open it again
		final TelephoneBookingDetailsActivity again = open(next, TelephoneBookingDetailsActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return again.findViewById(R.id.btn_complete_call).isClickable();
			}
		});
		again.findViewById(R.id.btn_complete_call).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return !again.findViewById(R.id.btn_make_phone_call).isClickable();
			}
		});
		again.findViewById(R.id.left_btn).performClick();
		// Completing the call changes the state returned to the schedule.
		assertEquals("completed", shadowOf(again).getResultIntent().getStringExtra("return_workflow_state"));
		// a new call order while the outpatient tab is shown brings back the phone tab, without its add button
		schedule.findViewById(R.id.btn_outpatient_consultation).performClick();
		// A received CMD message with this action body is delivered through the chat manager, as
		// the server's push would be.
		EMMessage order = EMMessage.createReceiveMessage(EMMessage.Type.CMD);
		order.setMsgId("new_call_order");
		order.addBody(new EMCmdMessageBody("new_call_order"));
		EMClient.getInstance().chatManager().deliverMessages(Arrays.asList(order));
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The add button hides on the phone tab, so GONE shows the schedule switched back
				// to it.
				return schedule.findViewById(R.id.right_btn).getVisibility() == View.GONE;
			}
		});
	}

	@Test
	public void j45_autoReply() {
		ReplySettingActivity settings = open(card(main(1), "回复设置"), ReplySettingActivity.class);
		settings.findViewById(R.id.auto_reply).performClick();
		// The reply settings start this screen without asking for a result.
		Intent next = nextStarted(settings);
		final AutoReplyActivity replies = open(next, AutoReplyActivity.class);
		final ListView list = (ListView) replies.findViewById(R.id.auto_reply_list);
		waitCount(list, 2);
		list.performItemClick(null, 0, 0);
		Intent editIntent = shadowOf(replies).getNextStartedActivityForResult().intent;
		AutoReplyEditActivity edit = open(editIntent, AutoReplyEditActivity.class);
		// The toggle is driven by a down and up touch pair rather than performClick, so it goes
		// through touch handling.
		tap(edit.findViewById(R.id.auto_reply_togglebtn));
		// Turning the reply on reveals the content field.
		assertTrue(edit.findViewById(R.id.auto_reply_content).isShown());
		((EditText) edit.findViewById(R.id.auto_reply_content)).setText("手术中，晚些回复");
		edit.getBtnRight().performClick();
		waitFinished(edit);
		shadowOf(replies).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// After the result comes back, the first entry must be on and carry the new text.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				AutoReplyInfo first = (AutoReplyInfo) item(list, 0);
				return first.isOn() && "手术中，晚些回复".equals(first.getContent());
			}
		});
	}

	@Test
	public void j46_quickReplies() {
		ReplySettingActivity settings = open(card(main(1), "回复设置"), ReplySettingActivity.class);
		settings.findViewById(R.id.quick_reply).performClick();
		final QuickReplyListActivity replies = open(nextStarted(settings), QuickReplyListActivity.class);
		final ListView list = (ListView) replies.findViewById(R.id.chat_quick_reply_list);
		// the server's two replies are stored locally on first use
		waitCount(list, 2);
		replies.findViewById(R.id.btn_build_quick_reply).performClick();
		Intent editIntent = shadowOf(replies).getNextStartedActivityForResult().intent;
		QuickReplyEditActivity edit = open(editIntent, QuickReplyEditActivity.class);
		// Saving with empty content is refused with a toast.
		edit.getBtnRight().performClick();
		assertEquals("内容不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.quick_reply_content)).setText("注意低血糖");
		edit.getBtnRight().performClick();
		waitFinished(edit);
		shadowOf(replies).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// Two server replies plus the new one.
		waitCount(list, 3);
		// Long-pressing the first row and confirming deletes it.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		confirm();
		waitCount(list, 2);
		// Querying the local store by user id 1 still gives two rows, so the delete also removed
		// the stored copy.
		ReplyInfo mine = new ReplyInfo();
		mine.setUser_id(1);
		assertEquals(2, ReplyDBHelper.query(app(), mine).size());
	}

	@Test
	public void j47_abnormalReadings() {
		final ExceptionalWarningActivity alerts = open(card(main(1), "异常预警"), ExceptionalWarningActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the glucose figure is loaded, as one or more digits followed by 人.
				return text(alerts, R.id.warning_glucose_people_num).matches("\\d+人");
			}
		});
		alerts.findViewById(R.id.look_more_glucose).performClick();
		ExceptionalWarningTwoActivity days = open(nextStarted(alerts), ExceptionalWarningTwoActivity.class);
		ListView dayList = (ListView) days.findViewById(R.id.exceptional_warning_two_list);
		// The day list's length depends on the server data, so only non-empty is required.
		waitFor(nonEmpty(dayList));
		click(dayList, 0);
		Intent dayIntent = nextStarted(days);
		// The day screen is told which device's readings to show.
		assertEquals("glucose", dayIntent.getStringExtra("device"));
		ExceptionWarningDetailActivity day = open(dayIntent, ExceptionWarningDetailActivity.class);
		ListView patients = (ListView) day.findViewById(R.id.warning_detail_list);
		waitFor(nonEmpty(patients));
		// the figure counts people, not readings: today's patients with an abnormal reading
		String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
		// The summary counts today's abnormal patients. If the first day listed is today and it
		// has 3 patients, "3人" is expected; otherwise 0 is.
		int people = today.equals(dayIntent.getStringExtra("date")) ? inner(patients).getCount() : 0;
		assertEquals(people + "人", text(alerts, R.id.warning_glucose_people_num));
		click(patients, 0);
		Intent patient = nextStarted(day);
		assertEquals(PatientDetailActivity.class.getName(), patient.getComponent().getClassName());
		// The patient id passed on is the row's record id.
		assertEquals(((ExceptionalWarningDetailInfo) item(patients, 0)).getId(), patient.getIntExtra("patient_id", 0));
		// a critical blood-pressure reading is drawn with its own word
		ExceptionalWarningDetailAdapter pressure = new ExceptionalWarningDetailAdapter(day, "hypertension");
		pressure.setData(Collections.singletonList(new Gson().fromJson("{\"records\":[{\"level\":5}]}", ExceptionalWarningDetailInfo.class)));
		assertEquals("危急", ((TextView) pressure.getView(0, null, patients).findViewById(R.id.level_text)).getText().toString());
		// mass message to the day's patients
		day.findViewById(R.id.group_send_message).performClick();
		assertEquals(MassChatActivity.class.getName(), nextStarted(day).getComponent().getClassName());
	}

	@Test
	public void j48_workbenchDashboardAndWebCards() {
		MainActivity main = main(1);
		UserProfileInfo me = UserDBHelper.getUser(SEED_MOBILE, app());
		// The total shown on the workbench is the patients count stored for the signed-in user.
		assertEquals("" + me.getPatients_count(), text(main, R.id.patients_total));
		// A positive count keeps the previous comparison from passing on an empty profile.
		assertTrue(me.getPatients_count() > 0);
		main.findViewById(R.id.glucose_layout).performClick();
		Intent rate = nextStarted(main);
		// The glucose panel opens a web page whose title is passed in the intent.
		assertEquals("血糖达标率(30天内)", rate.getStringExtra("title"));
		SimpleWebView page = open(rate, SimpleWebView.class);
		// The web view's shadow records the last URL loaded and the extra headers sent with it.
		ShadowWebView web = shadowOf((WebView) page.findViewById(R.id.orum_content));
		assertTrue(web.getLastLoadedUrl().endsWith("/pages/rates/glucose"));
		// The page request carries the stored sign-in token in this header.
		assertEquals(prefs().getString("token", null), web.getLastAdditionalHttpHeaders().get("X-Doctor-Token"));
		// The follow-up plan card also opens a web page. Only its URL extra is checked.
		Intent plans = card(main, "随访计划");
		assertTrue(plans.getStringExtra("url").endsWith("/pages/follow_ups"));
		((ViewGroup) main.findViewById(R.id.viewpager_banner)).getChildAt(0).performClick();
		assertTrue(nextStarted(main).getStringExtra("url").endsWith("/pages/banner/1"));
	}

	@Test
	public void j49_doctorGroupBrowsing() {
		ClinicGroupActivity group = open(card(main(1), "诊所集团"), ClinicGroupActivity.class);
		// the group's other clinic, then its doctor 张丽 (id 3) and her patient 孙八 (id 6)
		clickMember(group, 0, 2);
		Intent other = nextStarted(group);
		assertEquals(2, other.getIntExtra("id", 0));
		ClinicGroupActivity clinic = open(other, ClinicGroupActivity.class);
		// Group 1 of that clinic holds its doctors, and doctor 3 is clicked.
		clickMember(clinic, 1, 3);
		Intent next = nextStarted(clinic);
		assertEquals(3, next.getIntExtra("doctor_id", 0));
		OnlineClinicGroupPatientActivity patients = open(next, OnlineClinicGroupPatientActivity.class);
		ListView rows = (ListView) patients.findViewById(R.id.patient_contact_list);
		waitCount(rows, 1);
		click(rows, 0);
		Intent detail = nextStarted(patients);
		assertEquals(6, detail.getIntExtra("patient_id", 0));
		// The patient is not stored locally before the detail opens.
		assertTrue(PatientDBHelper.getPatient(SEED_MOBILE, 6, app()) == null);
		open(detail, OnlinePatientDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return PatientDBHelper.getPatient(SEED_MOBILE, 6, app()) != null;
			}
		});
		// The detail screen stores the loaded patient, so the local copy has the server's name.
		assertEquals("孙八", PatientDBHelper.getPatient(SEED_MOBILE, 6, app()).getName());
		// the unopened expert preview, started without a clinic, opens with an empty header
		assertFalse(launch(ClinicExpertPreviewActivity.class, null).isFinishing());
	}

	@Test
	public void j50_myClinicDoctorsAndPatients() {
		ClinicDoctorsActivity doctors = open(card(main(1), "我的诊所"), ClinicDoctorsActivity.class);
		ListView list = (ListView) doctors.findViewById(R.id.myclinic_contact_list);
		waitFor(nonEmpty(list));
		int i = 0;
		// The doctor with id 2 is found by its id rather than at a fixed position. The loop has no
		// bound, so that id must be in the list.
		while (((SmallDoctorInfo) item(list, i)).getId() != 2) {
			i++;
		}
		// The click helper adds the header offset to the found index.
		click(list, i);
		PatientAtDoctorsActivity patients = open(nextStarted(doctors), PatientAtDoctorsActivity.class);
		ListView rows = (ListView) patients.findViewById(R.id.patient_contact_list);
		waitCount(rows, 1);
		click(rows, 0);
		Intent detail = nextStarted(patients);
		assertEquals(PatientDetailActivity.class.getName(), detail.getComponent().getClassName());
		// The doctor's only patient has id 5 and opens the plain patient detail.
		assertEquals(5, detail.getIntExtra("patient_id", 0));
	}

	@Test
	public void j51_doctorAssistants() {
		final CloudocAssistantActivity assistants = open(card(main(1), "医生助理"), CloudocAssistantActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits for the server's assistant count.
				return "3".equals(text(assistants, R.id.total_num));
			}
		});
		((ViewGroup) assistants.findViewById(R.id.assistant_people)).getChildAt(0).performClick();
		final CloudocAssistantDetailActivity detail = open(nextStarted(assistants), CloudocAssistantDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The detail screen loads the assistant's specialty from the server.
				return "患者随访".equals(text(detail, R.id.assistant_good));
			}
		});
		// the history of chats, each opening its record page
		assistants.findViewById(R.id.click_look_more).performClick();
		ListView history = (ListView) assistants.findViewById(R.id.chatting_records_list);
		// Three chat records. The third opens the web page for record 3.
		waitCount(history, 3);
		click(history, 2);
		Intent record = nextStarted(assistants);
		assertEquals(SimpleWebView.class.getName(), record.getComponent().getClassName());
		assertTrue(record.getStringExtra("url").endsWith("/pages/chat_records/3"));
	}

	@Test
	public void j52_myCloudClinic() {
		final MyCloudClinicActivity clinic = myClinic();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Waits until the clinic's name has loaded from the server.
				return "王明糖尿病诊所".equals(text(clinic, R.id.clinic_name));
			}
		});
		clinic.findViewById(R.id.clinic_name_edit).performClick();
		Intent editIntent = shadowOf(clinic).getNextStartedActivityForResult().intent;
		EditCloudClinicActivity edit = open(editIntent, EditCloudClinicActivity.class);
		((EditText) edit.findViewById(R.id.clinic_name)).setText("");
		edit.getBtnRight().performClick();
		assertEquals("诊所名称不能为空", ShadowToast.getTextOfLatestToast());
		((EditText) edit.findViewById(R.id.clinic_name)).setText("王明内分泌诊所");
		edit.getBtnRight().performClick();
		waitFinished(edit);
		shadowOf(clinic).receiveResult(editIntent, shadowOf(edit).getResultCode(), shadowOf(edit).getResultIntent());
		// The name changes as soon as the result is handed back, before any reload.
		assertEquals("王明内分泌诊所", text(clinic, R.id.clinic_name));
		// the name is the server's now
		final MyCloudClinicActivity again = launch(MyCloudClinicActivity.class, null);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "王明内分泌诊所".equals(text(again, R.id.clinic_name));
			}
		});
		// a member's detail from the server
		AdapterView<?> members = (AdapterView<?>) again.findViewById(R.id.doctor_members);
		int i = 0;
		// The members view is read through its adapter directly, with no header unwrapping. Like
		// the doctor search above, the loop needs id 2 to be present.
		while (((DoctorMemberInfo) members.getAdapter().getItem(i)).getId() != 2) {
			i++;
		}
		// A raw position is used because this adapter view has no header offset.
		members.performItemClick(null, i, i);
		final DoctorDetailActivity doctor = open(nextStarted(again), DoctorDetailActivity.class);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return "市第一人民医院内分泌科李华医生".equals(text(doctor, R.id.doctor_info_content));
			}
		});
	}

	@Test
	public void j53_inviteDoctorToClinic() {
		// Tab 4 of the main screen is the user's own page.
		MainActivity main = main(4);
		main.findViewById(R.id.invitation_layout).performClick();
		final InvitationActivity invite = open(nextStarted(main), InvitationActivity.class);
		// The success banner is hidden until an invitation is sent.
		assertEquals(View.GONE, invite.findViewById(R.id.line_success_invitation).getVisibility());
		((EditText) invite.findViewById(R.id.edit_phone)).setText("13800000003");
		invite.findViewById(R.id.send_invitation).performClick();
		// A phone number alone is refused until a clinic type is checked.
		assertEquals("请选择诊所类型", ShadowToast.getTextOfLatestToast());
		invite.findViewById(R.id.check_add).performClick();
		invite.findViewById(R.id.send_invitation).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return invite.findViewById(R.id.line_success_invitation).getVisibility() == View.VISIBLE;
			}
		});
		// After success, the send button is hidden along with the form.
		assertFalse(invite.findViewById(R.id.send_invitation).isShown());
		invite.getBtnRight().performClick();
		InvitationHistoryActivity history = open(nextStarted(invite), InvitationHistoryActivity.class);
		// The history shows the single invitation sent.
		waitCount((ListView) history.findViewById(R.id.xlistview_history_hospital), 1);
	}

	@Test
	public void j54_acceptClinicInvitation() {
		MyCloudClinicActivity clinic = myClinic();
		// The right button opens the clinic messages for a result.
		clinic.getBtnRight().performClick();
		Intent next = shadowOf(clinic).getNextStartedActivityForResult().intent;
		final CloudMessagingActivity messages = open(next, CloudMessagingActivity.class);
		final ListView list = (ListView) messages.findViewById(R.id.xlistview_history_hospital);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The list's child view count is read rather than its adapter's item count, so the
				// test waits for one laid-out row.
				return list.getChildCount() == 1;
			}
		});
		// 张丽 invites me to create a clinic of my own
		list.getChildAt(0).findViewById(R.id.btn_state).performClick();
		confirm();
		waitFinished(messages);
		UserProfileInfo me = UserDBHelper.getUser(SEED_MOBILE, app());
		// Accepting makes the user leader of clinic 3 and clears the clinic message count in the
		// local profile.
		assertEquals(3, me.getClinic_id());
		assertEquals("leader", me.getRole());
		assertEquals(0, me.getClinic_new_msg_num());
		shadowOf(clinic).receiveResult(next, shadowOf(messages).getResultCode(), shadowOf(messages).getResultIntent());
		// Handing the accept result back makes the clinic screen finish itself.
		assertTrue(clinic.isFinishing());
	}

	@Test
	public void j55_joinProjectByCode() {
		MainActivity main = main(4);
		main.findViewById(R.id.my_project_ly).performClick();
		ProjectActivity projects = open(nextStarted(main), ProjectActivity.class);
		final GridView joined = (GridView) projects.findViewById(R.id.listview_add);
		final GridView recommended = (GridView) projects.findViewById(R.id.listview_recommend);
		// GridView adapters are read directly, since there is no header wrapper to remove.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return joined.getAdapter().getCount() == 1 && recommended.getAdapter().getCount() == 1;
			}
		});
		projects.getBtnRight().performClick();
		Window dialog = ShadowDialog.getLatestDialog().getWindow();
		((EditText) dialog.findViewById(R.id.content_edit)).setText(" HT2024 ");
		dialog.findViewById(R.id.ok).performClick();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The recommended project moves into the joined grid, leaving none recommended.
				return joined.getAdapter().getCount() == 2 && recommended.getAdapter().getCount() == 0;
			}
		});
		// Joined projects for user 1 are also stored locally.
		assertEquals(2, ProjectDBHelper.getAllProjects(1, app()).getJoined_projects().size());
		// Position 1 is the newly joined project, which opens its web page.
		joined.performItemClick(null, 1, 1);
		Intent page = nextStarted(projects);
		assertEquals(SimpleWebView.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("url").endsWith("/pages/projects/2"));
	}

	// ---- helpers ----

	/** Waits for the clinic group's lists and clicks the member with this id in group g. */
	private void clickMember(ClinicGroupActivity screen, int g, long id) {
		// Waits for both groups to load. Group and child indices depend on that layout.
		final ExpandableListView list = (ExpandableListView) screen.findViewById(R.id.clinic_doctor_list);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return list.getExpandableListAdapter().getGroupCount() == 2;
			}
		});
		ExpandableListAdapter a = list.getExpandableListAdapter();
		int c = 0;
		// Walks group g's children until the id matches. The search has no bound, so the id must
		// be present.
		while (((ClinicGroupsInfo) a.getChild(g, c)).getId() != id) {
			c++;
		}
		// The row is built fresh and the click goes to a view inside it, since the row reacts to
		// its own inner click rather than to the list's child click.
		a.getChildView(g, c, false, null, list).findViewById(R.id.clinic_group_item).performClick();
	}

	/** Main, My, the profile, and its 我的诊所 row. */
	private MyCloudClinicActivity myClinic() {
		// Goes from the user tab through the profile details to the clinic row, checking each
		// started screen on the way.
		MainActivity main = main(4);
		main.findViewById(R.id.userinfo_layout).performClick();
		PersonalDetailsActivity details = open(nextStarted(main), PersonalDetailsActivity.class);
		details.findViewById(R.id.my_cloud_clinic).performClick();
		return open(nextStarted(details), MyCloudClinicActivity.class);
	}

	private static String text(Activity a, int id) {
		// The view must be a TextView, or the cast throws.
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private static Callable<Boolean> nonEmpty(final ListView list) {
		return new Callable<Boolean>() {
			public Boolean call() {
				// Null is checked first because the adapter may not be set until loading ends.
				return inner(list) != null && inner(list).getCount() > 0;
			}
		};
	}

	private static void tap(View v) {
		// Both events share one down time. The up event comes 50 ms later at point (1, 1) inside
		// the view, with no meta state.
		long t = android.os.SystemClock.uptimeMillis();
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t, android.view.MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(android.view.MotionEvent.obtain(t, t + 50, android.view.MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** Opens the schedule from the workbench once the patients are stored locally. */
	private ScheduleActivity schedule() {
		MainActivity main = main(1);
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Patient 3 in the local store shows the patient list has synced, so the schedule
				// can show bookings by name.
				return PatientDBHelper.getPatient(SEED_MOBILE, 3, app()) != null;
			}
		});
		return open(card(main, "日程管理"), ScheduleActivity.class);
	}

	/** Opens the picker that trigger starts, takes its preset value and hands it back. */
	private void pick(Activity from, View trigger) {
		// The trigger starts a picker screen for a result. The picker's right button then returns
		// its preset value, and that result is fed back to the caller.
		trigger.performClick();
		Intent req = shadowOf(from).getNextStartedActivityForResult().intent;
		BaseActivity picker = (BaseActivity) launchAny(req);
		picker.getBtnRight().performClick();
		shadowOf(from).receiveResult(req, shadowOf(picker).getResultCode(), shadowOf(picker).getResultIntent());
	}

	@SuppressWarnings("unchecked")
	private Activity launchAny(Intent intent) {
		try {
			// The class is read from the intent's component, so any picker the trigger starts can
			// be opened. An unknown class name becomes an AssertionError, failing the test without
			// a checked exception.
			return launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private MainActivity main(int tab) {
		// The signed-in intent gets the tab to show first. The tests use tab 0 for messages, 1 for
		// the workbench and 4 for the user's own page.
		Intent intent = signIn();
		intent.putExtra("init_tag", tab);
		return open(intent, MainActivity.class);
	}

	private <T extends Activity> T open(Intent intent, Class<T> cls) {
		// A wrong target fails here with both class names, before anything is launched.
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return launch(cls, intent);
	}

	/** Clicks the workbench card with this title and returns the screen it starts. */
	private Intent card(MainActivity main, String title) {
		AdapterView<?> grid = (AdapterView<?>) main.findViewById(R.id.workbench_card);
		// Cards are matched by their bean's title, so their order in the grid does not matter. A
		// missing title throws an AssertionError.
		for (int i = 0; i < grid.getAdapter().getCount(); i++) {
			if (title.equals(((WorkbenchCardBean) grid.getAdapter().getItem(i)).getTitle())) {
				// Position and id are both the card's index.
				grid.performItemClick(null, i, i);
				return nextStarted(main);
			}
		}
		throw new AssertionError("no card " + title);
	}

	/** Clicks ok on the latest dialog_layout confirmation. */
	private void confirm() {
		// The ok button is looked up in the window of the last dialog shown.
		ShadowDialog.getLatestDialog().getWindow().findViewById(R.id.ok).performClick();
	}

	private View popup() {
		// The latest popup window is read from the application's shadow, so the popup's content
		// view holds the buttons.
		return shadowOf((android.app.Application) app()).getLatestPopupWindow().getContentView();
	}

	private static ListAdapter inner(ListView list) {
		ListAdapter a = list.getAdapter();
		// ListView wraps its adapter when headers are added. Unwrapping gives data-only counts and
		// positions: one header and two items give 3 on the wrapper but 2 here.
		return a instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) a).getWrappedAdapter() : a;
	}

	private static Object item(ListView list, int i) {
		return inner(list).getItem(i);
	}

	/** Clicks adapter item i of a list that has one header row. */
	private static void click(ListView list, int i) {
		// The header count is added to the position while the id stays i. With one header, i = 0
		// clicks position 1 with id 0.
		list.performItemClick(null, i + list.getHeaderViewsCount(), i);
	}

	private void waitCount(final ListView list, final int n) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// The count must equal n exactly, so a list that passes n on the way to a bigger
				// size may not be caught.
				return inner(list) != null && inner(list).getCount() == n;
			}
		});
	}

	private void waitFinished(final Activity a) {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Ends once the activity has called finish, as a save or an accept does on
				// success.
				return a.isFinishing();
			}
		});
	}
}
