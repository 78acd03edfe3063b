/*
 * Backs a list of doctors found by a search, drawing each row with an avatar, four styled text
 * fields and, depending on a mode flag, a checkbox. setData replaces the list and addData appends
 * to it; both notify the list view, which then pulls rows through getCount, getItem and getView.
 * The ImageLoader and inflater are created once from the Activity in init and shared by every row.
 * Clicking a row's checkbox sets the hosting Activity's result to that row's doctor.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.DoctorDetail;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;
import com.garlalin.doctor.view.CircularImage;

import java.util.ArrayList;
import java.util.List;

public class SearchContactAdapter extends BaseAdapter {  
    private Activity context;
    private LayoutInflater inflater;
    private List<DoctorDetail> contacts;
    private ImageLoader loader;
    
    /**
     * Mode flag read by getView: 0 hides the row checkbox, any other value shows it.
     */
    private int type = 0 ;
    
    public SearchContactAdapter(Activity ctx,int type){
    	// init resets type to 0, so the assignment below must stay after this call; swapping the
    	// two would always hide the checkboxes.
    	init(ctx);
    	this.type = type ;
    }
    
    private void init(Activity ctx){
    	this.context = ctx ;
    	contacts = new ArrayList<DoctorDetail>();
    	loader = new ImageLoader(context) ;
    	inflater = LayoutInflater.from(context);
    	type = 0 ;
    }
    
    public void setData(List<DoctorDetail> new_contacts){
    	contacts.clear() ;
    	// Null or empty input still leaves the list cleared, so setData(null) empties the view.
    	if(new_contacts!=null&&new_contacts.size()>0){
    		contacts.addAll(new_contacts) ;
    	}
    	this.notifyDataSetChanged();
    }
    
    public void addData(List<DoctorDetail> new_contacts){
    	// Null or empty input changes nothing and skips the notify, so no redraw is triggered.
    	if(new_contacts!=null&&new_contacts.size()>0){
    		contacts.addAll(new_contacts) ;
    		this.notifyDataSetChanged();
    	}
    }
   
    @Override  
    public int getCount() {  
        return contacts.size();  
    }  
    @Override  
    public DoctorDetail getItem(int position) {  
        return contacts.get(position);  
    }  
  
    @Override  
    public long getItemId(int position) {  
        // Ids are just positions, so they change meaning whenever setData replaces the list.
        return position;  
    }
    
    class ViewHolder{
    	CircularImage avatar ;
    	TextView name ;
    	TextView job_title ;
    	TextView hospital ;
    	TextView department ;
    	CheckBox checkbox ;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
    	final DoctorDetail item = getItem(position);
    	ViewHolder holder = null ;
        // Views are always inflated anew, recycled views are not reused
        if (true) {  
        	holder = new ViewHolder() ;
        	convertView = inflater.inflate(R.layout.item_listview_search_contact, null);
        	holder.avatar = (CircularImage) convertView.findViewById(R.id.avatar) ;
        	holder.name = (TextView) convertView.findViewById(R.id.name) ;
			holder.job_title = (TextView) convertView.findViewById(R.id.job_title);
			holder.hospital = (TextView) convertView.findViewById(R.id.hospital) ;
			holder.department = (TextView) convertView.findViewById(R.id.department) ;
			holder.checkbox = (CheckBox) convertView.findViewById(R.id.checkbox) ;
			if(type == 0){
				holder.checkbox.setVisibility(View.GONE);
			}else{
				holder.checkbox.setVisibility(View.VISIBLE);
			}
			convertView.setTag(holder) ;
        }else{
        	holder = (ViewHolder) convertView.getTag() ;
        }
        loader.displayImage(holder.avatar, item.getAvatar_url(), null,R.drawable.default_user_photo);
        // Each field is passed to StringUtils.setStytle with the same hint colour and the "<em>"
        // and "</em>" marker pair, and the result is shown as returned.
        holder.name.setText(StringUtils.setStytle(context,item.getName(), R.color.hint_text_color, "<em>", "</em>"));
        holder.job_title.setText(StringUtils.setStytle(context, item.getLevel(), R.color.hint_text_color,"<em>", "</em>"));
        holder.hospital.setText(StringUtils.setStytle(context, item.getHospital(), R.color.hint_text_color,"<em>", "</em>"));
        holder.department.setText(StringUtils.setStytle(context, item.getDepartment(), R.color.hint_text_color,"<em>", "</em>"));
        // The listener captures this row's item; a click stores the doctor's easemob account and
        // avatar URL as RESULT_OK extras but does not finish the Activity, so a later click on
        // another row overwrites the result.
        holder.checkbox.setOnClickListener(new View.OnClickListener(){
        	@Override
        	public void onClick(View v) {
                Intent intent = new Intent() ;
				intent.putExtra("selected_contact", item.getEasemob_account());
				intent.putExtra("selected_avatar", item.getAvatar_url());
				context.setResult(Activity.RESULT_OK,intent);
        	}
        });
        return convertView;  
    }  
}
