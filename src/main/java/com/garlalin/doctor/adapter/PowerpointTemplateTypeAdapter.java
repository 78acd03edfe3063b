/*
 * Shows template choices two per row: each PowerpointTemplateTypeInfo carries up to two templates
 * (temp1 and temp2), drawn as the left and right cards. A card displays its template's cover and
 * name. Tapping a card starts PowerpointTemplatePreviewActivity with that template under the
 * "temp_info" extra. setData replaces the rows and addData appends them, with the same null/empty
 * handling as the preview adapter. Row views are recycled through a ViewHolder stored in the tag.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.PowerpointTemplatePreviewActivity;
import com.garlalin.doctor.bean.PowerpointTemplateTypeInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class PowerpointTemplateTypeAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Activity context;
	private List<PowerpointTemplateTypeInfo> beanList;

	public PowerpointTemplateTypeAdapter(Activity context) {

		super();
		this.context = context;
		beanList = new ArrayList<PowerpointTemplateTypeInfo>();
		layoutInflater = (LayoutInflater) context
				.getSystemService(context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// Declared final so the click listeners below can capture the item bound to this position.
		final PowerpointTemplateTypeInfo item = beanList.get(position);
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.powerpoint_template_type_item_layout, null);

			viewHolder.first_ppt = (ImageView) convertView
					.findViewById(R.id.first_ppt);
			viewHolder.end_ppt = (ImageView) convertView
					.findViewById(R.id.end_ppt);
			viewHolder.first_ppt_name = (TextView) convertView
					.findViewById(R.id.first_ppt_name);
			viewHolder.end_ppt_name = (TextView) convertView
					.findViewById(R.id.end_ppt_name);
			viewHolder.line_frist_ppt = (LinearLayout) convertView
					.findViewById(R.id.line_frist_ppt);
			viewHolder.line_end_ppt = (LinearLayout) convertView
					.findViewById(R.id.line_end_ppt);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// A missing template hides its card with INVISIBLE rather than GONE, so the card keeps its
		// space and the other card stays in its column.
		if (item.getTemp1() != null) {
			viewHolder.line_frist_ppt.setVisibility(View.VISIBLE);
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(viewHolder.first_ppt, item.getTemp1()
					.getCover(), null, R.drawable.no_img);
			viewHolder.first_ppt_name.setText(item.getTemp1().getName());
		} else {
			viewHolder.line_frist_ppt.setVisibility(View.INVISIBLE);
		}
		// The listener is set on every bind, so a recycled row opens the template of the item now
		// shown rather than the one it was first built for.
		viewHolder.line_frist_ppt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PowerpointTemplatePreviewActivity.class);
				// The template is passed inside the Intent, so its type must fit one of putExtra's
				// Serializable or Parcelable overloads.
				intent.putExtra("temp_info", item.getTemp1());
				context.startActivity(intent);
			}
		});

		// Same handling as the first card, for the second template.
		if (item.getTemp2() != null) {
			viewHolder.line_end_ppt.setVisibility(View.VISIBLE);
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(viewHolder.end_ppt, item.getTemp2()
					.getCover(), null, R.drawable.no_img);
			viewHolder.end_ppt_name.setText(item.getTemp2().getName());
		} else {
			viewHolder.line_end_ppt.setVisibility(View.INVISIBLE);
		}
		// Rebound on every call for the same recycling reason as the first card's listener.
		viewHolder.line_end_ppt.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(context,
						PowerpointTemplatePreviewActivity.class);
				intent.putExtra("temp_info", item.getTemp2());
				context.startActivity(intent);
			}
		});

		return convertView;
	}

	public void setData(List<PowerpointTemplateTypeInfo> data) {
		if (beanList == null) {
			beanList = new ArrayList<PowerpointTemplateTypeInfo>();
		} else {
			beanList.clear();
		}
		if (data != null && data.size() > 0) {
			beanList.addAll(data);
		}
		notifyDataSetChanged();
	}

	public void addData(List<PowerpointTemplateTypeInfo> data) {
		if (beanList == null) {
			beanList = new ArrayList<PowerpointTemplateTypeInfo>();
		}
		if (data != null && data.size() > 0) {
			beanList.addAll(data);
			notifyDataSetChanged();
		}
	}

	/**
	 * Holds both halves of a row: image, name label and the clickable container for each card.
	 */
	class ViewHolder {
		ImageView first_ppt, end_ppt;
		TextView first_ppt_name, end_ppt_name;
		LinearLayout line_frist_ppt, line_end_ppt;
	}

}
