/*
 * Builds the contact page in code: a vertical LinearLayout with a 48 dp title bar above a frame
 * that stacks the ListView and a hidden "no friend" layout. onActivityCreated then finds those
 * views by id (initView) and binds an EaseContactAdapter over contactList (setUpView). contactList
 * is rebuilt from contactsMap by fillContactList, which refresh reruns before notifying the
 * adapter, on every resume and each time the fragment is shown again. setContactsMap only stores
 * the map, so contacts appear on the next refresh. A null map gives an empty list.
 */
package com.garlalin.doctor.easeui;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.EaseUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Contact list page: a title bar above a frame that holds the list and the "no friends" hint.
 * Subclasses hand over the contacts with setContactsMap; the list is sorted by initial letter
 * with "#" last.
 */
public class EaseContactListFragment extends Fragment {

	protected View titleBar;
	protected ListView listView;
	protected FrameLayout contentContainer;
	protected RelativeLayout no_friend_layout;
	protected TextView no_friend_go_add;
	protected Map<String, EaseUser> contactsMap;
	/**
	 * fillContactList clears and refills this one list rather than replacing it, and this is the
	 * list handed to the adapter in setUpView.
	 */
	protected List<EaseUser> contactList = new ArrayList<EaseUser>();
	protected EaseContactAdapter adapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		LinearLayout root = new LinearLayout(getActivity());
		root.setOrientation(LinearLayout.VERTICAL);
		root.setBackgroundColor(Color.WHITE);

		RelativeLayout title = new RelativeLayout(getActivity());
		title.setId(R.id.title);
		TextView title_text = new TextView(getActivity());
		title_text.setId(R.id.title_text);
		title_text.setTextSize(18);
		RelativeLayout.LayoutParams titleTextParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		titleTextParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		title.addView(title_text, titleTextParams);
		// 48 dp converted to pixels; at density 2.0 the bar is 96 px high.
		int titleHeight = (int) (48 * getResources().getDisplayMetrics().density);
		root.addView(title, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, titleHeight));

		FrameLayout frame = new FrameLayout(getActivity());
		ListView list = new ListView(getActivity());
		list.setId(R.id.list);
		frame.addView(list, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		RelativeLayout noFriend = new RelativeLayout(getActivity());
		noFriend.setId(R.id.no_friend_layout);
		noFriend.setVisibility(View.GONE);
		TextView goAdd = new TextView(getActivity());
		goAdd.setId(R.id.no_friend_go_add);
		goAdd.setGravity(Gravity.CENTER);
		RelativeLayout.LayoutParams goAddParams = new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		goAddParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		noFriend.addView(goAdd, goAddParams);
		frame.addView(noFriend, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
				FrameLayout.LayoutParams.MATCH_PARENT));
		// Height 0 with weight 1 lets the frame take all the height left under the title bar.
		root.addView(frame, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
		return root;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Order matters: setUpView uses listView and contentContainer, which initView sets. Both
		// need getView(), which is the root returned by onCreateView.
		initView();
		setUpView();
	}

	protected void initView() {
		View view = getView();
		titleBar = view.findViewById(R.id.title);
		listView = (ListView) view.findViewById(R.id.list);
		// The frame has no id, so it is reached as the list's parent. A subclass that moves the
		// list into another parent changes which container is scanned in setUpView.
		contentContainer = (FrameLayout) listView.getParent();
		no_friend_layout = (RelativeLayout) view.findViewById(R.id.no_friend_layout);
		no_friend_go_add = (TextView) view.findViewById(R.id.no_friend_go_add);
	}

	protected void setUpView() {
		fillContactList();
		adapter = new EaseContactAdapter(getActivity(), R.layout.em_row_contact_with_checkbox, contactList) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View row = super.getView(position, convertView, parent);
				// This list only shows contacts; nothing is picked here.
				View checkbox = row.findViewById(R.id.checkbox);
				if (checkbox != null) {
					checkbox.setVisibility(View.GONE);
				}
				return row;
			}
		};
		listView.setAdapter(adapter);
		// The contacts come from the local store and are ready now, so any loading view a
		// subclass put into contentContainer is hidden.
		for (int i = 0; i < contentContainer.getChildCount(); i++) {
			View child = contentContainer.getChildAt(i);
			// The list and the no-friend layout keep the visibility they have; only other children
			// of the frame are hidden.
			if (child != listView && child != no_friend_layout) {
				child.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Rebuilds the list from the current contacts map.
	 */
	public void refresh() {
		fillContactList();
		// refresh can run before setUpView has made the adapter. The list is still refilled and is
		// shown once the adapter is bound.
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// listView is null until initView has run, so no refresh happens before the views exist.
		if (listView != null) {
			refresh();
		}
	}

	@Override
	public void onHiddenChanged(boolean hidden) {
		super.onHiddenChanged(hidden);
		// Showing a fragment again with show/hide does not call onResume, so the list is refreshed
		// here when it becomes visible.
		if (!hidden && listView != null) {
			refresh();
		}
	}

	protected void hideTitleBar() {
		if (titleBar != null) {
			titleBar.setVisibility(View.GONE);
		}
	}

	/**
	 * Only keeps the reference. Call refresh afterwards, or the new map shows only at the next
	 * resume or show.
	 */
	public void setContactsMap(Map<String, EaseUser> contactsMap) {
		this.contactsMap = contactsMap;
	}

	private void fillContactList() {
		// Cleared before the null check, so a null map leaves an empty list rather than the
		// previous contacts.
		contactList.clear();
		if (contactsMap == null) {
			return;
		}
		for (EaseUser user : contactsMap.values()) {
			// The comparator below calls equals on getInitialLetter, so every user needs a
			// non-null initial letter after this call.
			EaseCommonUtils.setUserInitialLetter(user);
			contactList.add(user);
		}
		Collections.sort(contactList, new Comparator<EaseUser>() {
			@Override
			public int compare(EaseUser lhs, EaseUser rhs) {
				// Within one letter, users are ordered by nameOf, so "Ann" comes before "Bob"
				// under "A".
				if (lhs.getInitialLetter().equals(rhs.getInitialLetter())) {
					return nameOf(lhs).compareTo(nameOf(rhs));
				}
				// "#" sorts after every letter. For initials "C", "#" and "A" the order is A, C,
				// #.
				if ("#".equals(lhs.getInitialLetter())) {
					return 1;
				} else if ("#".equals(rhs.getInitialLetter())) {
					return -1;
				}
				// Plain String order by character codes, so "A" comes before "Z".
				return lhs.getInitialLetter().compareTo(rhs.getInitialLetter());
			}
		});
	}

	/**
	 * Returns the nick if it is non-empty, else the username, else "". It never returns null, so
	 * compareTo in the comparator cannot fail on a missing name.
	 */
	private static String nameOf(EaseUser user) {
		String nick = user.getNick();
		if (nick != null && nick.length() > 0) {
			return nick;
		}
		return user.getUsername() == null ? "" : user.getUsername();
	}
}
