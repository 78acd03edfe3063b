/*
 * Shows a list of visit schedule entries. Each row shows the weekday, time slot, clinic type,
 * price and location taken from the bean's CallInfomation. The adapter owns its own list: setData
 * copies the given entries into it, and the other methods add, replace or remove single entries.
 * Each of those changes notifies the attached list view.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.CallInfoBean;
import com.garlalin.doctor.bean.CallInfomation;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 出诊信息
 * 
 */
public class VisitAdapter extends BaseAdapter {
	private List<CallInfoBean> infos;
	private LayoutInflater inflater;

	public VisitAdapter(Context context) {
		inflater = LayoutInflater.from(context);
		infos = new ArrayList<CallInfoBean>();
	}

	public void setData(List<CallInfoBean> infos) {
		this.infos.clear();
		// A null list leaves the adapter empty rather than failing.
		if (infos != null) {
			this.infos.addAll(infos);
		}
		notifyDataSetChanged();
	}

	public void addData(CallInfoBean info) {
		if (info != null) {
			infos.add(info);
			notifyDataSetChanged();
		}
	}

	public void updateData(CallInfoBean info, int position) {
		if (info != null) {
			// A position outside 0..getCount()-1 is ignored, but the view is still notified.
			if (position >= 0 && position <= getCount() - 1) {
				infos.set(position, info);
			}
			notifyDataSetChanged();
		}
	}

	public void deleteData(CallInfoBean info) {
		if (info != null) {
			// Matching uses equals, so an equal bean, not only the same instance, is removed.
			if (infos.contains(info)) {
				infos.remove(info);
			}
			notifyDataSetChanged();
		}
	}

	public void deleteData(int position) {
		// Out-of-range positions are ignored without a notification.
		if (position >= 0 && position < infos.size()) {
			infos.remove(position);
			notifyDataSetChanged();
		}
	}

	@Override
	public int getCount() {
		return infos.size();
	}

	@Override
	public CallInfoBean getItem(int position) {
		return infos.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id comes from the bean's id rather than its position, so ids stay with entries
		// when rows move.
		return Long.valueOf(getItem(position).getId());
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CallInfoBean info = getItem(position);
		CallInfomation item = info.getCallInfomation();
		ViewHolder vh = new ViewHolder();
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.call_information_item,
					null);
			vh.text_date = (TextView) convertView.findViewById(R.id.text_date);
			vh.text_time_slot = (TextView) convertView
					.findViewById(R.id.text_time_slot);
			vh.text_clinic_type = (TextView) convertView
					.findViewById(R.id.text_clinic_type);
			vh.text_price = (TextView) convertView
					.findViewById(R.id.text_price);
			vh.text_site = (TextView) convertView.findViewById(R.id.text_site);
			convertView.setTag(vh);
		} else {
			vh = (ViewHolder) convertView.getTag();
		}
		vh.text_date.setText(item.getWeekday());
		vh.text_time_slot.setText(item.getDuration());
		// A price of 0 or more shows the amount with a per-visit suffix; exactly -1 clears the
		// text.
		if (item.getPrice() >= 0d) {
			vh.text_price.setText(item.getPrice() + "元/次");
		} else if (item.getPrice() == -1d) {
			vh.text_price.setText("");
		}
		// An empty location hides the view, so a recycled row does not keep the previous entry's
		// site.
		if (!StringUtils.isEmpty(item.getLocation())) {
			vh.text_site.setText(item.getLocation());
			vh.text_site.setVisibility(View.VISIBLE);
		} else {
			vh.text_site.setText("");
			vh.text_site.setVisibility(View.GONE);
		}
		vh.text_clinic_type.setText(item.getCi_type());
		return convertView;
	}

	public class ViewHolder {
		TextView text_date; // 日期
		TextView text_time_slot; // 时间段
		TextView text_price; // 费用
		TextView text_site; // 医院名称
		TextView text_clinic_type; // 出诊类型
	}

}
