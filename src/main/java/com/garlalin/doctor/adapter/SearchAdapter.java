/*
 * Lists search hits as rows with avatar, name, comment and a tag line, and shows the tag line only
 * for some result types. setData replaces the hits and records the result type; addData appends
 * another batch and keeps that type. setData must run before rows are bound, because the type is
 * null until then and getView calls equals on it.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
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

public class SearchAdapter extends BaseAdapter {

	private LayoutInflater inflater;
	private List<SearchInfo> search_data;
	BaseActivity context;
	PatientSearchInfo patients;
	/**
	 * Null until setData runs; from then on it is never null, because setData stores an empty
	 * string in place of a missing type.
	 */
	private String type;

	public SearchAdapter(BaseActivity context) {
		super();
		this.context = context;
		inflater = LayoutInflater.from(context);
		search_data = new ArrayList<SearchInfo>();
	}

	@Override
	public int getCount() {
		return search_data.size();
	}

	/**
	 * Clamps position into range: with three items, position 5 returns the item at index 2 and -1
	 * returns the first. An empty list yields a new blank SearchInfo instead of throwing.
	 */
	@Override
	public SearchInfo getItem(int position) {
		if (search_data.size() > 0) {
			if (position >= search_data.size()) {
				position = search_data.size() - 1;
			} else if (position < 0) {
				position = 0;
			}
			return search_data.get(position);
		}
		return new SearchInfo();

	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Appends without clearing and leaves type unchanged. patients must be non-null, and the list
	 * is notified even when the batch is empty.
	 */
	public void addData(PatientSearchInfo patients) {
		if (patients.getItems() != null && patients.getItems().size() > 0) {
			search_data.addAll(patients.getItems());
		}
		this.notifyDataSetChanged();
	}

	public void setData(PatientSearchInfo patients) {
		search_data.clear();
		if (patients != null && patients.getType() != null) {
			type = patients.getType();
		} else {
			type = "";
		}
		if (patients != null && patients.getItems() != null && patients.getItems().size() > 0) {
			search_data.addAll(patients.getItems());
		}

		this.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		SearchInfo childItem = getItem(position);
		return (GenerateChildTagView(convertView, parent, childItem));

	}

	public View GenerateChildTagView(View convertView, ViewGroup parent,
			SearchInfo childItem) {

		// A fresh holder is made on every call, and a recycled view replaces it with the holder
		// from its tag.
		TagViewHolder holder = new TagViewHolder();

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.search_item_tag_layout,
					null);
			holder.patient_portrait = (CircularImage) convertView
					.findViewById(R.id.patient_portrait);
			holder.patient_name = (TextView) convertView
					.findViewById(R.id.patient_name);
			holder.comment = (TextView) convertView.findViewById(R.id.comment);
			holder.tag = (TextView) convertView.findViewById(R.id.tag);
			convertView.setTag(holder);
		} else {
			holder = (TagViewHolder) convertView.getTag();
		}

		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(holder.patient_portrait,
				childItem.getAvatar(), null, R.drawable.default_user_photo);
		holder.patient_name.setText(StringUtils.setStytle(context,
				childItem.getName(), R.color.hilight_text_color, "<em>",
				"</em>"));
		// Only a non-empty comment gets the prefix label; a null or empty comment goes to
		// setStytle as it is.
		if (childItem.getComment() != null && !childItem.getComment().equals("")) {
			holder.comment.setText(StringUtils.setStytle(context, "备注： "
							+ childItem.getComment(), R.color.hilight_text_color, "<em>",
					"</em>"));
		} else {
			holder.comment.setText(StringUtils.setStytle(context,
					childItem.getComment(), R.color.hilight_text_color, "<em>",
					"</em>"));
		}
		
		// The tag text is set on every row, even when the next step hides it.
		holder.tag.setText(StringUtils.setStytle(context, "标签：  "
				+ childItem.getHighlight(), R.color.hilight_text_color, "<em>",
				"</em>"));
		// Visible only for the disease_text and doctors_name types; any other type, including the
		// empty string, hides the tag line.
		if (type.equals("disease_text") || type.equals("doctors_name")) {
			holder.tag.setVisibility(View.VISIBLE);
		} else {
			holder.tag.setVisibility(View.GONE);
		}

		return convertView;
	}

	public class TagViewHolder {
		public CircularImage patient_portrait;
		public TextView patient_name;
		public TextView comment;
		public TextView tag;

	}

}
