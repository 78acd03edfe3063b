/*
 * Lists consultation services, showing each one's type label and whether it is switched on.
 * setData replaces the backing list and notifies; getView maps the service code to a string
 * resource and picks the state text and colour from isEnable().
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ServicesProjectInfo;

import java.util.ArrayList;
import java.util.List;

public class ServicesProjectAdapter extends BaseAdapter {

    private Activity context;
    private LayoutInflater inflater;
    private List<ServicesProjectInfo> data;

    public ServicesProjectAdapter(Activity c){
        context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<ServicesProjectInfo>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ServicesProjectInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setData(List<ServicesProjectInfo> new_data){
        // data is created in the constructor, so the clear branch is the one normally taken; a
        // null new_data throws at addAll.
        if(data==null){
            data = new ArrayList<ServicesProjectInfo>();
        }else{
            data.clear();
        }
        data.addAll(new_data);
        this.notifyDataSetChanged();
    }

    public class ViewHolder{
        public TextView consult_state;
        public TextView consult_type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ServicesProjectInfo item = data.get(position);
        ViewHolder holder = new ViewHolder();
        if(convertView==null){
            convertView = inflater.inflate(R.layout.services_project_item,null);
            holder.consult_type = (TextView)convertView.findViewById(R.id.consult_type);
            holder.consult_state = (TextView)convertView.findViewById(R.id.consult_state);
            convertView.setTag(holder);
        }else{
            holder = (ViewHolder)convertView.getTag();
        }
        //显示咨询类型
        String name = "";
        // The codes "im", "phone" and "booking" pick the three consultation labels; any other code
        // leaves the label empty, and a null code throws because equals is called on it.
        if(item.getService().equals("im")){
            name = context.getResources().getString(R.string.graphic_consultation);
        }else if(item.getService().equals("phone")){
            name = context.getResources().getString(R.string.telephone_consultation);
        }else if(item.getService().equals("booking")){
            name = context.getResources().getString(R.string.outpatient_appointment);
        }
        holder.consult_type.setText(name);

        //显示咨询状态
        if(item.isEnable()){
            holder.consult_state.setText("已开启");
            holder.consult_state.setTextColor(context.getResources().getColor(R.color.hilight_text_color));
        }else{
            holder.consult_state.setText("未开启");
            holder.consult_state.setTextColor(context.getResources().getColor(R.color.item_text_color));
        }
        return convertView;
    }

}
