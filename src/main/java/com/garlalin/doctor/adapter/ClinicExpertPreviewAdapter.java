/*
 * Shows a list where each row holds up to four expert slots, filled from one
 * ExpertMultiContentInfo per row. setData replaces the backing list and addData extends it, and
 * each change triggers a redraw. getView then reads the row's item by position and reuses the
 * tagged ViewHolder when the list recycles a row. It fills or hides each of the four slots on its
 * own, and loads avatars through one ImageLoader created with the adapter.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ExpertMultiContentInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class ClinicExpertPreviewAdapter extends BaseAdapter {

	private Activity context;
	private LayoutInflater layoutInflater;
	/**
	 * Rows to show, one per list position. The list object is cleared and refilled rather than
	 * reassigned, so getCount and getView always read the same list.
	 */
	private List<ExpertMultiContentInfo> beanList;
	
	/* 图片加载器 */
	private ImageLoader imageLoader;
	
	/**
	 * The activity supplies the layout inflater service and builds the image loader. The list
	 * starts empty, so getCount returns 0 until setData or addData is called.
	 */
	public ClinicExpertPreviewAdapter(Activity context) {
		this.context = context;
		beanList = new ArrayList<ExpertMultiContentInfo>();
		layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		imageLoader = new ImageLoader(context);
	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for every position, and getItemId returns 0 for every row, so callers can
		// get row data only from the list they passed in.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ExpertMultiContentInfo item = beanList.get(position);
		// A holder is created on every call, but for a recycled view it is replaced by the one
		// stored in that view's tag, so the lookups below run once per inflated row.
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			// Inflated without a parent, so the parent's layout params are not applied at
			// inflation.
			convertView = layoutInflater.inflate(
					R.layout.clinic_expert_preview_item_layout, null);
			viewHolder.expert_logo_1 = (CircularImage) convertView
					.findViewById(R.id.expert_logo_1);
			viewHolder.expert_logo_2 = (CircularImage) convertView
					.findViewById(R.id.expert_logo_2);
			viewHolder.expert_logo_3 = (CircularImage) convertView
					.findViewById(R.id.expert_logo_3);
			viewHolder.expert_logo_4 = (CircularImage) convertView
					.findViewById(R.id.expert_logo_4);
			viewHolder.expert_name_1 = (TextView) convertView
					.findViewById(R.id.expert_name_1);
			viewHolder.expert_name_2 = (TextView) convertView
					.findViewById(R.id.expert_name_2);
			viewHolder.expert_name_3 = (TextView) convertView
					.findViewById(R.id.expert_name_3);
			viewHolder.expert_name_4 = (TextView) convertView
					.findViewById(R.id.expert_name_4);
			viewHolder.patient_num_1 = (TextView) convertView.findViewById(R.id.patient_num_1);
			viewHolder.patient_num_2 = (TextView) convertView.findViewById(R.id.patient_num_2);
			viewHolder.patient_num_3 = (TextView) convertView.findViewById(R.id.patient_num_3);
			viewHolder.patient_num_4 = (TextView) convertView.findViewById(R.id.patient_num_4);
			
			viewHolder.line_expert_logo1 = (LinearLayout) convertView.findViewById(R.id.line_expert_logo1);
			viewHolder.line_expert_logo2 = (LinearLayout) convertView.findViewById(R.id.line_expert_logo2);
			viewHolder.line_expert_logo3 = (LinearLayout) convertView.findViewById(R.id.line_expert_logo3);
			viewHolder.line_expert_logo4 = (LinearLayout) convertView.findViewById(R.id.line_expert_logo4);
			
			viewHolder.dortor_level_log1 = (LinearLayout) convertView.findViewById(R.id.dortor_level_log1);
			viewHolder.dortor_level_log2 = (LinearLayout) convertView.findViewById(R.id.dortor_level_log2);
			viewHolder.dortor_level_log3 = (LinearLayout) convertView.findViewById(R.id.dortor_level_log3);
			viewHolder.dortor_level_log4 = (LinearLayout) convertView.findViewById(R.id.dortor_level_log4);
			viewHolder.dortor_level_name1 = (TextView) convertView.findViewById(R.id.dortor_level_name1);
			viewHolder.dortor_level_name2 = (TextView) convertView.findViewById(R.id.dortor_level_name2);
			viewHolder.dortor_level_name3 = (TextView) convertView.findViewById(R.id.dortor_level_name3);
			viewHolder.dortor_level_name4 = (TextView) convertView.findViewById(R.id.dortor_level_name4);
			
			// Storing the holder on the view lets the else branch recover every slot view without
			// repeating findViewById.
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each slot is filled or hidden on every bind because views are recycled. A row reused
		// from an item with four experts would otherwise keep showing a stale expert in a slot
		// that is now empty.
		if(item.getExpert1() != null) {
			// Visibility is set back to visible first, since a recycled row may have hidden this
			// slot for an earlier item.
			viewHolder.line_expert_logo1.setVisibility(View.VISIBLE);
			// The default photo is passed as the fallback image for the avatar; the third argument
			// is null in every call in this file.
			imageLoader.displayImage(viewHolder.expert_logo_1, item.getExpert1().getAvatar_url(), null,
					R.drawable.default_user_photo);
			viewHolder.expert_name_1.setText(item.getExpert1().getName());
			// The patient count is wrapped in fixed label text, so a count of 12 shows as 患者12位.
			viewHolder.patient_num_1.setText("患者" + item.getExpert1().getPatient_count() + "位");
			viewHolder.dortor_level_name1.setText(item.getExpert1().getLevel());
		} else {
			// INVISIBLE rather than GONE keeps the empty slot's space in the layout, so the other
			// slots do not reflow into it. The old texts stay set but hidden until the slot is
			// filled again.
			viewHolder.line_expert_logo1.setVisibility(View.INVISIBLE);
		}
		if(item.getExpert2() != null) {
			viewHolder.line_expert_logo2.setVisibility(View.VISIBLE);
			imageLoader.displayImage(viewHolder.expert_logo_2, item.getExpert2().getAvatar_url(), null,
					R.drawable.default_user_photo);
			viewHolder.expert_name_2.setText(item.getExpert2().getName());
			viewHolder.patient_num_2.setText("患者" + item.getExpert2().getPatient_count() + "位");
			viewHolder.dortor_level_name2.setText(item.getExpert2().getLevel());
		} else {
			viewHolder.line_expert_logo2.setVisibility(View.INVISIBLE);
		}
		if(item.getExpert3() != null) {
			viewHolder.line_expert_logo3.setVisibility(View.VISIBLE);
			imageLoader.displayImage(viewHolder.expert_logo_3, item.getExpert3().getAvatar_url(), null,
					R.drawable.default_user_photo);
			viewHolder.expert_name_3.setText(item.getExpert3().getName());
			viewHolder.patient_num_3.setText("患者" + item.getExpert3().getPatient_count() + "位");
			viewHolder.dortor_level_name3.setText(item.getExpert3().getLevel());
		} else {
			viewHolder.line_expert_logo3.setVisibility(View.INVISIBLE);
		}
		if(item.getExpert4() != null) {
			viewHolder.line_expert_logo4.setVisibility(View.VISIBLE);
			imageLoader.displayImage(viewHolder.expert_logo_4, item.getExpert4().getAvatar_url(), null,
					R.drawable.default_user_photo);
			viewHolder.expert_name_4.setText(item.getExpert4().getName());
			viewHolder.patient_num_4.setText("患者" + item.getExpert4().getPatient_count() + "位");
			viewHolder.dortor_level_name4.setText(item.getExpert4().getLevel());
		} else {
			viewHolder.line_expert_logo4.setVisibility(View.INVISIBLE);
		}	
		return convertView;
	}
	
	/**
	 * Caches the views of all four slots; suffix n in each field group belongs to expert n of the
	 * row's item.
	 */
	class ViewHolder {
		CircularImage expert_logo_1;
		CircularImage expert_logo_2;
		CircularImage expert_logo_3;
		CircularImage expert_logo_4;
		TextView expert_name_1;
		TextView expert_name_2;
		TextView expert_name_3;
		TextView expert_name_4;
		TextView patient_num_1;
		TextView patient_num_2;
		TextView patient_num_3;
		TextView patient_num_4;
		LinearLayout line_expert_logo1;
		LinearLayout line_expert_logo2;
		LinearLayout line_expert_logo3;
		LinearLayout line_expert_logo4;
		
		LinearLayout dortor_level_log1;
		LinearLayout dortor_level_log2;
		LinearLayout dortor_level_log3;
		LinearLayout dortor_level_log4;
		TextView dortor_level_name1;
		TextView dortor_level_name2;
		TextView dortor_level_name3;
		TextView dortor_level_name4;
	}
	
	/**
	 * Replaces the contents rather than the list object. Null or empty input leaves the adapter
	 * empty, and a redraw is requested in every case.
	 */
	public void setData(List<ExpertMultiContentInfo> data) {
		if (this.beanList == null) {
			this.beanList = new ArrayList<ExpertMultiContentInfo>();
		} else {
			this.beanList.clear();
		}
		if (data != null && data.size() > 0) {
			this.beanList.addAll(data);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * Appends to the current rows, so 10 rows plus a page of 5 gives 15. Null or empty input
	 * changes nothing and requests no redraw.
	 */
	public void addData(List<ExpertMultiContentInfo> data) {
		if (this.beanList == null) {
			this.beanList = new ArrayList<ExpertMultiContentInfo>();
		}
		if (data != null && data.size() > 0) {
			this.beanList.addAll(data);
			notifyDataSetChanged();
		}
	}
	
}
