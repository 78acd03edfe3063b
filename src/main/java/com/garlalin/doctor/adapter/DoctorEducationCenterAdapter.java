/*
 * Supplies list rows for articles, each showing a cover image, a title, an author line and a
 * coloured type label. Callers replace the backing list with setData, append with addData or drop
 * one entry with remove, and each of these calls notifyDataSetChanged so the list view asks
 * getCount and getView again. getView reuses a row's child views through a ViewHolder kept in the
 * view tag. It picks the cover from the thumbnail, then the default cover, then a placeholder
 * drawable. It maps the item type onto label text and colour, and fills the status line only for
 * course items.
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
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class DoctorEducationCenterAdapter extends BaseAdapter {
    /**
     * Activity used to build the inflater, to create image loaders and to read colour resources in
     * getView.
     */
    private Activity context;
    private List<ArticleInfo> data;
    private LayoutInflater inflater;

    public DoctorEducationCenterAdapter(Activity c) {
        this.context = c;
        inflater = LayoutInflater.from(context);
        data = new ArrayList<ArticleInfo>();
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public ArticleInfo getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Appends new_data after the current items; new_data must not be null, because addAll is
     * called on it directly.
     */
    public void addData(List<ArticleInfo> new_data) {
        if (data == null) {
            data = new ArrayList<ArticleInfo>();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * Clears and refills the same list object rather than swapping in new_data, so new_data itself
     * is never stored by the adapter.
     */
    public void setData(List<ArticleInfo> new_data) {
        if (data == null) {
            data = new ArrayList<ArticleInfo>();
        } else {
            data.clear();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * Removes by index; an index outside 0..size-1 throws IndexOutOfBoundsException from the list.
     */
    public void remove(int postion){
    	data.remove(postion);
    	notifyDataSetChanged();
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ArticleInfo item = data.get(position);
        // A new holder is built on every call, but on a reused row it is replaced by the holder
        // stored in the row's tag, so findViewById only runs for freshly inflated rows.
        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.article_list_item_edit_list_layout, null);
            holder.article_img = (ImageView) convertView.findViewById(R.id.article_img);
            holder.tex_title = (TextView) convertView.findViewById(R.id.tex_title);
            holder.tex_name = (TextView) convertView.findViewById(R.id.tex_name);
            holder.article_type_name = (TextView) convertView.findViewById(R.id.article_type_name);
            holder.article_type_logo = (TextView) convertView.findViewById(R.id.article_type_logo);
            holder.ppt_status = (TextView) convertView.findViewById(R.id.ppt_status);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cover order: a non-empty thumbnail wins; if the thumbnail is empty and a default cover
        // is set, the default cover is loaded; if both are empty, no_img is shown directly. no_img
        // is also passed to displayImage as its placeholder.
        if (!StringUtils.isEmpty(item.getCover_thumb())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getCover_thumb(), null, R.drawable.no_img);
        } else if (!StringUtils.isEmpty(item.getDefault_cover())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getDefault_cover(), null, R.drawable.no_img);
        } else {
            holder.article_img.setImageResource(R.drawable.no_img);
        }
        holder.tex_title.setText(item.getTitle());
        holder.tex_name.setText(item.getDoctor_name() + " " + item.getDoctor_title());
        // Each matched type branch sets the label text, its colour, the logo background and the
        // status visibility, so a recycled row does not keep the previous item's type styling.
        if ("writing".equals(item.getType())) {
            holder.article_type_name.setText(R.string.article);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.article_bg));
            holder.article_type_logo.setBackgroundResource(R.color.article_bg);
            holder.ppt_status.setVisibility(View.GONE);
        } else if ("video".equals(item.getType())) {
            holder.article_type_name.setText(R.string.video);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.video_bg));
            holder.article_type_logo.setBackgroundResource(R.color.video_bg);
            holder.ppt_status.setVisibility(View.GONE);
        } else if ("activity".equals(item.getType())) {
            holder.article_type_name.setText(R.string.activity);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.activity_bg));
            holder.article_type_logo.setBackgroundResource(R.color.activity_bg);
            holder.ppt_status.setVisibility(View.GONE);
        } else if ("course".equals(item.getType())) {
            // "course" reuses the video label and colour, but unlike the other types it shows the
            // status view and fills it from the workflow state below.
            holder.article_type_name.setText(R.string.video);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.video_bg));
            holder.article_type_logo.setBackgroundResource(R.color.video_bg);
            holder.ppt_status.setVisibility(View.VISIBLE);
            if ("published".equals(item.getWorkflow_state())) {
                holder.ppt_status.setText(R.string.published);
            } else if ("making".equals(item.getWorkflow_state()) || "re_making".equals(item.getWorkflow_state()) || "unpublish_making".equals(item.getWorkflow_state())) {
                if ("making".equals(item.getWorkflow_state())) {
                    holder.ppt_status.setText(R.string.making);
                } else {
                	 holder.ppt_status.setText(R.string.re_making);
                }
            } else if ("editing".equals(item.getWorkflow_state())) {
                holder.ppt_status.setText(R.string.editing);
            } else if ("ready".equals(item.getWorkflow_state())) {
                holder.ppt_status.setText(R.string.ready);
            } else if ("re_editing".equals(item.getWorkflow_state())) {
                holder.ppt_status.setText(R.string.re_editing);
            }else{
            	// Any other workflow state, including null (equals on a literal returns false for
            	// null), shows the editing text.
            	holder.ppt_status.setText(R.string.editing);
            }

        }

        return convertView;
    }

    /**
     * Caches a row's child views so they are looked up once per inflated row, not on every bind.
     */
    public class ViewHolder {
        public ImageView article_img;
        public TextView tex_title;
        public TextView tex_name;
        public TextView article_type_name;
        public TextView article_type_logo;
        public TextView ppt_status;
    }
}
