package com.garlalin.doctor;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;

import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;
import com.garlalin.doctor.config.UmentStatisticsSummary;
import com.garlalin.doctor.fragment.CooperationFragment;
import com.garlalin.doctor.fragment.DoctorGroupFragment;
import com.garlalin.doctor.fragment.MyFragment;
import com.garlalin.doctor.fragment.PatientsFragment;
import com.garlalin.doctor.fragment.WorkbenchFragment;
import com.garlalin.doctor.frame.RadioStateDrawable;
import com.garlalin.doctor.frame.TabBarButton;
import com.garlalin.doctor.tool.DPIUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Bottom tab host: a fragment container above a bar of TabBarButtons. Tabs are added with
 * addTab in display order, then commit builds the bar and shows the first tab. Each fragment is
 * added once under its tag and afterwards only shown or hidden.
 */
public abstract class FrameActivity extends BaseActivity {

	/**
	 * Tab indexes as MainActivity adds them.
	 */
	private static final int TAB_PATIENTS = 0;
	private static final int TAB_COOPERATION = 2;

	private final List<ButtonStyle> buttonStyles = new ArrayList<ButtonStyle>();
	private final List<ButtonAction> buttonActions = new ArrayList<ButtonAction>();
	private final List<TabBarButton> tabButtons = new ArrayList<TabBarButton>();
	private RadioGroup radioGroup;
	private int currentIndex = -1;

	/**
	 * Label and icons of one tab; the icons are the normal and the highlighted one.
	 */
	public static class ButtonStyle {
		public final String label;
		public final int imageRes;
		public final int highlightImageRes;

		public ButtonStyle(String label, int imageRes, int highlightImageRes) {
			this.label = label;
			this.imageRes = imageRes;
			this.highlightImageRes = highlightImageRes;
		}
	}

	/**
	 * The page of one tab and the fragment tag it is added under.
	 */
	public static class ButtonAction {
		public final Fragment fragment;
		public final String tag;
		public final boolean needback;
		public final boolean highlight;

		public ButtonAction(Fragment fragment, String tag, boolean needback, boolean highlight) {
			this.fragment = fragment;
			this.tag = tag;
			this.needback = needback;
			this.highlight = highlight;
		}
	}

