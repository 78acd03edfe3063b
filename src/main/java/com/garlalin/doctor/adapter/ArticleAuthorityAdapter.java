/*
 * Lists article authority options as a single-choice radio list. The selection is held in two
 * fields, an authority id and a value string, and a row counts as checked when either one matches.
 * getView applies this rule, getChecked returns the first matching item, and setData resets the
 * value default. Each radio button carries its row's item as its tag. Its listener moves the
 * selection when the user checks a different row and redraws the list so the old row unchecks.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ArticleAuthorityInfo;

import java.util.ArrayList;
import java.util.List;

public class ArticleAuthorityAdapter extends BaseAdapter {

	private Activity context;
	private List<ArticleAuthorityInfo> data;
	private LayoutInflater inflater;
	/**
	 * Selected authority id; -1 until set.
	 */
	private int check_id = -1;
	/**
	 * Selected value; starts as the literal "NULL" until setData or setCheck_val replaces it.
	 */
	private String check_val = "NULL";
	private boolean default_once;

	public ArticleAuthorityAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		data = new ArrayList<ArticleAuthorityInfo>();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public ArticleAuthorityInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Returns the first row whose id or value matches the selection, or null when none does or the
	 * list is empty.
	 */
	public ArticleAuthorityInfo getChecked() {
		ArticleAuthorityInfo mchecked = null;
		if (data != null && data.size() > 0) {
			for (ArticleAuthorityInfo item : data) {
				if (check_id == item.getAuthorityId()
						|| (check_val != null && check_val.equals(item.getVal()))) {
					mchecked = item;
					break;
				}
			}
		}
		return mchecked;
	}

	public void addData(List<ArticleAuthorityInfo> new_data) {
		if (data == null) {
			data = new ArrayList<ArticleAuthorityInfo>();
		}
		data.addAll(new_data);
		notifyDataSetChanged();
	}

	public int getCheck_id() {
		return check_id;
	}

	public void setCheck_id(int check_id) {
		this.check_id = check_id;
	}

	public String getCheck_val() {
		return check_val;
	}

	public void setCheck_val(String check_val) {
		this.check_val = check_val;
	}

	public void setData(List<ArticleAuthorityInfo> new_data) {
		if (data == null) {
			data = new ArrayList<ArticleAuthorityInfo>();
		} else {
			data.clear();
		}
		data.addAll(new_data);
		// A single option becomes the selection. With several options, "doctor_scope" is chosen,
		// which matches a row only if some item has that value.
		if (new_data.size() == 1) {
			setCheck_val(new_data.get(0).getVal());
		} else {
			setCheck_val("doctor_scope");
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final ArticleAuthorityInfo item = data.get(position);
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.article_authority_item_layout, null);
			holder.name = (TextView) convertView.findViewById(R.id.tex_name);
			holder.check = (RadioButton) convertView
					.findViewById(R.id.btn_check);
			final ViewHolder finalViewHolder = holder;
			holder.check
					.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

						@Override
						public void onCheckedChanged(CompoundButton buttonView,
								boolean isChecked) {
							ArticleAuthorityInfo tag = (ArticleAuthorityInfo) finalViewHolder.check
									.getTag();
							// Check events that setChecked fires during binding, for a row that is
							// already the selection, are ignored, so a redraw does not trigger
							// another notifyDataSetChanged.
							if (check_id == tag.getAuthorityId()
									&& (tag.getVal() == null
									|| (check_val != null && check_val.equals(tag.getVal())))) {
								// 列表重复加载的时候
							} else {
								// 用户交互的时候
								if (isChecked) {
									// Only checking a row moves the selection, not unchecking one;
									// the redraw then unchecks the previously selected row.
									check_id = tag.getAuthorityId();
									check_val = tag.getVal();
									notifyDataSetChanged();
								}
							}
						}
					});
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The tag is set before setChecked so the listener, which reads the tag, sees this row's
		// item and not the item this recycled view showed before.
		holder.check.setTag(item);

		// Example: with check_id -1 and check_val "doctor_scope", only a row whose value is
		// "doctor_scope" shows as checked.
		if (check_id == item.getAuthorityId()) {
			holder.check.setChecked(true);
		} else if (check_val != null && check_val.equals(item.getVal())) {
			holder.check.setChecked(true);
		} else {
			holder.check.setChecked(false);
		}
		holder.name.setText(item.getName());

		return convertView;
	}

	public class ViewHolder {
		public TextView name;
		public RadioButton check;
	}
}
