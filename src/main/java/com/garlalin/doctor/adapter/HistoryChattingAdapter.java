/*
 * Shows past chat records in a list. Each row gets an avatar, a name and a date header. setData
 * replaces the internal list and addData appends to it. getView shows the header only when the
 * row's day-month-year string differs from the previous row's, so records are expected in date
 * order. A header for yesterday reads "昨天"; any other day shows the date with its first two
 * characters styled bold. One ImageLoader, created in the constructor, loads the avatars for every
 * row.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ChattingRecordsInfo;
import com.garlalin.doctor.tool.DateUtil;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class HistoryChattingAdapter  extends BaseAdapter{
	private Context context;
	private LayoutInflater inflater;
	private List<ChattingRecordsInfo>datas;
	/**
	 * Created once per adapter and reused for every row's avatar load.
	 */
	private ImageLoader imageLoader;
	public HistoryChattingAdapter(Context context){
		this.context=context;
		inflater=LayoutInflater.from(this.context);
		imageLoader=new ImageLoader(this.context);
		datas=new ArrayList<>();
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public ChattingRecordsInfo getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	/**
	 * Clears the old records before copying the new ones in. A null or empty list leaves the
	 * adapter empty, but the list is still told to redraw.
	 */
	public void setData(List<ChattingRecordsInfo>data){
		if(datas==null){
			datas=new ArrayList<>();
		}else{
			datas.clear();
		}
		if (data!=null&&data.size()>0) {
			datas.addAll(data);	
		}
		notifyDataSetChanged();
	}
	/**
	 * Appends without clearing. A null or empty list adds nothing but still triggers a redraw.
	 */
	public void addData(List<ChattingRecordsInfo>data){
		if(datas==null){
			datas=new ArrayList<>();
		}
		if (data!=null&&data.size()>0) {
			datas.addAll(data);	
		}
		notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		
		final ChattingRecordsInfo data = datas.get(position);
		
		if (convertView == null) {
			
			convertView = inflater.inflate(R.layout.history_chatting_list_item, parent, false);
			viewHolder = new ViewHolder();
			viewHolder.assistant_image=(CircularImage)convertView.findViewById(R.id.assistant_image);
			viewHolder.patient_name =(TextView)convertView.findViewById(R.id.patient_name);
			viewHolder.history_chatting_time =(TextView)convertView.findViewById(R.id.history_chatting_time);
			convertView.setTag(viewHolder);
		} else {
			
			viewHolder = (ViewHolder)convertView.getTag();
		}
		// The tag is set to this row's URL just before the check below, so the comparison holds
		// whenever the URL is non-empty. An empty or null URL shows the default photo.
		viewHolder.assistant_image.setTag(data.getAvatar_url());
		if (!StringUtils.isEmpty(data.getAvatar_url())&&data.getAvatar_url().equals((String)viewHolder.assistant_image.getTag())) {
			imageLoader.displayImage(viewHolder.assistant_image, data.getAvatar_url(), null, R.drawable.default_user_photo);	
		}else{
			viewHolder.assistant_image.setImageResource(R.drawable.default_user_photo);
		}	
		// The name is set to an empty string rather than skipped, so a recycled row never keeps
		// the previous record's name.
		if(!StringUtils.isEmpty(data.getName())){
			viewHolder.patient_name.setText(data.getName());//患者名字	
		}else{
			viewHolder.patient_name.setText("");
		}
		// getCreated is in seconds and is scaled to milliseconds as a long. For example, 1 becomes
		// 1000L.
		String createTime = DateUtil.getDayMonthYear(datas.get(position).getCreated() * 1000L);// 消息时间
		String createTimePre = null;
		// Row 0 has no predecessor, so createTimePre stays null and the first row always shows a
		// header.
		if (position > 0) {
			createTimePre = DateUtil.getDayMonthYear(datas.get(position - 1).getCreated() * 1000L);// 上一条记录时间
		}

		// When two adjacent records fall on the same day, only the first shows the date. GONE is
		// set explicitly because a recycled view may still be visible.
		if (createTimePre != null && createTimePre.equals(createTime)) {
			viewHolder.history_chatting_time.setVisibility(View.GONE);
			
		} else {
		
			// isYesterday parses this year-month-day string. A ParseException hides the header
			// instead of showing a wrong label.
			String time1 = DateUtil.getYearMonthDay(data.getCreated() * 1000L);// 消息时间
			
			try {
				if (DateUtil.isYesterday(time1)) {
					viewHolder.history_chatting_time.setText("昨天");
					viewHolder.history_chatting_time.getPaint().setFakeBoldText(true);
				} else {
					
					String time = DateUtil.getDayMonthYear(data.getCreated() * 1000L);
					Spannable span = new SpannableString(time);
					// The first two characters get the bold style and the rest of the string gets
					// the normal style.
					span.setSpan(new TextAppearanceSpan(context, R.style.style_bold),
							0, 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					span.setSpan(new TextAppearanceSpan(context, R.style.style),
							2, time.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); 
					// Fake bold is cleared here because a recycled view may have been a bold "昨天"
					// row.
					viewHolder.history_chatting_time.getPaint().setFakeBoldText(false);
					viewHolder.history_chatting_time.setText(span);
				}
				viewHolder.history_chatting_time.setVisibility(View.VISIBLE);
			} catch (ParseException e) {
				viewHolder.history_chatting_time.setVisibility(View.GONE);
				e.printStackTrace();
			}

		}
		return convertView;
	}

	/**
	 * Caches the three child views in the row's tag, so findViewById runs only when a row is first
	 * inflated.
	 */
	class ViewHolder {
		CircularImage assistant_image;
		TextView  patient_name;
		TextView history_chatting_time;
	}
}
