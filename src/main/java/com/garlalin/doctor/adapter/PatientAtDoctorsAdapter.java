/*
 * Shows a doctor's patient list, with an avatar, name, comment and up to four status labels on
 * each row. setData replaces the patients and addData appends them. Both first fill each patient's
 * status_types from PatientStatusDBHelper, using the activity's user name and the patient's uid,
 * and then refresh the list. getView turns that comma-separated status string into display labels
 * through getName and spreads them over the four label slots. When there are more than four
 * labels, it shows three labels plus an ellipsis instead.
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
import java.util.Arrays;
import java.util.List;

public class PatientAtDoctorsAdapter extends BaseAdapter{

	/**
	 * Serves as the Android context and also supplies the logged-in user name for the status
	 * lookups.
	 */
	private BaseActivity context;
	private LayoutInflater inflater;
	private ArrayList<PatientInfo> patients = new ArrayList<PatientInfo>();

	public PatientAtDoctorsAdapter(BaseActivity context) {
		this.context = context;
		this.inflater = LayoutInflater.from(context);

	}
	
	@Override
	public int getCount() {
		if (patients != null && patients.size() > 0) {
			return patients.size();
		}
		return 0;
	}

	@Override
	public PatientInfo getItem(int position) {
		return patients.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The uid is turned into its string form and parsed as a long, so the row id is the
		// patient uid; a uid whose string is not a whole number raises NumberFormatException.
		return Long.parseLong(patients.get(position).getUid() + "");
	}

	public void setData(List<PatientInfo> p) {
		// The old rows are cleared before adding, and the refresh runs even when p is null or
		// empty, so passing nothing empties the list.
		if (patients != null) {
			patients.clear();
		} else {
			patients = new ArrayList<PatientInfo>();
		}
		if (p != null && p.size() > 0) {
			for (PatientInfo patientInfo : p) {
				// Writes the stored status into the caller's PatientInfo objects themselves,
				// before they are added, so the first draw already has them.
				patientInfo.setStatus_types(PatientStatusDBHelper.getPatientStatus(
						context.getUser_name(), patientInfo.getUid(), context));
			}
			patients.addAll(p);
		}
		notifyDataSetChanged();
	}
	/**
	 * Works like setData but keeps the existing rows; the refresh still runs when p is null or
	 * empty.
	 */
	public void addData(List<PatientInfo> p) {
		if (patients == null) {
			patients = new ArrayList<PatientInfo>();
		} 
		if (p != null && p.size() > 0) {
			for (PatientInfo patientInfo : p) {
				patientInfo.setStatus_types(PatientStatusDBHelper.getPatientStatus(
						context.getUser_name(), patientInfo.getUid(), context));
			}
			patients.addAll(p);
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// This fresh holder is only filled when a row is inflated; for a recycled row it is
		// replaced by the one kept in the view's tag.
		ViewHolder vh = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.item_list_patients, null);
			vh.icon = (CircularImage) convertView.findViewById(R.id.icon_patient);
			vh.name = (TextView) convertView.findViewById(R.id.patientName);
			vh.comment = (TextView) convertView.findViewById(R.id.comment);
			vh.text_1_status = (TextView) convertView.findViewById(R.id.text_1_status);
			vh.text_2_status = (TextView) convertView.findViewById(R.id.text_2_status);
			vh.text_3_status = (TextView) convertView.findViewById(R.id.text_3_status);
			vh.text_4_status = (TextView) convertView.findViewById(R.id.text_4_status);
			vh.text_more_status = (TextView) convertView.findViewById(R.id.text_more_status);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}

		String imgurl = patients.get(position).getAvatar_url();
		// A new loader is made on every bind, with default_user_photo passed as the fallback
		// image.
		ImageLoader imageLoader = new ImageLoader(context);
		imageLoader.displayImage(vh.icon, imgurl, null,
				R.drawable.default_user_photo);

		String name = patients.get(position).getName();
		// Null falls back to empty text so a recycled row does not keep the previous patient's
		// name.
		if (name != null) {
			vh.name.setText(name);
		} else {
			vh.name.setText("");
		}
		String comment = patients.get(position).getComment();
		if (comment != null) {
			vh.comment.setText(comment);
		} else {
			vh.comment.setText("");
		}
		
		PatientInfo item = getItem(position);
		// Every label slot is hidden first because a recycled row keeps the visibility of the
		// patient it showed before.
		vh.text_1_status.setVisibility(View.GONE);
		vh.text_2_status.setVisibility(View.GONE);
		vh.text_3_status.setVisibility(View.GONE);
		vh.text_4_status.setVisibility(View.GONE);
		vh.text_more_status.setVisibility(View.GONE);
		String status_types = item.getStatus_types();
		if (status_types!= null) {
			String[] a = status_types.split(",");
			// Splitting an empty string yields one empty element, so this test skips an empty
			// status string; "," alone splits to an empty array and is stopped by the length check
			// below.
			if(a!=null && (a.length != 1 || !"".equals(a[0])))
			{
				if (a.length>0) {
					// getName drops unknown keys, so status can be shorter than a, and even empty,
					// in which case no slot is shown.
					List<String> status = getName(Arrays.asList(status_types.split(",")));
					// Example: "new_status,case_status" gives two labels in slots 1 and 2; five
					// known keys fill slots 1 to 3, leave slot 4 hidden and put "..." in the more
					// slot.
					if(status.size()<=4)
					{
						if(status.size() == 1)
						{
							vh.text_1_status.setVisibility(View.VISIBLE);
							vh.text_1_status.setText(status.get(0));
						}else if(status.size() == 2)
						{
							vh.text_1_status.setVisibility(View.VISIBLE);
							vh.text_1_status.setText(status.get(0));
							vh.text_2_status.setVisibility(View.VISIBLE);
							vh.text_2_status.setText(status.get(1));
						}else if(status.size() == 3)
						{
							vh.text_1_status.setVisibility(View.VISIBLE);
							vh.text_1_status.setText(status.get(0));
							vh.text_2_status.setVisibility(View.VISIBLE);
							vh.text_2_status.setText(status.get(1));
							vh.text_3_status.setVisibility(View.VISIBLE);
							vh.text_3_status.setText(status.get(2));
						}else if(status.size() == 4)
						{
							vh.text_1_status.setVisibility(View.VISIBLE);
							vh.text_1_status.setText(status.get(0));
							vh.text_2_status.setVisibility(View.VISIBLE);
							vh.text_2_status.setText(status.get(1));
							vh.text_3_status.setVisibility(View.VISIBLE);
							vh.text_3_status.setText(status.get(2));
							vh.text_4_status.setVisibility(View.VISIBLE);
							vh.text_4_status.setText(status.get(3));
						}
						
					}else{
							vh.text_1_status.setVisibility(View.VISIBLE);
							vh.text_2_status.setVisibility(View.VISIBLE);
							vh.text_3_status.setVisibility(View.VISIBLE);
							vh.text_more_status.setVisibility(View.VISIBLE);
							vh.text_1_status.setText(status.get(0));
							vh.text_2_status.setText(status.get(1));
							vh.text_3_status.setText(status.get(2));
							vh.text_more_status.setText("...");
					}
					
				}
			}
		}
		return convertView;
	}
	

	/**
	 * Caches a row's child views in the row's tag so findViewById runs only once per inflated row.
	 */
	class ViewHolder {
		CircularImage icon;
		TextView name;
		TextView comment;
		TextView text_1_status;
		TextView text_2_status;
		TextView text_3_status;
		TextView text_4_status;
		TextView text_more_status;
	}
	
	/**
	 * Maps each status key to its display label in the same order; keys without a known label are
	 * skipped.
	 */
	private List<String> getName(List<String> source)
	{
		String value = null;
		List<String> result = new ArrayList<String>();
		// Null or empty input gives an empty list, never null.
		if(source !=null && source.size()>0)
		{
			for(int i=0; i<source.size(); i++)
			{
				// Reset on each pass so an unknown key cannot reuse the label of the key before
				// it.
				value = null;
				if ("new_status".equals(source.get(i))) {
					value = ("新用户");
				} else if ("diabetes_status".equals(source.get(i))) {
					value = "控制目标";
				} else if ("case_status".equals(source.get(i))) {
					value = "病历详情";
				} else if ("glucose_status".equals(source.get(i))) {
					value = "血糖记录";
				} else if ("record_status".equals(source.get(i))) {
					value = "健康档案";
				}else if ("medication_plan_status".equals(source.get(i))) {
					value = "用药情况";
				}else if ("opinion_status".equals(source.get(i))) {
					value = "会诊讨论";
				}else if ("pressure_status".equals(source.get(i))) {
					value = "血压记录";
				}else if ("new_respirator_record"
						.equals(source.get(i))) {
					value = "呼吸机记录";
				}
				if (value != null) {
					result.add(value);
				}
			}
		}
		return result;
	}
	
}
