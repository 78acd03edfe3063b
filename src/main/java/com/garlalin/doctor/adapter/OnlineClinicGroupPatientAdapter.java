/*
 * Lists the patients of a group clinic with avatar and name. setData replaces the list and addData
 * appends to it. Before adding, both look up each patient's status types from
 * PatientStatusDBHelper for the owning BaseActivity's current user name and store them on the
 * incoming objects. getView then binds the avatar through ImageLoader and shows the name.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientInfo;
import com.garlalin.doctor.database.PatientStatusDBHelper;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class OnlineClinicGroupPatientAdapter extends BaseAdapter {

	private ArrayList<PatientInfo> patients = new ArrayList<PatientInfo>();
	private LayoutInflater inflater;
	private BaseActivity context;

	public OnlineClinicGroupPatientAdapter(BaseActivity c) {
		this.context = c;
		this.inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {

		return (patients != null && patients.size() > 0) ? patients.size() : 0;
	}

	@Override
	public PatientInfo getItem(int position) {

		return this.patients.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The uid goes through its string form, so it must read as a decimal long or parseLong
		// throws NumberFormatException.
		return Long.parseLong(String.valueOf(patients.get(position).getUid()));
	}

	public void setData(List<PatientInfo> p) {
		
		if (patients != null) {
			patients.clear();
		} else {
			patients = new ArrayList<PatientInfo>();
		}

		if (p != null && p.size() > 0) {
			for (PatientInfo info : p) {
				// The status is written onto the caller's own PatientInfo objects, which the list
				// then holds by reference, with one database lookup per patient on the calling
				// thread.
				info.setStatus_types(PatientStatusDBHelper.getPatientStatus(context.getUser_name(), info.getUid(), context));
			}
			patients.addAll(p);
		}
		notifyDataSetChanged();
	}

	/**
	 * Unlike setData, existing entries are kept and the new ones go after them; a null or empty
	 * list still notifies.
	 */
	public void addData(List<PatientInfo> p) {
		if (patients == null) {
			patients = new ArrayList<PatientInfo>();
		}
		if (p != null && p.size() > 0) {
			for (PatientInfo info : p) {
				info.setStatus_types(PatientStatusDBHelper.getPatientStatus(context.getUser_name(), info.getUid(), context));
			}
			patients.addAll(p);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder vh = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.online_clinic_group_patient_item, null);

			vh.icon = (CircularImage) convertView
					.findViewById(R.id.icon_patient);
			vh.name = (TextView) convertView.findViewById(R.id.patientName);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		String imgurl = patients.get(position).getAvatar_url();
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(vh.icon, imgurl, null,
				R.drawable.default_user_photo);

		String name = patients.get(position).getName();
		// A recycled row would otherwise keep the previous patient's name, so a null name is shown
		// as empty text.
		if (name != null) {
			vh.name.setText(name);
		} else {
			vh.name.setText("");
		}
		return convertView;
	}

	class ViewHolder {
		CircularImage icon;
		TextView name;
	}

}
