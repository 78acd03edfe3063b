/*
 * Shows invitation projects as rows of logo plus name. setData replaces the whole list, addData
 * puts one item at the front, and both notify the list view so getView rebinds rows, reusing the
 * holder stored in a recycled row's tag.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.InvitationInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class SelectProjectAdapter extends BaseAdapter {  
    private Context context;
    private LayoutInflater inflater;
    private List<InvitationInfo> projects;
    
    public SelectProjectAdapter(Context context){
    	this.context = context ;
    	inflater = LayoutInflater.from(context);
    	projects = new ArrayList<InvitationInfo>() ;
    }
    
    public void setData(List<InvitationInfo> infos){
    	this.projects.clear();
    	// A null list leaves the adapter empty after the clear.
    	if(null != infos) {
    		projects.addAll(infos) ;
    	}
    	this.notifyDataSetChanged();
    }

    public void addData(InvitationInfo info){
    	if(null != info) {
    		// Inserted at index 0, so the newest item appears at the top; a null item is ignored
    		// without a redraw.
    		projects.add(0,info) ;
    		this.notifyDataSetChanged();
    	}
    }
    
    @Override  
    public int getCount() {  
        return projects.size();  
    }  
    
    @Override  
    public InvitationInfo getItem(int position) {  
        return projects.get(position);  
    }  
    
    @Override  
    public long getItemId(int position) {  
        return position;  
    }
    
    class ViewHolder{
    	ImageView logo_url ;
    	TextView project_name ;
    }
    
    @Override  
    public View getView(int position, View convertView, ViewGroup parent) {  
        ViewHolder vh= new ViewHolder();
        InvitationInfo item = getItem(position);
        if (convertView == null) {  
            convertView = inflater.inflate(R.layout.select_project_item,null);
            vh.logo_url = (ImageView) convertView.findViewById(R.id.logo_url);
            vh.project_name = (TextView) convertView.findViewById(R.id.project_name);
            convertView.setTag(vh);
        }else{
        	vh = (ViewHolder) convertView.getTag();
        }
        
        // A new ImageLoader is built for every row bound, with R.drawable.no_img passed as its
        // last argument.
        ImageLoader imageLoader = new ImageLoader(context) ;
		imageLoader.displayImage(vh.logo_url, item.getLogo_url(), null, R.drawable.no_img);
		vh.project_name.setText(item.getName()) ;
		
        return convertView;  
    }
}
