/*
 * Backs a list in which each row is a tag group: a title over a TagFlowLayout. Alongside the
 * groups it keeps subAdapters, one TagAdapter per group at the same index, created in getView when
 * a row is shown. Each row's flow layout carries its group as a view tag. The click handler and
 * the sub-adapter's tag views read the group from that tag. A tag click is reported to
 * TagsActivity.updateCommenTagState, and getSelectData gathers the checked items of every
 * sub-adapter created so far.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.TagsActivity;
import com.garlalin.doctor.bean.TagsGroup;
import com.garlalin.doctor.bean.TagsInfo;
import com.garlalin.doctor.view.FlowLayout;
import com.garlalin.doctor.view.TagFlowLayout;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class TagsGroupAdapter extends BaseAdapter {

	private TagsActivity context;
	private List<TagsGroup> data;
	/**
	 * Index i holds the adapter for data.get(i); only rows shown so far have one.
	 */
	private List<TagAdapter<TagsInfo>> subAdapters;// 子标签群组

	private LayoutInflater inflater;

	public TagsGroupAdapter(TagsActivity c) {
		this.context = c;
		inflater = LayoutInflater.from(context);
		data = new ArrayList<TagsGroup>();
		subAdapters = new ArrayList<TagAdapter<TagsInfo>>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public TagsGroup getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void addData(List<TagsGroup> new_data) {
		if (data == null)
			data = new ArrayList<TagsGroup>();
		data.addAll(new_data);
		notifyDataSetChanged();
	}

	public void setData(List<TagsGroup> new_data) {
		if (data == null)
			data = new ArrayList<TagsGroup>();
		else
			data.clear();
		data.addAll(new_data);
		// Old sub-adapters belong to the old groups, so they are dropped and rebuilt by getView.
		// addData keeps them because the existing indexes stay valid.
		subAdapters.clear();
		notifyDataSetChanged();
	}

	public List<TagsGroup> getData() {
		return data;
	}

	public List<TagsInfo> getSelectData() {
		// Returns null, not an empty list, when no row has been shown yet. Groups come in list
		// order, and items within a group come in HashSet order.
		List<TagsInfo> list = null;
		if (subAdapters != null && subAdapters.size() > 0) {
			list = new ArrayList<TagsInfo>();
			for (TagAdapter<TagsInfo> info : subAdapters) {
				HashSet<TagsInfo> subData = info.getPreCheckedItemList();
				if (subData != null && subData.size() > 0) {
					list.addAll(subData);
				}
			}
		}
		return list;
	}

	public void remove(int postion) {
		data.remove(postion);
		// The sub-adapter is removed only if that row had one, so later adapters shift down
		// together with their groups.
		if (postion < subAdapters.size())
			subAdapters.remove(postion);
		notifyDataSetChanged();
	}

	public List<TagAdapter<TagsInfo>> getSubAdapters() {
		return subAdapters;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TagsGroup item = data.get(position);
		// A fresh holder is built on every call but is replaced by the stored one when the view is
		// reused.
		ViewHolder holder = new ViewHolder();
		if (convertView == null) {

			convertView = inflater.inflate(R.layout.tags_group_item, null);
			holder.tags_group_name = (TextView) convertView
					.findViewById(R.id.tags_group_name);
			holder.tags_flowlayout = (TagFlowLayout) convertView
					.findViewById(R.id.tags_flowlayout);
			// Set once per inflated view. Because the view is reused for other rows, the handler
			// reads the current group and adapter from parent rather than capturing them.
			holder.tags_flowlayout.setOnTagClickListener(new TagFlowLayout.OnTagClickListener() {

				@Override
				public boolean onTagClick(View view, int position,
						FlowLayout parent) {
					TagsGroup tagGroup = (TagsGroup) parent.getTag();
					TagAdapter<TagsInfo> ad = parent.getAdapter();
					HashSet<Integer> checkedPos = ad.getPreCheckedList();
					TagsInfo item = ad.getItem(position);
					// Passes whether the clicked position is in the adapter's checked set at the
					// time the handler runs.
					context.updateCommenTagState(tagGroup, item, checkedPos
							.contains(position));
					return true;
				}
			});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.tags_group_name.setText(item.getTitle());
		TagAdapter<TagsInfo> adapter = null;
		// Adapters are created when a row is first shown. Rows before it that were not yet shown
		// get their adapters too, so indexes stay aligned.
		if (position < subAdapters.size()) {
			adapter = subAdapters.get(position);
		} else {
			// Example: with two adapters and position 4, the loop creates adapters for groups 2, 3
			// and 4, and adapter ends as group 4's.
			while (subAdapters.size() <= position) {
			adapter = new TagAdapter<TagsInfo>(data.get(subAdapters.size()).getOptions()) {
				@Override
				public View getView(FlowLayout parent, int position,
						TagsInfo item) {

					TagsGroup tagGroup = (TagsGroup) parent.getTag();
					TextView tv = null;
					// Radio groups get the radio tag layout; any other type, or a missing group
					// tag, gets the checkbox layout.
					if (tagGroup != null
							&& "radio".equals(tagGroup.getType())) {
						tv = (TextView) inflater.inflate(
								R.layout.radio_tag_text, parent, false);
						tv.setText(item.getTitle());
					} else {
						tv = (TextView) inflater.inflate(
								R.layout.checkbox_tag_text, parent, false);
						tv.setText(item.getTitle());
					}
					return tv;
				}
			};
			subAdapters.add(adapter);
			}
		}
		if ("radio".equals(item.getType())) {
			// Radio groups allow one selection; other groups pass -1.
			holder.tags_flowlayout.setMaxSelectCount(1);
		} else {
			holder.tags_flowlayout.setMaxSelectCount(-1);
		}
		// The group is stored on the layout so that both the click handler and the sub-adapter's
		// getView can read it.
		holder.tags_flowlayout.setTag(item);
		holder.tags_flowlayout.setAdapter(adapter);

		return convertView;
	}

	public class ViewHolder {
		public TextView tags_group_name;
		public TagFlowLayout tags_flowlayout;
	}
}
