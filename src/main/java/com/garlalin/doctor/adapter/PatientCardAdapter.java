/*
 * Shows patient cards in a grid using the workbench_grad_layout cell. Each cell is inflated once,
 * with its icon, label and red-dot views cached in a ViewHolder on the tag, and is then rebound
 * from the PatientCardInfo at that position. setData swaps in a copy of the given list.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientCardInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Cards of one page on the patient screen, in the workbench card cell: icon, label and a red dot
 * while the card has news.
 */
public class PatientCardAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	/**
	 * Never null; setData replaces it with a copy, or an empty list for null.
	 */
	private List<PatientCardInfo> data = new ArrayList<PatientCardInfo>();

	public PatientCardAdapter(Context context) {
		this.inflater = LayoutInflater.from(context);
	}

	public void setData(List<PatientCardInfo> list) {
		data = list == null ? new ArrayList<PatientCardInfo>() : new ArrayList<PatientCardInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PatientCardInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			// Passing the parent with attach set to false lets the layout's root params apply
			// while the grid keeps control of adding the view.
			convertView = inflater.inflate(R.layout.workbench_grad_layout, parent, false);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.workbench_img);
			holder.text = (TextView) convertView.findViewById(R.id.workbench_text);
			holder.redCircle = (ImageView) convertView.findViewById(R.id.workbench_red_circle);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		PatientCardInfo item = data.get(position);
		holder.img.setImageResource(item.getImgId());
		holder.text.setText(item.getStringId());
		// Set on every bind so a recycled cell does not keep the dot of the card it showed before;
		// GONE also frees the dot's space.
		holder.redCircle.setVisibility(item.isIs_tip() ? View.VISIBLE : View.GONE);
		return convertView;
	}

	private static class ViewHolder {
		ImageView img;
		TextView text;
		ImageView redCircle;
	}
}
