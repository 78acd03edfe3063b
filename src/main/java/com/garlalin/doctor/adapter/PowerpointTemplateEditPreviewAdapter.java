/*
 * Lists the pages of a template being edited. Each row shows a thumbnail, whether audio was
 * recorded, the audio duration, and whether the audio was uploaded. setData clears the list and
 * refills it with any non-empty input, always notifying so the view empties on null. addData
 * appends and notifies only when given a non-empty list. getView reads beanList directly and
 * reuses row views through a tagged ViewHolder.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class PowerpointTemplateEditPreviewAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater;
	private Activity context;
	private List<PowerpointTemplateInfo> beanList;

	public PowerpointTemplateEditPreviewAdapter(Activity context) {

		super();
		this.context = context;
		beanList = new ArrayList<PowerpointTemplateInfo>();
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

		// Items are read straight from beanList here; getItem and getItemId do not look them up.
		final PowerpointTemplateInfo item = beanList.get(position);
		ViewHolder viewHolder = new ViewHolder();
		if (convertView == null) {
			convertView = layoutInflater.inflate(
					R.layout.powerpoint_template_edit_preview_item_layout, null);
			viewHolder.ppt_sub_cover = (ImageView) convertView
					.findViewById(R.id.ppt_sub_cover);
			viewHolder.is_recording = (TextView) convertView
					.findViewById(R.id.is_recording);
			viewHolder.is_upload = (TextView) convertView
					.findViewById(R.id.is_upload);
			viewHolder.audio_duration = (TextView) convertView
					.findViewById(R.id.audio_duration);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		DPIUtils.getWidth();
		// An empty thumb falls back to no_img; setting it explicitly also clears a recycled row's
		// old image.
		if (!StringUtils.isEmpty(item.getThumb())) {
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(viewHolder.ppt_sub_cover,
					item.getThumb(), null, R.drawable.no_img);
		} else {
			viewHolder.ppt_sub_cover.setImageResource(R.drawable.no_img);
		}
		// Any positive duration counts as recorded; zero or a negative value shows the
		// not-recorded text.
		if (item.getAudio_time_lasts()>0) { //已录音
			viewHolder.is_recording.setText(R.string.record_finish);
		}else {
			viewHolder.is_recording.setText(R.string.not_yet_recorded);
		}
		// The "" prefix makes the formatted result a String, so the CharSequence overload of
		// setText is used.
		viewHolder.audio_duration.setText(""+DateUtil.secToTime(item.getAudio_time_lasts()));
		// Zero means not uploaded; any other timestamp counts as uploaded. Both branches set text
		// and colour, so a recycled row never keeps the other state's colour.
		if(item.getAudio_uploaded_completed_at()==0){ //未上传
			viewHolder.is_upload.setText(R.string.not_uploaded);
			viewHolder.is_upload.setTextColor(context.getResources().getColor(R.color.hilight_text_color));
		}else {
			viewHolder.is_upload.setText(R.string.uploaded);
			viewHolder.is_upload.setTextColor(context.getResources().getColor(R.color.red));
		}
		return convertView;
	}
	class ViewHolder {
		ImageView ppt_sub_cover;
		TextView is_recording, is_upload, audio_duration;
	}
	
	public void setData(List<PowerpointTemplateInfo> data) {
		if (beanList == null) {
			beanList = new ArrayList<PowerpointTemplateInfo>();
		} else {
			beanList.clear();
		}
		// Null or empty input leaves the list empty, but the notify below still runs so stale rows
		// disappear.
		if (data != null && data.size() > 0) {
			beanList.addAll(data); 
		}
		notifyDataSetChanged();
	}
	public void addData(List<PowerpointTemplateInfo> data) {
		if (beanList == null) {
			beanList = new ArrayList<PowerpointTemplateInfo>();
		}
		// Nothing changes and no redraw happens for null or empty input.
		if (data != null && data.size() > 0) {
			beanList.addAll(data);
			notifyDataSetChanged();
		}
	}
}
