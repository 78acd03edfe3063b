/*
 * Shows InvitationInfo records as rows with a logo and a name. setData replaces the whole list,
 * treating null as empty. addData puts one new record at the top. Both notify the view, and
 * getView fills recycled rows through a tagged ViewHolder.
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

public class ProjectAdapter extends BaseAdapter {
    private List<InvitationInfo> projects;
    private Context context;
    private LayoutInflater inflater;
    public ProjectAdapter(Context context){
        this.context = context;
        inflater = LayoutInflater.from(context);
        projects = new ArrayList<InvitationInfo>();
    }
    public void setData(List<InvitationInfo> infos){
        // Cleared first so a null argument empties the list instead of keeping old rows.
        projects.clear();
        if(infos!=null){
            projects.addAll(infos);
        }
        notifyDataSetChanged();
    }

    /**
     * A null info is ignored and no redraw is triggered.
     */
    public void addData(InvitationInfo info){
        if(info!=null){
            // Inserting at index 0 puts the newest record first. It also shifts every existing
            // position, and with them the position-based ids from getItemId.
            projects.add(0,info);
            notifyDataSetChanged();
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

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh = new ViewHolder();
        InvitationInfo item = getItem(position);
        if(convertView == null){
            convertView = inflater.inflate(R.layout.item_project_layout,null);
            vh.image = (ImageView) convertView.findViewById(R.id.image);
            vh.name = (TextView) convertView.findViewById(R.id.name);
            convertView.setTag(vh);
        }else{
            vh = (ViewHolder) convertView.getTag();
        }
        // The logo is always loaded, with default_project as the fallback drawable; no empty-URL
        // check is made here.
        ImageLoader imageLoader = new ImageLoader(context);
        imageLoader.displayImage(vh.image,item.getLogo_url(), null, R.drawable.default_project);
        vh.name.setText(item.getName());
        return convertView;
    }
    class ViewHolder{
        ImageView image;
        TextView name;
    }
}
