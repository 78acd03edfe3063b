/*
 * Lists doctors as rows showing an avatar, name, hospital and a count, optionally preceded by an
 * assistant entry built from AssistantsInfo. setData rebuilds docs with the assistant first when
 * one exists, addData appends after it, and updateAssistant overwrites index 0. getView picks the
 * default image and the count wording from the entry's type: 0 for doctors, 1 for the assistant.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.AssistantsInfo;
import com.garlalin.doctor.bean.SmallDoctorInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class DocListAdapter extends BaseAdapter{
	/**
	 * Starts null. getCount treats null as empty, but getItem, getItemId and updateAssistant need
	 * setData or addData to have created the list first.
	 */
	private ArrayList<SmallDoctorInfo> docs;
	private LayoutInflater inflater;
	private Context context;
	/**
	 * The assistant entry is kept across setData calls and is put back at index 0 each time the
	 * list is rebuilt.
	 */
	private SmallDoctorInfo cloudoc_assistants;
	public DocListAdapter(Context context, AssistantsInfo assistantsInfo) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
		initAssistant(assistantsInfo);
	}
	public void setData(List<SmallDoctorInfo> doctors){
		if (docs == null)
			docs = new ArrayList<SmallDoctorInfo>();
		else
			docs.clear();
		if(cloudoc_assistants!=null){
			docs.add(cloudoc_assistants);
		}
		if (doctors != null && doctors.size() > 0)
			docs.addAll(doctors);
		notifyDataSetChanged();
	}
	/**
	 * Builds the assistant entry with type 1, a fixed hospital label and a patients_count taken
	 * from getIm_all. A null argument leaves any earlier entry unchanged.
	 */
	private void initAssistant(AssistantsInfo assistantsInfo){
		if (assistantsInfo!=null) {
			cloudoc_assistants = new SmallDoctorInfo();
			cloudoc_assistants.setName(assistantsInfo.getCloudoc_assistantsName());
			cloudoc_assistants.setHospital("医生助理");
			cloudoc_assistants.setPatients_count(assistantsInfo.getIm_all());
			cloudoc_assistants.setType(1);
		}
	}
	/**
	 * Assumes index 0 holds the assistant, which is true only if an assistant existed when setData
	 * last ran. If docs is still null this throws NullPointerException; if no assistant existed
	 * then, the first doctor is overwritten.
	 */
	public void updateAssistant(AssistantsInfo assistantsInfo){
		initAssistant(assistantsInfo);
		if(cloudoc_assistants!=null){
			docs.set(0, cloudoc_assistants);
		}
		notifyDataSetChanged();
	}
	public void addData(List<SmallDoctorInfo> doctors) {
		if (docs == null)
			docs = new ArrayList<SmallDoctorInfo>();
		if (doctors != null && doctors.size() > 0) {
			docs.addAll(doctors);
			notifyDataSetChanged();
		}
	}
	
	public int getCount() {
		if (docs != null && docs.size() > 0)
			return docs.size();
		else
			return 0;
	}

	public SmallDoctorInfo getItem(int position) {
		return docs.get(position);
	}

	public long getItemId(int position) {
		// The id goes through its string form and is parsed as a long for the row id.
		return Long.parseLong(String.valueOf(docs.get(position).getId()));
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder vh = new ViewHolder();
		SmallDoctorInfo info =  getItem(position);
		if(convertView == null) {
			convertView = inflater.inflate(R.layout.item_listview_smalldoctor, null);
			vh.icon = (CircularImage) convertView.findViewById(R.id.icon_smalldoctor);
			vh.doctor = (TextView) convertView.findViewById(R.id.doctorName);
			vh.clinic  = (TextView) convertView.findViewById(R.id.clinicName);
			vh.patientcount = (TextView) convertView.findViewById(R.id.patientCount);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder)convertView.getTag();
		}
		// A new loader is built on every bind.
		ImageLoader imageLoader = new ImageLoader(context);
		// Types other than 0 and 1 set neither the avatar nor the count, so a recycled row keeps
		// the previous item's image and count text.
		if(info.getType()==0){
			// 数据绑定
			imageLoader.displayImage(vh.icon, info.getAvatar_url(), null, R.drawable.default_user_photo);
			vh.patientcount.setText("总计患者" + info.getPatients_count() + "位");
		}else if (info.getType()==1) {
			imageLoader.displayImage(vh.icon, info.getAvatar_url(), null, R.drawable.default_assistant_photo);
			vh.patientcount.setText("总计解决问题" + info.getPatients_count() + "个");
			
		}
		vh.doctor.setText(info.getName());
		vh.clinic.setText(info.getHospital());
		return convertView;
	}

	class ViewHolder{
		CircularImage icon;
		TextView doctor,clinic,patientcount;
	}
}
