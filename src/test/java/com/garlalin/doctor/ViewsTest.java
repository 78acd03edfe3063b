/*
 * Drives list views under Robolectric: an XListView filled by MedicationAdapter is measured and
 * laid out by hand, then touch events and footer clicks show when its listener is told to refresh
 * or load more. ChatActivity is launched with a patient's extras to check that sending a text adds
 * a row, clears the box and stores the text as the last message.
 */
package com.garlalin.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.garlalin.doctor.activity.ChatActivity;
import com.garlalin.doctor.adapter.MedicationAdapter;
import com.garlalin.doctor.bean.DrugInfo;
import com.garlalin.doctor.database.PatientLastDBHelper;
import com.garlalin.doctor.view.xlistview.XListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** The pull-to-refresh list, an adapter's rows in it, and the chat screen's list. */
public class ViewsTest extends AppTestBase {

	/**
	 * Names of listener callbacks in the order they fired; JUnit makes a new instance for each
	 * test, so it starts empty.
	 */
	private final List<String> calls = new ArrayList<String>();

	@Test
	public void xListViewCallsRefreshAndLoadMore() {
		XListView list = listWithDrugs("二甲双胍", "阿卡波糖");
		list.setXListViewListener(new XListView.IXListViewListener() {
			public void onRefresh() {
				calls.add("refresh");
			}

			public void onLoadMore() {
				calls.add("more");
			}
		});
		// A 300-pixel pull on the list is expected to trigger a refresh when released.
		drag(list, 100, 400);
		assertEquals("[refresh]", calls.toString());
		// The footer is the list's last child; its first child is the view that is clicked.
		View footer = ((ViewGroup) list.getChildAt(list.getChildCount() - 1)).getChildAt(0);
		footer.performClick();
		// Until setPullLoadEnable(true), footer clicks call nothing.
		assertEquals("[refresh]", calls.toString());
		list.stopRefresh();
		list.setPullLoadEnable(true);
		footer.performClick();
		footer.performClick();
		// Two clicks give one call: while a load runs, further clicks are ignored until
		// stopLoadMore.
		assertEquals("[refresh, more]", calls.toString());
		list.stopLoadMore();
		footer.performClick();
		assertEquals("[refresh, more, more]", calls.toString());
	}

	@Test
	public void adapterRowsShowTheirData() {
		XListView list = listWithDrugs("二甲双胍", "阿卡波糖");
		// Position 0 is the refresh header.
		assertEquals(4, list.getChildCount());
		assertEquals("二甲双胍", ((TextView) list.getChildAt(1).findViewById(R.id.drug_name)).getText().toString());
		assertEquals("阿卡波糖", ((TextView) list.getChildAt(2).findViewById(R.id.drug_name)).getText().toString());
	}

	@Test
	public void chatSendsATextThatAppearsInItsList() {
		// signIn, from AppTestBase, runs before launch; SEED_MOBILE then keys the last-message
		// rows looked up below.
		signIn();
		Intent intent = new Intent(app(), ChatActivity.class);
		intent.putExtra("patient_id", 1);
		intent.putExtra("patient_account", "p1");
		intent.putExtra("patient_name", "张三");
		intent.putExtra("patient_avator", "");
		intent.putExtra("my_avator", "");
		intent.putExtra("chat_type", 1);
		intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		ChatActivity chat = launch(ChatActivity.class, intent);
		// No last-message row for p1 exists before anything is sent.
		assertNull(PatientLastDBHelper.getLastUser(SEED_MOBILE, "p1", chat));
		((EditText) chat.findViewById(R.id.edit_content)).setText("今天血糖如何？");
		chat.findViewById(R.id.send).performClick();
		ListView list = (ListView) chat.findViewById(R.id.list);
		assertEquals(1, list.getAdapter().getCount());
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("今天血糖如何？", ((TextView) row.findViewById(R.id.tv_chatcontent)).getText().toString());
		// Sending clears the input box and stores the text as p1's last message.
		assertEquals("", ((EditText) chat.findViewById(R.id.edit_content)).getText().toString());
		assertEquals("今天血糖如何？", PatientLastDBHelper.getLastUser(SEED_MOBILE, "p1", chat).getLastmessage());
	}

	private XListView listWithDrugs(String... names) {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		XListView list = new XListView(activity);
		MedicationAdapter adapter = new MedicationAdapter(activity);
		List<DrugInfo> drugs = new ArrayList<DrugInfo>();
		for (String name : names) {
			DrugInfo drug = new DrugInfo();
			drug.setName(name);
			drugs.add(drug);
		}
		// The adapter is attached before its data is set, so rows appear only if setData refreshes
		// the list.
		list.setAdapter(adapter);
		adapter.setData(drugs);
		activity.setContentView(list);
		// Measuring and laying out at 480 by 800 by hand makes the list create its child views at
		// once.
		list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
		list.layout(0, 0, 480, 800);
		return list;
	}

	/**
	 * Sends down, a move every 50 pixels from fromY through toY, then up, straight to onTouchEvent
	 * with one timestamp: from 100 to 400 that is seven moves.
	 */
	private void drag(View view, float fromY, float toY) {
		long t = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
		for (float y = fromY; y <= toY; y += 50) {
			view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, 100, y, 0));
		}
		view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 100, toY, 0));
	}
}
