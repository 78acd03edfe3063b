/*
 * Lists invitation messages. Each row shows the invitee's phone number, with the name in
 * parentheses when one is given, a text for the invitation type, and a status label on a button.
 * setData replaces the whole list. Three private helpers derive the row texts from the
 * InvitationMessage fields, and the status helper also resets the button's colours.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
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

public class InvitationMessageAdapter extends BaseAdapter{
	/**
	 * Each instance keeps the context it was constructed with.
	 */
	private Context context=null ;
	private List<InvitationMessage>beanList=null;
	private LayoutInflater layoutInflater;
	public InvitationMessageAdapter(Context context){
		this.context=context;
		beanList=new ArrayList<InvitationMessage>();
		// The inflater is taken from the system service of the given context.
		layoutInflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	@Override
	public int getCount() {
			return  beanList.size();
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
	 * 数据填充
	 */
	public void setData(List<InvitationMessage>data){
		if(beanList==null){
			beanList=new ArrayList<InvitationMessage>();
		}else{
			beanList.clear();
		}
		// data must not be null; the old entries are cleared before addAll would throw.
		beanList.addAll(data);
		notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		InvitationMessage bean=beanList.get(position);
		ViewHolder viewHolder=null;
		if(convertView==null){
			convertView=layoutInflater.inflate(R.layout.invitation_message_item_layout, null);
			// viewHolder is always null at this point, so every newly inflated row gets a new
			// holder.
			if(viewHolder==null){
				viewHolder=new ViewHolder();
			}
			viewHolder.tex_patient_name=(TextView)convertView.findViewById(R.id.tex_patient_name);
			viewHolder.tex_information=(TextView)convertView.findViewById(R.id.tex_information);
			viewHolder.btn_state=(Button)convertView.findViewById(R.id.btn_state);
			convertView.setTag(viewHolder);
		}else{
			viewHolder=(ViewHolder)convertView.getTag();
		}
		
		//被邀请者的手机号码和姓名
		viewHolder.tex_patient_name.setText(titleNameTypeDevice(bean.getInvitee_mobile_num(), bean.getInvitee_name()));
		
		//邀请类型（新建or加入）
		viewHolder.tex_information.setText(invitationTypeDevice(bean));
		
		//接受状态（已接受或拒绝）
		viewHolder.btn_state.setText(statusTyepeDevice(bean,viewHolder.btn_state));
		
		viewHolder.btn_state.setTag(Integer.valueOf(position));
		
		return convertView;
	}
	
	/**
	 * 判断是否输入手机号码的同时输入姓名
	 */
	private String titleNameTypeDevice(String phoneNum,String invitee_name){
		// A name that is null, empty or only whitespace is left out. Phone "p" with name "n" gives
		// "p(n)"; phone "p" with name "  " gives "p".
		if(invitee_name!=null&&!"".equals(invitee_name.trim())&&invitee_name.length()!=0){
			
			return phoneNum+"("+invitee_name+")";
		}
		return  phoneNum;
	}
	private String invitationTypeDevice(InvitationMessage message){
		// Any type other than "join_clinic", including null, yields the text for creating a new
		// clinic.
		if("join_clinic".equals(message.getInvitation_type())){
			return "邀请加入我的云诊所";
		}
		return "邀请新建云诊所";
		
	}
	/**
	 * 判断是否接受或拒绝邀请状态
	 */
	private String statusTyepeDevice(InvitationMessage message,Button btn) {
		// White background and gray text are applied on every bind, whatever the status.
		// "accepted" and "rejected" have their own labels, and any other status, including null,
		// is shown as pending.
		btn.setBackgroundColor(context.getResources().getColor(R.color.white));
		btn.setTextColor(context.getResources().getColor(R.color.gray_normal));
		if("accepted".equals(message.getStatus())){
			return "已接受";
		}else if("rejected".equals(message.getStatus())){
			return "未接受";
		}
		return "待确认";
		
	}
	/**
	 * Static holder whose fields are filled once per inflated row and kept in the view's tag.
	 */
	public static class ViewHolder{
		public  TextView tex_patient_name;
		public  TextView tex_information;
		public  Button btn_state;
	}
}
