/*
 * Binds rows of a list where each row holds up to three project cells, each with a logo, a name
 * and a click target. setData replaces the list and addData puts one item at the top, and both
 * notify the list view. getView inflates a row only when none is recycled, caches its views in a
 * ViewHolder tag and rebinds all three cells. Tapping a cell whose URL is not empty stores a
 * preference flag and opens SimpleWebView with that cell's name as the title and its URL.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.InvitationStackInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class AddProjectAdapter extends BaseAdapter {

	private Context context;
	/**
	 * Backing list for the rows; created once in the constructor and afterwards only cleared or
	 * added to.
	 */
	private List<InvitationStackInfo> projects;
	private LayoutInflater inflater;

	public AddProjectAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
		projects = new ArrayList<InvitationStackInfo>();
	}

	/**
	 * Replaces all rows; a null list leaves the adapter empty.
	 */
	public void setData(List<InvitationStackInfo> datas) {
		projects.clear();
		if (null != datas) {
			projects.addAll(datas);
		}
		notifyDataSetChanged();
	}

	public void addData(InvitationStackInfo info) {
		if (info != null) {
			// Index 0 puts the new item at the top of the list.
			projects.add(0, info);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return projects.size();
	}

	@Override
	public InvitationStackInfo getItem(int position) {
		return projects.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// This fresh holder is only filled when a new row is inflated; for a recycled row it is
		// replaced by the holder stored in the row's tag.
		ViewHolder vh = new ViewHolder();
		final InvitationStackInfo item = getItem(position);

		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_project, null);
			vh.line1 = (LinearLayout) convertView.findViewById(R.id.line1);
			vh.image1 = (ImageView) convertView.findViewById(R.id.image1);
			vh.name1 = (TextView) convertView.findViewById(R.id.name1);

			vh.line2 = (LinearLayout) convertView.findViewById(R.id.line2);
			vh.image2 = (ImageView) convertView.findViewById(R.id.image2);
			vh.name2 = (TextView) convertView.findViewById(R.id.name2);

			vh.line3 = (LinearLayout) convertView.findViewById(R.id.line3);
			vh.image3 = (ImageView) convertView.findViewById(R.id.image3);
			vh.name3 = (TextView) convertView.findViewById(R.id.name3);

			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		// Each cell is bound from its own slot of the item; an empty slot is hidden with INVISIBLE
		// rather than GONE, so it still takes its space in the row.
		if (item.getInfo1() != null) {
			vh.line1.setVisibility(View.VISIBLE);
			ImageLoader imageLoader=new ImageLoader(context);
			imageLoader.displayImage(vh.image1, item.getInfo1().getLogo_url(), null, R.drawable.no_img);
			vh.name1.setText(item.getInfo1().getName());
		} else {
			vh.line1.setVisibility(View.INVISIBLE);
		}

		// The listener is set again on every bind, so a recycled row opens the item now at this
		// position, captured through the final item.
		vh.line1.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Taps with a null or empty URL do nothing.
				String url = item.getInfo1().getUrl();
				if (null != url && !url.equals("")) {
					SharedPreferences read = context.getSharedPreferences(
							"education_doamin", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = read.edit();
					// commit writes synchronously, so the to_ppt_edit_preview_activity flag is stored
					// before the web view starts.
					edit.putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent intent = new Intent(context, SimpleWebView.class);
					intent.putExtra("title", item.getInfo1().getName());
					intent.putExtra("url", url);
					context.startActivity(intent);
				}
			}
		});

		// The second cell is bound the same way as the first, from the item's second slot.
		if (item.getInfo2() != null) {
			vh.line2.setVisibility(View.VISIBLE);
			ImageLoader imageLoader=new ImageLoader(context);
			imageLoader.displayImage(vh.image2, item.getInfo2().getLogo_url(), null, R.drawable.no_img);
			vh.name2.setText(item.getInfo2().getName());
		} else {
			vh.line2.setVisibility(View.INVISIBLE);
		}

		vh.line2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = item.getInfo2().getUrl();
				if (null != url && !url.equals("")) {
					SharedPreferences read = context.getSharedPreferences(
							"education_doamin", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = read.edit();
					edit.putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent intent = new Intent(context, SimpleWebView.class);
					intent.putExtra("title", item.getInfo2().getName());
					intent.putExtra("url", url);
					context.startActivity(intent);
				}
			}
		});

		// The third cell is bound the same way, from the item's third slot.
		if (item.getInfo3() != null) {
			vh.line3.setVisibility(View.VISIBLE);
			ImageLoader imageLoader=new ImageLoader(context);
			imageLoader.displayImage(vh.image3, item.getInfo3().getLogo_url(), null, R.drawable.no_img);
			vh.name3.setText(item.getInfo3().getName());
		} else {
			vh.line3.setVisibility(View.INVISIBLE);
		}

		vh.line3.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				String url = item.getInfo3().getUrl();
				if (null != url && !url.equals("")) {
					SharedPreferences read = context.getSharedPreferences(
							"education_doamin", Context.MODE_PRIVATE);
					SharedPreferences.Editor edit = read.edit();
					edit.putInt("to_ppt_edit_preview_activity", 1).commit();
					Intent intent = new Intent(context, SimpleWebView.class);
					intent.putExtra("title", item.getInfo3().getName());
					intent.putExtra("url", url);
					context.startActivity(intent);
				}
			}
		});

		return convertView;
	}

	/**
	 * Caches the three cells' views so a recycled row skips the findViewById lookups.
	 */
	class ViewHolder {
		public TextView name1;
		public ImageView image1;
		public LinearLayout line1;
		public TextView name2;
		public ImageView image2;
		public LinearLayout line2;
		public TextView name3;
		public ImageView image3;
		public LinearLayout line3;

	}
}
