/*
 * Shows member rows with an avatar and a name, plus a delete button per row in edit mode that
 * removes that member from the list. The list is either the caller's list, used as is, or a new
 * empty list; setData clears and refills it in place, so with the first constructor the caller's
 * list changes as well. getView writes the row's current position into the delete button's tag on
 * every bind. The click listener, created once per inflated row, reads that tag when it fires, so
 * it removes the right item even after the row view has been reused.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DoctorMemberInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class DoctorMemberAdapter extends BaseAdapter {
	private List<DoctorMemberInfo> mData;
	private LayoutInflater inflater;
	private BaseActivity context;
	/**
	 * Fixed at construction; decides on each bind whether delete buttons are visible or gone.
	 */
	private boolean edit_mode;

	public DoctorMemberAdapter(BaseActivity pcontext,
			List<DoctorMemberInfo> data, boolean edit_mode) {
		this.context = pcontext;
		this.mData = data;
		inflater = LayoutInflater.from(context);
		this.edit_mode = edit_mode;
	}
	public DoctorMemberAdapter(BaseActivity pcontext, boolean edit_mode) {
		this.context = pcontext;
		mData = new ArrayList<DoctorMemberInfo>();
		inflater = LayoutInflater.from(context);
		this.edit_mode = edit_mode;
	}

	@Override
	public int getCount() {
		return this.mData.size();
	}

	@Override
	public DoctorMemberInfo getItem(int position) {

		return this.mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public void setData(List<DoctorMemberInfo> data) {
		if (this.mData == null) {
			this.mData = new ArrayList<DoctorMemberInfo>();
		} else {
			this.mData.clear();
		}
		this.mData.addAll(data);
		notifyDataSetChanged();
	}
	/**
	 * Removes by index, then notifies so the remaining rows are rebound and their delete tags get
	 * their new, shifted positions.
	 */
	public void remove(int postion){
		this.mData.remove(postion);
		this.notifyDataSetChanged();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		final DoctorMemberInfo item = this.mData.get(position);
		final ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.doctor_member_item_layout,
					null);

			holder.doctor_avatar = (ImageView) convertView
					.findViewById(R.id.doctor_avatar);
			holder.doctor = (TextView) convertView.findViewById(R.id.doctor);
			holder.doctor_delete = (ImageButton) convertView
					.findViewById(R.id.doctor_delete);
			// Attached only when the row is inflated; it reads the position from the tag at click
			// time rather than capturing a position, because this view is later bound to other
			// positions.
			holder.doctor_delete.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					int postion = (Integer) holder.doctor_delete.getTag();
					DoctorMemberAdapter.this.remove(postion);
				}
			});

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(holder.doctor_avatar, item.getAvatar_url(),
				null, R.drawable.default_user_photo);
		holder.doctor.setText(item.getName());
		// Must be refreshed on every bind, since the click listener depends on it to know which
		// item to remove.
		holder.doctor_delete.setTag(position);
		if (edit_mode) {
			holder.doctor_delete.setVisibility(View.VISIBLE);
		} else {
			holder.doctor_delete.setVisibility(View.GONE);
		}
		return convertView;
	}

	public class ViewHolder {
		ImageView doctor_avatar;
		TextView doctor;
		ImageButton doctor_delete;
	}
}
