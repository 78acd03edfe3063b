/*
 * Shows grouped search results in an expandable list. Each group is a PatientSearchInfo type
 * string, its children are that entry's SearchInfo items, and a parallel list keeps each group's
 * total. setData fills the three index-aligned lists. getChildrenCount adds one extra trailing
 * child when a group's total exceeds 3, and getChildType marks that row ChildLastType so
 * getChildView inflates a separate footer layout. Every other child is drawn by
 * GenerateChildTagView, which highlights text wrapped in <em> and shows the tag line only for some
 * types.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientSearchInfo;
import com.garlalin.doctor.bean.SearchInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class GeneralSearchAdapter extends BaseExpandableListAdapter {
	/**
	 * Type value for the trailing footer row. The four type ints below are 1 to 4, so the
	 * getChildTypeCount of 5 covers every value.
	 */
	public static final int ChildLastType = 0;

	private int patients_name = 1;
	private int comment = 2;
	private int disease_text = 3;
	private int doctors_name = 4;

	private List<String> group;
	private List<List<SearchInfo>> children;
	private BaseActivity context;
	private LayoutInflater inflater;
	String keyword;
	/**
	 * Total for each group, index-aligned with group and children.
	 */
	private List<Integer> nums;

	public void setData(List<PatientSearchInfo> data, String keyword) {

		setData(data);
		this.keyword = keyword;
	}

	public GeneralSearchAdapter(BaseActivity context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		group = new ArrayList<String>();
		children = new ArrayList<List<SearchInfo>>();
		nums = new ArrayList<Integer>();
	}

	/**
	 * A null list keeps the previous contents but still refreshes. Entries without a type, items
	 * or a positive total are skipped; every other entry adds one element to each of the three
	 * lists, keeping them aligned.
	 */
	public void setData(List<PatientSearchInfo> data) {

		if (data != null) {

			group.clear();
			children.clear();
			nums.clear();

			for (int i = 0; i < data.size(); i++) {
				PatientSearchInfo item = data.get(i);
				if (item.getType() == null || item.getType().equals("")
						|| item.getItems() == null || item.getItems().size() == 0
						|| item.getTotal() <= 0)
					continue;
				group.add(item.getType());
				children.add(item.getItems());
				nums.add(data.get(i).getTotal());
			}

		}
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return group == null ? 0 : group.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {

		// A group with 3 items and a total of 10 has 4 children, the last being the footer. A
		// total of 3 gives exactly 3. If groupPosition is outside nums, the children checks
		// decide.
		if (nums.size() > 0 && nums.size() - 1 >= groupPosition
				&& nums.get(groupPosition) > 3) {
			return children.get(groupPosition).size() + 1;
		} else if (children.get(groupPosition) != null
				&& children.get(groupPosition).size() > 0) {
			return children.get(groupPosition).size();
		} else {
			return 0;
		}

	}

	@Override
	public String getGroup(int groupPosition) {
		return group.get(groupPosition);
	}

	/**
	 * Maps the four known type keys to display labels; any other string is returned unchanged.
	 */
	public String getType(String type) {
		if (type.equals("patients_name")) {
			type = "患者姓名";
		} else if (type.equals("comment")) {
			type = "备注";
		} else if (type.equals("disease_text")) {
			type = "病种标签";
		} else if (type.equals("doctors_name")) {
			type = "医生标签";
		}
		return type;
	}

	/**
	 * Unknown types fall back to the patients_name value.
	 */
	public int getIntType(String type) {
		return type.equals("patients_name") ? patients_name
				: type.equals("comment") ? comment : type
						.equals("disease_text") ? disease_text : type
						.equals("doctors_name") ? doctors_name : patients_name;
	}

	@Override
	public SearchInfo getChild(int groupPosition, int childPosition) {

		return children.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {

		// Real children return their item id. The footer position, which is past the last item,
		// returns the number of groups instead.
		return childPosition <= children.get(groupPosition).size() - 1 ? (long) children
				.get(groupPosition).get(childPosition).getId() : children
				.size();

	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Each group view is inflated fresh, and convertView is never reused.
		convertView = inflater.inflate(R.layout.search_first_group, null);
		TextView type = (TextView) convertView.findViewById(R.id.type);
		type.setText(getType(getGroup(groupPosition)));
		return convertView;
	}

	@Override
	public int getChildType(int groupPosition, int childPosition) {
		// A child is the footer when the count exceeds the real item count and the position is the
		// last one. With 3 items the count is 4, so position 3 is ChildLastType.
		if (getChildrenCount(groupPosition) > children.get(groupPosition)
				.size()
				&& childPosition == getChildrenCount(groupPosition) - 1) {
			return ChildLastType;
		} else {
			return getIntType(getGroup(groupPosition));
		}

	}

	@Override
	public int getChildTypeCount() {

		return 5;

	}

	@Override
	public View getChildView(int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		final int childType = getChildType(groupPosition, childPosition);
		if (childType == ChildLastType) {
			convertView = inflater.inflate(R.layout.search_first_last, null);
		} else {
			return GenerateChildTagView(childType, convertView, parent,
					children.get(groupPosition).get(childPosition));
		}
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	public View GenerateChildTagView(int type, View convertView,
			ViewGroup parent, SearchInfo childItem) {

		// On reuse this holder is replaced by the one stored on the recycled view. The list
		// recycles views by child type, so a reused view here comes from the tag layout.
		TagViewHolder tagViewHolder = new TagViewHolder();

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_item_tag_layout,
					null);

			tagViewHolder.patient_portrait = (CircularImage) convertView
					.findViewById(R.id.patient_portrait);
			tagViewHolder.patient_name = (TextView) convertView
					.findViewById(R.id.patient_name);
			tagViewHolder.comment = (TextView) convertView
					.findViewById(R.id.comment);
			tagViewHolder.tag = (TextView) convertView.findViewById(R.id.tag);
			convertView.setTag(tagViewHolder);
		} else {
			tagViewHolder = (TagViewHolder) convertView.getTag();
		}

		ImageLoader imageLoader = new ImageLoader(context);

		imageLoader.displayImage(tagViewHolder.patient_portrait,
				childItem.getAvatar(), null, R.drawable.default_user_photo);
		tagViewHolder.patient_name.setText(StringUtils.setStytle(context,
				childItem.getName(), R.color.hilight_text_color, "<em>",
				"</em>"));

		if (childItem.getComment() != null && !childItem.getComment().equals("")) {
			tagViewHolder.comment.setText(StringUtils.setStytle(context,
					childItem.getComment(), R.color.hilight_text_color, "<em>",
					"</em>"));
		} else {
			tagViewHolder.comment.setText("");
		}

		// When a highlight is present it gets a prefix and <em> highlighting. Otherwise the raw
		// null or empty value is set, which clears stale text on a recycled row.
		if (childItem != null && childItem.getHighlight() != null && !childItem.getHighlight().equals("")) {

			tagViewHolder.tag.setText(StringUtils.setStytle(context, "标签："
					+ "  " + childItem.getHighlight(),
					R.color.hilight_text_color, "<em>", "</em>"));
		} else {
			tagViewHolder.tag.setText(childItem.getHighlight());
		}

		// 患者姓名和备注类型不显示标签
		if (type != comment && type != patients_name) {
			// Visibility is set in both branches because a recycled row may still have the other
			// state.
			tagViewHolder.tag.setVisibility(View.VISIBLE);
		} else {
			tagViewHolder.tag.setVisibility(View.GONE);

		}

		return convertView;
	}

	/**
	 * Child views of a result row, stored as the row view's tag.
	 */
	public class TagViewHolder {
		public CircularImage patient_portrait;
		public TextView patient_name;
		public TextView comment;
		public TextView tag;
	}

}
