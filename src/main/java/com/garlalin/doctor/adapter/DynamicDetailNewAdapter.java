/*
 * Shows the sections of a case, each with a heading taken from its sub-type, its text and a nested
 * list of images. setData copies the sections and flattens every section's images into all_images
 * in section order. Each nested ListImageAdapter then gets its own section's images, the whole
 * flattened set, and the index of its first image within that set. getView computes that index by
 * adding up the image counts of all earlier sections.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.bean.OriginalCaseDetail;
import com.garlalin.doctor.view.MyListView;

import java.util.ArrayList;
import java.util.List;

public class DynamicDetailNewAdapter extends BaseAdapter {

    private List<OriginalCaseDetail> details;
    /**
     * Every image of every section, in section order; kept in step with details by setData.
     */
    private List<GroupDynamicImage> all_images;
    private LayoutInflater inflater;
    private Context context;


    public DynamicDetailNewAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        details = new ArrayList<OriginalCaseDetail>();
        all_images = new ArrayList<GroupDynamicImage>();
    }

    /**
     * Clears both lists first, so null or empty input leaves the adapter empty; each section's
     * getImages must be non-null here, since addAll is called on it.
     */
    public void setData(List<OriginalCaseDetail> new_datas) {
        details.clear();
        all_images.clear();
        if (new_datas != null && new_datas.size() > 0) {
            details.addAll(new_datas);
            for (int i = 0; i < new_datas.size(); i++) {
                all_images.addAll(new_datas.get(i).getImages());
            }
        }
        notifyDataSetChanged();
    }


    @Override
    public int getCount() {
        return details.size();
    }

    @Override
    public OriginalCaseDetail getItem(int position) {
        return details.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        OriginalCaseDetail item = getItem(position);
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.item_new_case_detail, null);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.publish_image = (MyListView) convertView.findViewById(R.id.publish_image);
            holder.sub_title = (TextView) convertView.findViewById(R.id.sub_title);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        if (item != null) {
            holder.content.setText(item.getContent());
            holder.sub_title.setText(getType(item.getSub_type()));
            if (item.getImages() != null && item.getImages().size() > 0) {
                holder.publish_image.setVisibility(View.VISIBLE);
                // 当前条目第一张图片在所有图片中的位置
                int current_position = 0;
                // For sections with 2, 0 and 3 images, position 2 gets 2 + 0 = 2, so its first
                // image is all_images[2]; getImages must be non-null for every earlier section.
                for (int i = 0; i < details.size() && i < position; i++) {
                    current_position += details.get(i).getImages().size();
                }
                // A new nested adapter is built on every bind, so a reused row always shows the
                // current section's images.
                holder.publish_image.setAdapter(new ListImageAdapter(context, item.getImages(), all_images, current_position));
            } else {
                holder.publish_image.setVisibility(View.GONE);
            }

        }
        return convertView;
    }


    /**
     * Maps sub-types 1 to 4 onto section headings; any other value falls back to the heading for
     * type 1.
     */
    private String getType(int type) {
        if (type == 1) {
            return "----" + "主诉 病史" + "----";
        } else if (type == 2) {
            return "----" + "查体 辅查" + "----";
        } else if (type == 3) {
            return "----" + "诊断 治疗" + "----";
        } else if (type == 4) {
            return "----" + "随访 讨论" + "----";
        }
        return "----" + "主诉 病史" + "----";
    }

    /**
     * Caches the row's text views and nested image list so they are looked up once per inflated
     * row.
     */
    class ViewHolder {
        TextView content, sub_title;
        MyListView publish_image;
    }

}
