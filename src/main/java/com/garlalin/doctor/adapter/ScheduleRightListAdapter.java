/*
 * Feeds a list of patients to an Android list view, one row per PatientListInfo, each row showing
 * a name, an avatar and a status area. setData replaces the whole list and sets the isPhone flag.
 * The flag picks the status area for every row: a phone progress strip driven by the workflow
 * state, or a single outpatient label driven by the order state. The static state helpers read the
 * static context to resolve colors, so an adapter must be constructed before any row is bound.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PatientListInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class ScheduleRightListAdapter extends BaseAdapter {
	/**
	 * The adapter's own copy of the rows: setData clears and refills this list instead of keeping
	 * the caller's list, so later changes to the caller's list show up only after setData runs
	 * again.
	 */
	private List<PatientListInfo> beanList;
	/**
	 * Static, so each construction overwrites it for every instance; the static state helpers
	 * below use it only to look up color resources.
	 */
	private static Context context;
	private LayoutInflater layoutInflater;
	/**
	 * Set by setData and applied to every row; each of the two row modes hides the other mode's
	 * container.
	 */
	private boolean isPhone;

	public ScheduleRightListAdapter(Context context) {
		this.context = context;
		this.beanList = new ArrayList<PatientListInfo>();
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int index) {
		return beanList.get(index);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Replaces the rows and the mode together, then notifies the list so it rebinds. Both
	 * arguments must be non-null: the list is passed to addAll and the Boolean is unboxed into the
	 * primitive field.
	 */
	public void setData(List<PatientListInfo> beanList,
			Boolean isPhone) {
		this.isPhone = isPhone;
		// The field is never null after construction, so the usual path is clear(), which keeps
		// the same list object.
		if (null == this.beanList) {
			this.beanList = new ArrayList<PatientListInfo>();
		} else {
			this.beanList.clear();
		}
		this.beanList.addAll(beanList);
		notifyDataSetChanged();
	}


	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Fetched before the row view is prepared; position must be below getCount().
		final PatientListInfo bean = beanList.get(position);
		ViewHolder viewHolder;
		// Only a new row inflates the layout and looks up its children. A recycled row reuses the
		// holder stored in its tag, so every value below has to be written again for each
		// position.
		if (convertView == null) {
			// With a null root, the inflater does not apply the layout parameters declared on the
			// item's root element.
			convertView = layoutInflater.inflate(
					R.layout.outpatient_patient_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.patient_name = (TextView) convertView
					.findViewById(R.id.patient_name);
			viewHolder.patient_portrait = (CircularImage) convertView
					.findViewById(R.id.patient_portrait);
			viewHolder.line_phone = (LinearLayout) convertView
					.findViewById(R.id.line_phone);
			viewHolder.line_outpatient = (LinearLayout) convertView
					.findViewById(R.id.line_outpatient);
			viewHolder.new_patient_status = (TextView) convertView
					.findViewById(R.id.new_patient_status);
			viewHolder.tex_phone_confirmed = (TextView) convertView
					.findViewById(R.id.tex_phone_confirmed);
			viewHolder.v_phone_confirmed = convertView
					.findViewById(R.id.v_phone_confirmed);
			viewHolder.tex_phone_completed = (TextView) convertView
					.findViewById(R.id.tex_phone_completed);
			viewHolder.v_phone_completed = convertView
					.findViewById(R.id.v_phone_completed);
			viewHolder.tex_phone_archieved = (TextView) convertView
					.findViewById(R.id.tex_phone_archieved);
			convertView.setTag(viewHolder);

		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		// Each of the four known phone states writes all five phone widgets. An unrecognized
		// workflow or order state writes nothing, so a recycled row keeps the status styling of
		// the row it showed before.
		if (isPhone) {
			setPhoneState(viewHolder, bean.getWorkflow_state());
		} else {

			setOutpatientState(viewHolder, bean.getOrder_state());
		}
		viewHolder.patient_name.setTextColor(Color.BLACK);
		viewHolder.patient_name
				.setText(bean.getName());
		// A null or whitespace-only URL sets the default photo directly. Otherwise a new
		// ImageLoader is built for this bind and given the same drawable as its last argument.
		if (bean.getAvatar_url() == null
				|| "".equals(bean.getAvatar_url().trim())) {
			viewHolder.patient_portrait
					.setImageResource(R.drawable.default_user_photo);
		} else {
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(viewHolder.patient_portrait,
					bean.getAvatar_url(), null,
					R.drawable.default_user_photo);
		}
		return convertView;
	}

	/**
	 * Shows only the outpatient container, then styles its one label. Applied and rejected set the
	 * same text; rejected is blue and selected, while applied is gray and unselected.
	 */
	public static void setOutpatientState(ViewHolder viewHolder,
			String order_state) {
		viewHolder.line_phone.setVisibility(View.GONE);
		viewHolder.line_outpatient.setVisibility(View.VISIBLE);
		if ("applied".equals(order_state)) {
			setOutpatientAppliedStatus(viewHolder);
		}
		if ("confirmed".equals(order_state)) {
			setOutpatientConfirmedStatus(viewHolder);
		}

		if ("rejected".equals(order_state)) {
			setOutpatientRejectedStatus(viewHolder);
		}
	}

	/**
	 * Shows only the phone container. The four states light a three-step strip: idle lights none,
	 * confirmed lights the first step, completed the first two and archieved all three. Each lit
	 * label turns blue and selected, and so does the bar that follows it.
	 */
	public static void setPhoneState(ViewHolder viewHolder, String workflow_state) {
		viewHolder.line_phone.setVisibility(View.VISIBLE);
		viewHolder.line_outpatient.setVisibility(View.GONE);
		if ("idle".equals(workflow_state)) {
			setPhoneIdleStatus(viewHolder);
		}

		if ("confirmed".equals(workflow_state)) {
			setPhoneConfirmedStatus(viewHolder);
		}
		if ("completed".equals(workflow_state)) {
			setPhoneCompletedStatus(viewHolder);
		}
		if ("archieved".equals(workflow_state)) {
			setPhoneArchievedStatus(viewHolder);
		}

	}

	/**
	 * Turns every step label and both bars gray and unselected. The label texts are rewritten as
	 * well, so each phone state method leaves the whole strip consistent on its own.
	 */
	private static void setPhoneIdleStatus(ViewHolder viewHolder) {
		viewHolder.tex_phone_confirmed.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_confirmed.setSelected(false);
		viewHolder.tex_phone_confirmed.setText("已通话");

		viewHolder.v_phone_confirmed.setBackgroundColor(context.getResources()
				.getColor(R.color.gray_normal));

		viewHolder.tex_phone_archieved.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_archieved.setSelected(false);
		viewHolder.tex_phone_archieved.setText("已完成");

		viewHolder.tex_phone_completed.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_completed.setSelected(false);
		viewHolder.tex_phone_completed.setText("已确认");

		viewHolder.v_phone_completed.setBackgroundColor(context.getResources()
				.getColor(R.color.gray_normal));
	}

	/**
	 * Lights only the first step and its bar; the later two labels and the second bar go back to
	 * gray.
	 */
	private static void setPhoneConfirmedStatus(ViewHolder viewHolder) {
		viewHolder.tex_phone_confirmed.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_confirmed.setSelected(true);
		viewHolder.tex_phone_confirmed.setText("已通话");

		viewHolder.v_phone_confirmed.setBackgroundColor(context.getResources()
				.getColor(R.color.light_blue));

		viewHolder.tex_phone_archieved.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_archieved.setSelected(false);
		viewHolder.tex_phone_archieved.setText("已完成");

		viewHolder.tex_phone_completed.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_completed.setSelected(false);
		viewHolder.tex_phone_completed.setText("已确认");

		viewHolder.v_phone_completed.setBackgroundColor(context.getResources()
				.getColor(R.color.gray_normal));
	}

	/**
	 * Lights the first two steps and both bars, leaving only the last label gray.
	 */
	private static void setPhoneCompletedStatus(ViewHolder viewHolder) {
		viewHolder.tex_phone_completed.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_completed.setSelected(true);
		viewHolder.tex_phone_completed.setText("已确认");

		viewHolder.v_phone_completed.setBackgroundColor(context.getResources()
				.getColor(R.color.light_blue));

		viewHolder.tex_phone_confirmed.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_confirmed.setSelected(true);
		viewHolder.tex_phone_confirmed.setText("已通话");

		viewHolder.v_phone_confirmed.setBackgroundColor(context.getResources()
				.getColor(R.color.light_blue));

		viewHolder.tex_phone_archieved.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.tex_phone_archieved.setSelected(false);
		viewHolder.tex_phone_archieved.setText("已完成");

	}

	/**
	 * Lights all three labels and both bars.
	 */
	private static void setPhoneArchievedStatus(ViewHolder viewHolder) {
		viewHolder.tex_phone_archieved.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_archieved.setSelected(true);
		viewHolder.tex_phone_archieved.setText("已完成");

		viewHolder.tex_phone_completed.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_completed.setSelected(true);
		viewHolder.tex_phone_completed.setText("已确认");

		viewHolder.v_phone_completed.setBackgroundColor(context.getResources()
				.getColor(R.color.light_blue));

		viewHolder.tex_phone_confirmed.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.tex_phone_confirmed.setSelected(true);
		viewHolder.tex_phone_confirmed.setText("已通话");

		viewHolder.v_phone_confirmed.setBackgroundColor(context.getResources()
				.getColor(R.color.light_blue));
	}

	private static void setOutpatientAppliedStatus(ViewHolder viewHolder) {
		viewHolder.new_patient_status.setTextColor(context.getResources()
				.getColor(R.color.gray_normal));
		viewHolder.new_patient_status.setSelected(false);
		viewHolder.new_patient_status.setText("未来就诊");
	}

	private static void setOutpatientConfirmedStatus(ViewHolder viewHolder) {
		viewHolder.new_patient_status.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.new_patient_status.setSelected(true);
		viewHolder.new_patient_status.setText("已来就诊");
	}

	private static void setOutpatientRejectedStatus(ViewHolder viewHolder) {
		viewHolder.new_patient_status.setTextColor(context.getResources()
				.getColor(R.color.light_blue));
		viewHolder.new_patient_status.setSelected(true);
		viewHolder.new_patient_status.setText("未来就诊");
	}

	/**
	 * Caches a row's child views in its tag, so a recycled row skips the findViewById lookups.
	 */
	public static class ViewHolder {

		public TextView patient_name;

		public CircularImage patient_portrait;

		public LinearLayout line_phone;
		public LinearLayout line_outpatient;
		public TextView new_patient_status;
		public TextView tex_phone_confirmed;
		public View v_phone_confirmed;
		public TextView tex_phone_completed;
		public View v_phone_completed;
		public TextView tex_phone_archieved;
	}

}
