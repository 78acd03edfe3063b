/*
 * Lists invitation messages, each row showing the inviter, a sentence chosen by invitation type,
 * and a status button. getView restores the button's saved default look before statusTyepeDevice
 * may restyle it for accepted or rejected messages. The button carries its row position as its tag
 * and shares the click listener passed to the constructor, except on accepted rows, where the
 * listener is removed.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.InvitationMessage;

import java.util.ArrayList;
import java.util.List;

public class CloudMessageAdapter extends BaseAdapter {
	private LayoutInflater layoutInflater = null;
	/**
	 * The context this adapter was built with, read by statusTyepeDevice.
	 */
	private Context context = null;
	private List<InvitationMessage> beanList = null;
	/**
	 * Also stores the button's original background and text colours, captured once per inflated
	 * row, so each bind can undo the white and gray styling given to finished invitations.
	 */
	public static class ViewHolder {
		public TextView tex_patient_name;  //医生名字
		public TextView tex_information;  //邀请说明
		public Button btn_state; //是否接受
		public Drawable btn_default_background;
		public ColorStateList btn_default_text_colors;
		
	}
	
	/**
	 * Shared by the buttons of every row that keeps a listener; it can tell rows apart by the
	 * Integer position set as the button tag.
	 */
	private View.OnClickListener clicker; 
	public CloudMessageAdapter(Context context, View.OnClickListener clicker) {
		this.context = context;
		beanList = new ArrayList<InvitationMessage>();
		this.layoutInflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.clicker = clicker;
	}

	@Override
	public int getCount() {
		return beanList.size();
	}

	@Override
	public Object getItem(int position) {
		return beanList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	/**
	 * The list is replaced in place; data must not be null, since addAll is called on it without a
	 * check.
	 */
	public void setData(List<InvitationMessage> data) {
		if (this.beanList == null) {
			this.beanList = new ArrayList<InvitationMessage>();
		} else {
			this.beanList.clear();
		}
		this.beanList.addAll(data);
		notifyDataSetChanged();
		
	}

	/**
	 * One field reused across calls and rewritten on each getView, so it holds only the holder of
	 * the row bound last.
	 */
	private ViewHolder viewHolder = null;

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final InvitationMessage bean = beanList.get(position);

		if (convertView == null) {
			convertView = layoutInflater.inflate(R.layout.invitation_message_item_layout, null);
			viewHolder = new ViewHolder();
			viewHolder.tex_patient_name = (TextView) convertView.findViewById(R.id.tex_patient_name);
			viewHolder.tex_information = (TextView) convertView.findViewById(R.id.tex_information);
			viewHolder.btn_state = (Button) convertView.findViewById(R.id.btn_state);
			viewHolder.btn_default_background = viewHolder.btn_state.getBackground();
			viewHolder.btn_default_text_colors = viewHolder.btn_state.getTextColors();

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}
		viewHolder.tex_patient_name.setText(bean.getInviter_name());
		
		viewHolder.tex_information.setText(invitationTypeDevice(bean));
		
		// Restored before setText because statusTyepeDevice changes colours only for accepted and
		// rejected messages. A pending row recycled from an accepted one would otherwise stay
		// white and gray.
		viewHolder.btn_state.setBackgroundDrawable(viewHolder.btn_default_background);
		viewHolder.btn_state.setTextColor(viewHolder.btn_default_text_colors);
		viewHolder.btn_state.setText(statusTyepeDevice(bean, viewHolder.btn_state));
		viewHolder.btn_state.setTag(position); //设置标识
		//判断是否已被同意
		if("已接受".equalsIgnoreCase(viewHolder.btn_state.getText().toString())){
			viewHolder.btn_state.setOnClickListener(null);
		}else{
			viewHolder.btn_state.setOnClickListener(clicker);
		}
		return convertView;
	}
	
	/**
	 * Only join_clinic gives the join text; any other type, including null, gives the create text.
	 */
	private String invitationTypeDevice(InvitationMessage message){
		String invitationTypeString = "";	
		if ("join_clinic".equals(message.getInvitation_type())) {//加入别人的诊所
			invitationTypeString = "邀请你加入他的云诊所";
		}else{  //自己创建诊所
			invitationTypeString = "邀请你新建云诊所";
		}	
		return invitationTypeString;
	}
	
	/**
	 * Returns the label and restyles the button as a side effect. Any status other than accepted
	 * or rejected, including null, keeps the 同意 label and leaves the button's look as the caller
	 * set it.
	 */
	private String statusTyepeDevice(InvitationMessage message,Button btn){
		String invitationStatusString = "同意";
		if ("accepted".equals(message.getStatus())) {//已接受
			invitationStatusString = "已接受";
			btn.setBackgroundColor(context.getResources().getColor(R.color.white));
			btn.setTextColor(context.getResources().getColor(R.color.gray_normal));
		}else if("rejected".equals(message.getStatus())){  //已拒绝
			invitationStatusString = "已拒绝";
			btn.setBackgroundColor(context.getResources().getColor(R.color.white));
			btn.setTextColor(context.getResources().getColor(R.color.gray_normal));
		}
		return invitationStatusString;
	}

}
