/*
 * Binds a list of ArticleInfo items to rows of article_list_item_edit_layout, showing a cover,
 * title, author and a coloured type label for each. Callers fill the backing list through setData,
 * addData or remove, and each calls notifyDataSetChanged so the list view calls getView again. For
 * items of type "course", getView also shows a workflow status and an edit icon. That icon's click
 * handler opens either SimpleWebView or PowerpointTemplateEditPreviewActivity, passing the item as
 * the "article_info" extra, depending on the item's workflow state.
 */
package com.garlalin.doctor.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.PowerpointTemplateEditPreviewActivity;
import com.garlalin.doctor.activity.SimpleWebView;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ArticleEditAdapter extends BaseAdapter {
    /**
     * Held as an Activity, not a plain Context, because the edit click handler calls startActivity
     * and getView reads shared preferences through it.
     */
    private Activity context;
    private LayoutInflater inflater;
    /**
     * Backing list; it starts empty, so getCount returns 0 before any data arrives. Positions
     * passed to getItem, getView and remove index into it directly.
     */
    private List<ArticleInfo> data;

    public ArticleEditAdapter(Activity c) {
        context = c;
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
        // Ids are positions, so after remove or setData shifts the list the same id points at a
        // different article.
        return position;
    }

    /**
     * Appends to the rows already present; a null list throws from addAll.
     */
    public void addData(List<ArticleInfo> new_data) {
        if (data == null) {
            data = new ArrayList<ArticleInfo>();
        }
        data.addAll(new_data);
        notifyDataSetChanged();
    }

    /**
     * Replaces all rows by clearing and then copying new_data; an empty list leaves the adapter
     * empty and still refreshes the view.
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
     * Removes by index; the position must be in 0..getCount()-1 or List.remove throws
     * IndexOutOfBoundsException.
     */
    public void remove(int postion) {
        data.remove(postion);
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArticleInfo item = data.get(position);
        ViewHolder holder = new ViewHolder();
        // A null convertView means no recycled row is available, so the layout is inflated and its
        // child views are looked up once and cached in the tag. Recycled rows reuse the cached
        // holder.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.article_list_item_edit_layout, null);
            holder.article_img = (ImageView) convertView.findViewById(R.id.article_img);
            holder.tex_title = (TextView) convertView.findViewById(R.id.tex_title);
            holder.tex_name = (TextView) convertView.findViewById(R.id.tex_name);
            holder.article_type_name = (TextView) convertView.findViewById(R.id.article_type_name);
            holder.article_type_logo = (TextView) convertView.findViewById(R.id.article_type_logo);

            holder.ppt_status = (TextView) convertView.findViewById(R.id.ppt_status);
            holder.ppt_edit = (ImageView) convertView.findViewById(R.id.ppt_edit);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Cover choice falls through: cover_thumb first, then default_cover, else the no_img
        // drawable, which is also the loader's placeholder.
        if (!StringUtils.isEmpty(item.getCover_thumb())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getCover_thumb(), null, R.drawable.no_img);
        } else if (!StringUtils.isEmpty(item.getDefault_cover())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getDefault_cover(), null, R.drawable.no_img);
        } else{
            holder.article_img.setImageResource(R.drawable.no_img);
        }

        holder.tex_title.setText(item.getTitle());
        holder.tex_name.setText(item.getDoctor_name()+" "+ item.getDoctor_title() );
        // The literal comes first in each comparison, so a null type matches no branch instead of
        // throwing.
        if("writing".equals(item.getType())) {
            holder.article_type_name.setText(R.string.article);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.article_bg));
            holder.article_type_logo.setBackgroundResource(R.color.article_bg);
            // Non-course types hide the status text and edit icon explicitly, because a recycled
            // row may have shown them for a course item.
            holder.ppt_status.setVisibility(View.GONE);
            holder.ppt_edit.setVisibility(View.GONE);



        }else if("video".equals(item.getType())) {
            holder.article_type_name.setText(R.string.video);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.video_bg));
            holder.article_type_logo.setBackgroundResource(R.color.video_bg);
            holder.ppt_status.setVisibility(View.GONE);
            holder.ppt_edit.setVisibility(View.GONE);
        }else if("activity".equals(item.getType())) {
            holder.article_type_name.setText(R.string.activity);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.activity_bg));
            holder.article_type_logo.setBackgroundResource(R.color.activity_bg);
            holder.ppt_status.setVisibility(View.GONE);
            holder.ppt_edit.setVisibility(View.GONE);
        }else if("course".equals(item.getType())) {
            // Course items reuse the video label and colour, and they are the only type that shows
            // the status text and edit icon.
            holder.article_type_name.setText(R.string.video);
            holder.article_type_name.setTextColor(context.getResources().getColor(R.color.video_bg));
            holder.article_type_logo.setBackgroundResource(R.color.video_bg);
            holder.ppt_status.setVisibility(View.VISIBLE);
            holder.ppt_edit.setVisibility(View.VISIBLE);

            // In the "published" and "ready" states, a "publish_ppt_from" value is written to the
            // "education_doamin" preferences each time the row is bound; commit writes
            // synchronously.
            if ("published".equals(item.getWorkflow_state())) {
                context.getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit()
                        .putString("publish_ppt_from", "patient_education_into").commit();
                holder.ppt_edit.setImageResource(R.drawable.editor);
                holder.ppt_status.setText(R.string.published);
            } else if ("making".equals(item.getWorkflow_state()) || "re_making".equals(item.getWorkflow_state()) ||
                     "unpublish_making".equals(item.getWorkflow_state())) {
                // All three making states grey out the edit icon with editor_dis. Only plain
                // "making" shows the making text, while "re_making" and "unpublish_making" both
                // show re_making.
                holder.ppt_edit.setImageResource(R.drawable.editor_dis);
                if ("making".equals(item.getWorkflow_state()))
                    holder.ppt_status.setText(R.string.making);
                else
                    holder.ppt_status.setText(R.string.re_making);
            } else if ("editing".equals(item.getWorkflow_state())) {
                holder.ppt_edit.setImageResource(R.drawable.editor);
                holder.ppt_status.setText(R.string.editing);
            } else if ("ready".equals(item.getWorkflow_state())) {
                context.getSharedPreferences("education_doamin", Context.MODE_PRIVATE).edit()
                        .putString("publish_ppt_from", "patient_education_into").commit();
                holder.ppt_edit.setImageResource(R.drawable.editor);
                holder.ppt_status.setText(R.string.ready);
            } else if ("re_editing".equals(item.getWorkflow_state())) {
                holder.ppt_edit.setImageResource(R.drawable.editor);
                holder.ppt_status.setText(R.string.re_editing);
            } else {
                // Any other state, including null, shows the editing text with an active icon.
                holder.ppt_edit.setImageResource(R.drawable.editor);
                holder.ppt_status.setText(R.string.editing);
            }

        }

        // 编辑
        holder.ppt_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The listener is set anew on every bind and captures this call's item, so a
                // recycled row always acts on the article it currently shows. Clicks on non-course
                // items do nothing.
                if ("course".equals(item.getType())) {
                    // Published articles open in SimpleWebView. "unpublish" and every state other
                    // than the three making states open PowerpointTemplateEditPreviewActivity. The
                    // making states are ignored, which matches the greyed icon.
                    if ("published".equals(item.getWorkflow_state())) {
                        Intent intent = new Intent(context, SimpleWebView.class);
                        intent.putExtra("article_info", item);
                        context.startActivity(intent);
                    } else if ("unpublish".equals(item.getWorkflow_state())) {
                        Intent intent = new Intent(context, PowerpointTemplateEditPreviewActivity.class);
                        intent.putExtra("article_info", item);
                        context.startActivity(intent);
                    } else if ("making".equals(item.getWorkflow_state()) || "re_making".equals(item.getWorkflow_state()) ||
                            "unpublish_making".equals(item.getWorkflow_state())) {
                    } else {
                        Intent intent = new Intent(context, PowerpointTemplateEditPreviewActivity.class);
                        intent.putExtra("article_info", item);
                        context.startActivity(intent);
                    }
                }
            }
        });

        return convertView;
    }

    /**
     * Caches the row's child views in the row tag, so rebinding a recycled row skips findViewById.
     */
    public class ViewHolder {
        public ImageView article_img;
        public TextView tex_title;
        public TextView tex_name;
        public TextView article_type_name;
        public TextView article_type_logo;

        public TextView ppt_status;
        public ImageView ppt_edit;
    }

}