	@Override
	protected void setCurrentContentView() {
		LinearLayout root = new LinearLayout(this);
		root.setOrientation(LinearLayout.VERTICAL);
		FrameLayout container = new FrameLayout(this);
		container.setId(R.id.fragment_container);
		root.addView(container, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		View line = new View(this);
		line.setBackgroundColor(Color.LTGRAY);
		root.addView(line, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, 1));
		radioGroup = new RadioGroup(this);
		radioGroup.setId(R.id.radio_group);
		radioGroup.setOrientation(RadioGroup.HORIZONTAL);
		radioGroup.setBackgroundColor(Color.WHITE);
		root.addView(radioGroup, new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT, DPIUtils.dip2px(56)));
		setContentView(root);
	}

	@Override
	protected void init(Bundle savedInstanceState) {
	}

	public void addTab(ButtonStyle style, ButtonAction action) {
		buttonStyles.add(style);
		buttonActions.add(action);
	}

	/**
	 * Builds the tab bar and shows tab initTag (0 when out of range).
	 */
	public void commit(int initTag) {
		int count = buttonStyles.size();
		if (count == 0) {
			return;
		}
		if (initTag < 0 || initTag >= count) {
			initTag = 0;
		}
		int screen_width = getResources().getDisplayMetrics().widthPixels;
		RadioStateDrawable.screen_width = screen_width;
		RadioStateDrawable.width = screen_width / count;

		radioGroup.removeAllViews();
		tabButtons.clear();
		for (int i = 0; i < count; i++) {
			ButtonStyle style = buttonStyles.get(i);
			TabBarButton button = new TabBarButton(this);
			button.setId(View.generateViewId());
			button.setTag(i);
			button.setGravity(Gravity.CENTER);
			button.setState(style.label, style.imageRes, style.highlightImageRes);
			radioGroup.addView(button, new RadioGroup.LayoutParams(0,
					RadioGroup.LayoutParams.MATCH_PARENT, 1f));
			tabButtons.add(button);
		}

		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < count; i++) {
			ButtonAction action = buttonActions.get(i);
			if (!action.fragment.isAdded()) {
				ft.add(R.id.fragment_container, action.fragment, action.tag);
			}
			if (i == initTag) {
				ft.show(action.fragment);
			} else {
				ft.hide(action.fragment);
			}
		}
		ft.commitAllowingStateLoss();
		currentIndex = initTag;

		tabButtons.get(initTag).setChecked(true);
		radioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				View checked = group.findViewById(checkedId);
				if (checked != null && checked.getTag() instanceof Integer) {
					switchTab((Integer) checked.getTag());
				}
			}
		});
	}

	private void switchTab(int index) {
		if (index == currentIndex || index < 0 || index >= buttonActions.size()) {
			return;
		}
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		if (currentIndex >= 0) {
			ft.hide(buttonActions.get(currentIndex).fragment);
			UmentStatisticsSummary.fragmentEnd(buttonActions.get(currentIndex).fragment.getClass());
		}
		ft.show(buttonActions.get(index).fragment);
		ft.commitAllowingStateLoss();
		currentIndex = index;
		UmentStatisticsSummary.fragmentStart(buttonActions.get(index).fragment.getClass());
		// Hidden pages miss onResume, so the page is brought up to date when it comes back.
		refreshFragment();
	}

	/** The tab host counts as a session; its pages are the tabs' fragments. */
	@Override
	public void startStatistics() {
		UmentStatisticsSummary.fragmentActivityStart(this);
		if (getCurrentFragment() != null) {
			UmentStatisticsSummary.fragmentStart(getCurrentFragment().getClass());
		}
	}

	@Override
	public void endStatistics() {
		if (getCurrentFragment() != null) {
			UmentStatisticsSummary.fragmentEnd(getCurrentFragment().getClass());
		}
		UmentStatisticsSummary.fragmentActivityEnd(this);
	}

	public Fragment getCurrentFragment() {
		if (currentIndex < 0 || currentIndex >= buttonActions.size()) {
			return null;
		}
		return buttonActions.get(currentIndex).fragment;
	}

	/**
	 * Badge of tab tabIndex: 0 hides it, 10000 and more draw a blank red dot, else the number.
	 */
	public void setStateController(int tabIndex, int num) {
		if (tabIndex >= 0 && tabIndex < tabButtons.size()) {
			tabButtons.get(tabIndex).getStateController().setNum(num);
		}
	}

	public void backToPatientsPage() {
		if (tabButtons.size() > TAB_PATIENTS) {
			tabButtons.get(TAB_PATIENTS).setChecked(true);
		}
	}

	/**
	 * Reloads the visible page from the local data.
	 */
	public void refreshFragment() {
		Fragment fragment = getCurrentFragment();
		if (fragment == null || !fragment.isAdded() || fragment.getView() == null) {
			return;
		}
		if (fragment instanceof PatientsFragment) {
			((PatientsFragment) fragment).refreshUI();
		} else if (fragment instanceof CooperationFragment) {
			((CooperationFragment) fragment).refreshUnreadMsg();
			((CooperationFragment) fragment).showNewFriendInvite();
		} else if (fragment instanceof DoctorGroupFragment) {
			((DoctorGroupFragment) fragment).setHeadMsgDisplay();
		} else if (fragment instanceof WorkbenchFragment || fragment instanceof MyFragment) {
			fragment.onResume();
		}
	}

	public abstract void updateGroups();

	/**
	 * Patient ("p…") and system ("admin") conversations count toward the patients tab; every
	 * other conversation belongs to the cooperation tab.
	 */
	private static boolean isPatientConversation(String id) {
		return id != null && (id.startsWith("p") || id.equals("admin"));
	}

	/**
	 * Unread messages of all patient and system conversations.
	 */
	public int getUnreadMsgCountTotal() {
		return countUnread(true);
	}

	private int countUnread(boolean patients) {
		int total = 0;
		Map<String, EMConversation> conversations = EMClient.getInstance().chatManager().getAllConversations();
		synchronized (conversations) {
			for (EMConversation conversation : conversations.values()) {
				if (isPatientConversation(conversation.conversationId()) == patients) {
					total += conversation.getUnreadMsgCount();
				}
			}
		}
		return total;
	}

	/**
	 * Patients tab badge: unread patient and system messages plus unread board messages.
	 */
	public void updateUnreadLabel() {
		int board_message_count = getSharedPreferences("androidClient", Context.MODE_PRIVATE)
				.getInt("board_message_" + getUser_id(), 0);
		int count = getUnreadMsgCountTotal() + board_message_count;
		setStateController(TAB_PATIENTS, count);
		Fragment fragment = getTabFragment(TAB_PATIENTS);
		if (fragment instanceof PatientsFragment && fragment.getView() != null) {
			((PatientsFragment) fragment).setSession_message_num(count);
		}
	}

	/**
	 * Cooperation tab badge: unread messages of doctor and group conversations; the page's list
	 * is refreshed as well.
	 */
	public void updateUnreadCooperationLabel() {
		setStateController(TAB_COOPERATION, countUnread(false));
		Fragment fragment = getTabFragment(TAB_COOPERATION);
		if (fragment instanceof CooperationFragment && fragment.getView() != null) {
			((CooperationFragment) fragment).refreshUnreadMsg();
		}
	}

	protected Fragment getTabFragment(int index) {
		if (index < 0 || index >= buttonActions.size()) {
			return null;
		}
		return buttonActions.get(index).fragment;
	}
}
