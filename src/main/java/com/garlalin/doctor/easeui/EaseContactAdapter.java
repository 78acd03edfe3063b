/*
 * Binds EaseUser items to rows inflated from a layout the caller chooses. Each row shows the nick,
 * or the user name when the nick is empty, and an avatar loaded through ImageLoader with a default
 * picture. Sections come from each user's initial letter, computed on first use by
 * EaseCommonUtils.setUserInitialLetter and stored on the user. getSections lists the distinct
 * letters in order of first appearance. getPositionForSection and getSectionForPosition rebuild
 * that list on each call and map between a section index and the first matching row.
 */
package com.garlalin.doctor.easeui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.EaseUser;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Contact rows: avatar and name in the given row layout. Sections are the users' initial
 * letters, in list order, for EaseSidebar.
 */
public class EaseContactAdapter extends ArrayAdapter<EaseUser> implements SectionIndexer {

	private final int rowLayoutRes;
	private final LayoutInflater inflater;
	private final ImageLoader imageLoader;

	public EaseContactAdapter(Context context, int rowLayoutRes, List<EaseUser> users) {
		super(context, rowLayoutRes, users);
		this.rowLayoutRes = rowLayoutRes;
		this.inflater = LayoutInflater.from(context);
		this.imageLoader = new ImageLoader(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = convertView;
		if (view == null) {
			// Rows are recycled through convertView; passing false leaves it to the list view to
			// attach the inflated row.
			view = inflater.inflate(rowLayoutRes, parent, false);
		}
		EaseUser user = getItem(position);
		// A given row layout may lack either view, so both are null-checked before use.
		ImageView avatar = (ImageView) view.findViewById(R.id.avatar);
		TextView name = (TextView) view.findViewById(R.id.name);
		if (user != null) {
			if (name != null) {
				String nick = user.getNick();
				name.setText(nick == null || nick.length() == 0 ? user.getUsername() : nick);
			}
			if (avatar != null) {
				imageLoader.displayImage(avatar, user.getAvatar(), null, R.drawable.default_user_photo);
			}
		}
		return view;
	}

	private static String letterOf(EaseUser user) {
		// The letter is cached on the user, so a later change to the nick keeps the old letter
		// unless the cached one is cleared.
		if (user.getInitialLetter() == null) {
			EaseCommonUtils.setUserInitialLetter(user);
		}
		return user.getInitialLetter();
	}

	@Override
	public Object[] getSections() {
		List<String> sections = new ArrayList<String>();
		// Distinct letters in order of first appearance: users with letters B, A, B give the
		// sections [B, A].
		for (int i = 0; i < getCount(); i++) {
			String letter = letterOf(getItem(i));
			if (!sections.contains(letter)) {
				sections.add(letter);
			}
		}
		return sections.toArray(new String[sections.size()]);
	}

	@Override
	public int getPositionForSection(int sectionIndex) {
		Object[] sections = getSections();
		if (sectionIndex < 0 || sectionIndex >= sections.length) {
			// An out-of-range index returns -1 instead of throwing.
			return -1;
		}
		for (int i = 0; i < getCount(); i++) {
			if (sections[sectionIndex].equals(letterOf(getItem(i)))) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public int getSectionForPosition(int position) {
		if (position < 0 || position >= getCount()) {
			// A position outside the list maps to the first section.
			return 0;
		}
		Object[] sections = getSections();
		String letter = letterOf(getItem(position));
		for (int i = 0; i < sections.length; i++) {
			if (sections[i].equals(letter)) {
				return i;
			}
		}
		return 0;
	}
}
