/*
 * Fills a grid of workbench cards, each with an icon, a title and a red dot shown or hidden per
 * card. The caller's list is held by reference, so changes to it appear once the adapter is
 * notified. Views are recycled through a ViewHolder stored as the view's tag.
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
import com.garlalin.doctor.bean.WorkbenchCardBean;

import java.util.List;

public class WorkbenchCardAdapter extends BaseAdapter {
    private List<WorkbenchCardBean> list;
    private Context context;
    private LayoutInflater inflater;

    public WorkbenchCardAdapter(Context context, List<WorkbenchCardBean> list) {
        this.context = context;
        // Not copied and not null-checked; getCount reads list.size() directly.
        this.list = list;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public WorkbenchCardBean getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        WorkbenchCardBean info = list.get(position);
        ViewHolder viewHolder;
        if (convertView == null) {
            // Passing parent with false applies the parent's layout params without attaching the
            // view; the grid attaches it itself.
            convertView = inflater.inflate(R.layout.workbench_grad_layout, parent, false);
            viewHolder = new ViewHolder();
            viewHolder.workbench_img = (ImageView) convertView.findViewById(R.id.workbench_img);
            viewHolder.workbench_text = (TextView) convertView.findViewById(R.id.workbench_text);
            viewHolder.workbench_red_circle = (ImageView) convertView.findViewById(R.id.workbench_red_circle);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.workbench_img.setImageResource(info.getImageResId());
        // Appending an empty string makes the title plain text for setText, whatever type getTitle
        // returns.
        viewHolder.workbench_text.setText(info.getTitle() + "");
        // Visibility is set in both branches because a recycled view may still show the dot from
        // another card.
        if (info.isShow_red_circle()) {
            viewHolder.workbench_red_circle.setVisibility(View.VISIBLE);
        } else {
            viewHolder.workbench_red_circle.setVisibility(View.GONE);
        }
        return convertView;
    }

    class ViewHolder {
        ImageView workbench_img;
        TextView workbench_text;
        ImageView workbench_red_circle;
    }
}
