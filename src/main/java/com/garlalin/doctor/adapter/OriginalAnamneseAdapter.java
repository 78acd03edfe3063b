/*
 * Shows a case's images in a grid of at most nine square cells and opens the full set in a gallery
 * on tap. The data constructor and setData both flatten the images of all OriginalCaseDetail
 * records into all_imgs, copy the first nine of them in the same order into imgs, and sum their
 * count into total_nums. When there are more than nine, the ninth cell carries an overlay with the
 * total. Each record's getImages must be non-null.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ShowDynamicGalleryActivity;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.bean.OriginalCaseDetail;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class OriginalAnamneseAdapter extends BaseAdapter {

    private ArrayList<GroupDynamicImage> imgs = new ArrayList<GroupDynamicImage>();// 显示9张图片的列表
    private ArrayList<GroupDynamicImage> all_imgs = new ArrayList<GroupDynamicImage>();// 点击后显示的列表
    private int total_nums = 0;// 图片总数目，显示时候只显示9张

    private Context context;
    private LayoutInflater inflater;

    public OriginalAnamneseAdapter(Context content) {
        this.context = content;
        inflater = LayoutInflater.from(context);
    }

    /**
     * Fills the lists the same way setData does but without notifying, since no view is attached
     * yet.
     */
    public OriginalAnamneseAdapter(Context content,
                                   List<OriginalCaseDetail> new_datas) {
        if (new_datas != null && new_datas.size() > 0) {
            for (int i = 0; i < new_datas.size(); i++) {
                all_imgs.addAll(new_datas.get(i).getImages());
                // The inner loop stops once nine are taken. For example, cases with 4, 3 and 5
                // images put 4, then 3, then 2 from the third into imgs, while all_imgs holds all
                // 12 and total_nums becomes 12.
                for (int j = 0; j < new_datas.get(i).getImages().size()
                        && imgs.size() < 9; j++) {
                    imgs.add(new_datas.get(i).getImages().get(j));
                }
            }
            for (int i = 0; i < new_datas.size(); i++) {
                total_nums += new_datas.get(i).getImages().size();
            }
        }
        this.context = content;
        inflater = LayoutInflater.from(context);
    }

    public void setData(ArrayList<OriginalCaseDetail> new_datas) {

        imgs.clear();
        all_imgs.clear();
        total_nums = 0;

        if (new_datas != null && new_datas.size() > 0) {
            for (int i = 0; i < new_datas.size(); i++) {
                all_imgs.addAll(new_datas.get(i).getImages());
                for (int j = 0; j < new_datas.get(i).getImages().size()
                        && imgs.size() < 9; j++) {
                    imgs.add(new_datas.get(i).getImages().get(j));
                }
            }
            for (int i = 0; i < new_datas.size(); i++) {
                total_nums += new_datas.get(i).getImages().size();
            }
        }
        notifyDataSetChanged();

    }

    @Override
    public int getCount() {
        // Capped at nine, so the 12-image example shows nine cells.
        return total_nums <= 9 ? total_nums : 9;
    }

    @Override
    public GroupDynamicImage getItem(int position) {
        return imgs.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final GroupDynamicImage info = getItem(position);
        ViewHolder holder = null;

        if (convertView == null) {
            convertView = inflater
                    .inflate(R.layout.listview_image_item, null);
            holder = new ViewHolder();
            holder.img = (ImageView) convertView.findViewById(R.id.img);
            // Three cells per row share the screen width less 75dp; if dip2px(75) gives 225 px on
            // a 1080 px screen, each square cell is (1080 - 225) / 3 = 285 px.
            int width = (DPIUtils.getWidth() - DPIUtils.dip2px(75)) / 3;
            final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                    width, width);

            holder.img.setLayoutParams(layoutParams);

            holder.total_img = (TextView) convertView
                    .findViewById(R.id.total_img);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Only position 8 gets the overlay text, for example "12P" for 12 images; lower positions
        // hide it explicitly so a recycled view never keeps it.
        if (total_nums > 9) {
            if (position < 8) {
                holder.total_img.setVisibility(View.GONE);
            } else if (position == 8) {
                holder.total_img.setText((total_nums) + "P");
                holder.total_img.setVisibility(View.VISIBLE);
            }
        } else {
            holder.total_img.setVisibility(View.GONE);
        }
        holder.img.setTag(info.getThumburl());

        holder.img.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (info != null) {
                    Intent intent = new Intent(context,
                            ShowDynamicGalleryActivity.class);
                    // The whole list is passed, not just the nine shown; because imgs is the
                    // leading part of all_imgs in the same order, the grid position is also the
                    // right index into the gallery.
                    intent.putExtra("data", all_imgs);
                    intent.putExtra("position", position);
                    context.startActivity(intent);
                }
            }
        });
        // The tag was just set from the same URL, so this check passes whenever the thumbnail URL
        // is non-null; a null URL skips loading and leaves the view's current image.
        String url_tag = (String) holder.img.getTag();
        if (url_tag != null && url_tag.equals(info.getThumburl())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.img, info.getThumburl(), null,
                    R.drawable.no_img);
        }
        return convertView;
    }

    private class ViewHolder {
        private ImageView img;
        private TextView total_img;
    }

}
