/*
 * Shows a list of CommentInfo records, one row per comment, with author name, formatted time,
 * text, a rank flower and up to six image thumbnails. Callers fill it through setData, which
 * replaces the contents, or addData, which appends. Both call notifyDataSetChanged so the list
 * asks getCount and getView again. getView inflates a row layout only when no recycled view is
 * offered, keeps its child views in a ViewHolder stored as the view's tag, and then binds the
 * comment's values onto it. Tapping a visible thumbnail starts ShowBigImage with that image's URL
 * in the "img_url" extra.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.tool.ShowBigImage;
import com.garlalin.doctor.bean.CommentInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends BaseAdapter {
    /**
     * Used for three things: inflating rows, loading the rank drawables and ImageLoader, and
     * starting ShowBigImage from the thumbnail click listeners.
     */
    private Context context;
    /**
     * The adapter's own list. setData and addData copy the caller's elements into it, so later
     * changes to the caller's list do not reach the adapter.
     */
    private List<CommentInfo> data;
    private LayoutInflater inflater;

    public CommentAdapter(Context context) {
        this.context = context;
        inflater = LayoutInflater.from(this.context);
        // Created here, so getCount and getView can read the list before any data is given; the
        // list is then simply empty.
        data = new ArrayList<CommentInfo>();
    }

    @Override
    public int getCount() {
        // The list shows exactly as many rows as the backing list holds; after setData(null) this
        // is 0.
        return this.data.size();
    }

    @Override
    public Object getItem(int position) {
        // A position outside 0..getCount()-1 throws IndexOutOfBoundsException from the backing
        // list.
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is just the position, so it does not follow a comment when setData or addData
        // changes the list.
        return position;
    }

    /**
     * Appends to the current rows. For example, 10 rows plus a list of 5 gives 15 rows. A null or
     * empty argument changes nothing and skips the redraw.
     */
    public void addData(List<CommentInfo> data) {
        if (this.data == null) {
            this.data = new ArrayList<CommentInfo>();
        }
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
            this.notifyDataSetChanged();
        }
    }

    /**
     * Replaces all rows. Unlike addData, a null or empty argument empties the adapter, and it
     * always notifies so the list redraws as empty.
     */
    public void setData(List<CommentInfo> data) {
        if (this.data == null) {
            this.data = new ArrayList<CommentInfo>();
        } else {
            // Clearing in place keeps the same list instance rather than allocating a new one.
            this.data.clear();
        }
        if (data != null && data.size() > 0) {
            this.data.addAll(data);
        }
        this.notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Read first because every field set below comes from this comment.
        CommentInfo comment_info = data.get(position);
        ViewHolder viewHolder = new ViewHolder();
        if (convertView == null) {
            // Reached only for a fresh row. Each child is looked up once here and cached in the
            // holder.
            convertView = inflater.inflate(R.layout.comment_item_layout, null);
            viewHolder.user_name = (TextView) convertView.findViewById(R.id.user_name);
            viewHolder.comment_time = (TextView) convertView.findViewById(R.id.comment_time);
            viewHolder.comment_content = (TextView) convertView.findViewById(R.id.comment_content);
            viewHolder.comment_rank = (ImageView) convertView.findViewById(R.id.comment_rank);
            viewHolder.case_img_1 = (ImageView) convertView.findViewById(R.id.case_img_1);
            viewHolder.case_img_2 = (ImageView) convertView.findViewById(R.id.case_img_2);
            viewHolder.case_img_3 = (ImageView) convertView.findViewById(R.id.case_img_3);
            viewHolder.case_img_4 = (ImageView) convertView.findViewById(R.id.case_img_4);
            viewHolder.case_img_5 = (ImageView) convertView.findViewById(R.id.case_img_5);
            viewHolder.case_img_6 = (ImageView) convertView.findViewById(R.id.case_img_6);
            viewHolder.case_img_layout_1 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_1);
            viewHolder.case_img_layout_2 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_2);
            viewHolder.case_img_layout_3 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_3);
            viewHolder.case_img_layout_4 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_4);
            viewHolder.case_img_layout_5 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_5);
            viewHolder.case_img_layout_6 = (LinearLayout) convertView.findViewById(R.id.case_img_layout_6);
            // Storing the holder as the tag lets the else branch reuse these lookups when the list
            // hands back this view for another position.
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Formats in the device's default time zone, so the same comment can show different clock
        // times on devices set to different zones.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // add_time is in seconds and Date expects milliseconds. The long literal forces 64-bit
        // multiplication: for example, 2,000,000,000 seconds times 1000 would overflow an int but
        // fits a long.
        String comment_time = df.format(new Date(comment_info.getAdd_time() * 1000L));
        String user_name = comment_info.getUser_name();
        // A null name shows a fixed placeholder name. An empty string is not null, so it is shown
        // as a blank name.
        if(user_name !=null){
        	viewHolder.user_name.setText(user_name);
        }else{
        	viewHolder.user_name.setText("无名氏");
        }
        viewHolder.comment_time.setText(comment_time);
        viewHolder.comment_content.setText(comment_info.getContent());
        // Only ranks 5, 3 and 1 set a flower. Any other value clears the ImageView, so a
        // recycled row does not keep the previous comment's flower.
        if (5 == comment_info.getComment_rank()) {
            viewHolder.comment_rank.setImageDrawable(context.getResources().getDrawable(R.drawable.flower_satisfied));
        } else if (3 == comment_info.getComment_rank()) {
            viewHolder.comment_rank.setImageDrawable(context.getResources().getDrawable(R.drawable.flower_general));
        } else if (1 == comment_info.getComment_rank()) {
            viewHolder.comment_rank.setImageDrawable(context.getResources().getDrawable(R.drawable.flower_unsatisfied));
        } else {
            viewHolder.comment_rank.setImageDrawable(null);
        }
        // Holds the comment's image URLs as one comma-separated string. The branches below turn it
        // into thumbnail slots.
        String comment_image = comment_info.getComment_images();
        // A new loader is made on each bind. Each displayImage call shows R.drawable.no_img_square
        // as its placeholder image for that slot.
        ImageLoader imageLoader = new ImageLoader(context);
        // With no image string, the else branch at the end hides all six slots with GONE, so they
        // take no space in the row.
        if (!StringUtils.isEmpty(comment_image)) {
            // Each comma-separated entry fills one slot in order. split drops trailing empty
            // entries, so "a,b," gives 2 images. With more than 6 entries only the first 6 are
            // shown.
            String[] comment_imgs = comment_image.split(",");
            // One image. Slots 2 and 3 become INVISIBLE, which still reserves their space, while
            // slots 4 to 6 become GONE and take none.
            if (comment_imgs.length == 1) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                // Each visible slot gets a new listener bound to its own URL. This replaces any
                // listener left from the comment this view showed before.
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                viewHolder.case_img_layout_2.setVisibility(View.INVISIBLE);
                viewHolder.case_img_layout_3.setVisibility(View.INVISIBLE);
                viewHolder.case_img_layout_4.setVisibility(View.GONE);
                viewHolder.case_img_layout_5.setVisibility(View.GONE);
                viewHolder.case_img_layout_6.setVisibility(View.GONE);
            } else if (comment_imgs.length == 2) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                imageLoader.displayImage(viewHolder.case_img_2, comment_imgs[1], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_2.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_2.setOnClickListener(new MyOnClickListener(context, comment_imgs[1]));
                viewHolder.case_img_layout_3.setVisibility(View.INVISIBLE);
                viewHolder.case_img_layout_4.setVisibility(View.GONE);
                viewHolder.case_img_layout_5.setVisibility(View.GONE);
                viewHolder.case_img_layout_6.setVisibility(View.GONE);
            } else if (comment_imgs.length == 3) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                imageLoader.displayImage(viewHolder.case_img_2, comment_imgs[1], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_2.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_2.setOnClickListener(new MyOnClickListener(context, comment_imgs[1]));
                imageLoader.displayImage(viewHolder.case_img_3, comment_imgs[2], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_3.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_3.setOnClickListener(new MyOnClickListener(context, comment_imgs[2]));
                viewHolder.case_img_layout_4.setVisibility(View.GONE);
                viewHolder.case_img_layout_5.setVisibility(View.GONE);
                viewHolder.case_img_layout_6.setVisibility(View.GONE);
            } else if (comment_imgs.length == 4) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                imageLoader.displayImage(viewHolder.case_img_2, comment_imgs[1], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_2.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_2.setOnClickListener(new MyOnClickListener(context, comment_imgs[1]));
                imageLoader.displayImage(viewHolder.case_img_3, comment_imgs[2], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_3.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_3.setOnClickListener(new MyOnClickListener(context, comment_imgs[2]));
                imageLoader.displayImage(viewHolder.case_img_4, comment_imgs[3], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_4.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_4.setOnClickListener(new MyOnClickListener(context, comment_imgs[3]));
                viewHolder.case_img_layout_5.setVisibility(View.INVISIBLE);
                viewHolder.case_img_layout_6.setVisibility(View.INVISIBLE);
            } else if (comment_imgs.length == 5) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                imageLoader.displayImage(viewHolder.case_img_2, comment_imgs[1], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_2.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_2.setOnClickListener(new MyOnClickListener(context, comment_imgs[1]));
                imageLoader.displayImage(viewHolder.case_img_3, comment_imgs[2], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_3.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_3.setOnClickListener(new MyOnClickListener(context, comment_imgs[2]));
                imageLoader.displayImage(viewHolder.case_img_4, comment_imgs[3], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_4.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_4.setOnClickListener(new MyOnClickListener(context, comment_imgs[3]));
                imageLoader.displayImage(viewHolder.case_img_5, comment_imgs[4], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_5.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_5.setOnClickListener(new MyOnClickListener(context, comment_imgs[4]));
                viewHolder.case_img_layout_6.setVisibility(View.INVISIBLE);
            } else if (comment_imgs.length >= 6) {
                imageLoader.displayImage(viewHolder.case_img_1, comment_imgs[0], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_1.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_1.setOnClickListener(new MyOnClickListener(context, comment_imgs[0]));
                imageLoader.displayImage(viewHolder.case_img_2, comment_imgs[1], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_2.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_2.setOnClickListener(new MyOnClickListener(context, comment_imgs[1]));
                imageLoader.displayImage(viewHolder.case_img_3, comment_imgs[2], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_3.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_3.setOnClickListener(new MyOnClickListener(context, comment_imgs[2]));
                imageLoader.displayImage(viewHolder.case_img_4, comment_imgs[3], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_4.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_4.setOnClickListener(new MyOnClickListener(context, comment_imgs[3]));
                imageLoader.displayImage(viewHolder.case_img_5, comment_imgs[4], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_5.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_5.setOnClickListener(new MyOnClickListener(context, comment_imgs[4]));
                imageLoader.displayImage(viewHolder.case_img_6, comment_imgs[5], null, R.drawable.no_img_square);
                viewHolder.case_img_layout_6.setVisibility(View.VISIBLE);
                viewHolder.case_img_layout_6.setOnClickListener(new MyOnClickListener(context, comment_imgs[5]));
            }
        }else{
            viewHolder.case_img_layout_1.setVisibility(View.GONE);
            viewHolder.case_img_layout_2.setVisibility(View.GONE);
            viewHolder.case_img_layout_3.setVisibility(View.GONE);
            viewHolder.case_img_layout_4.setVisibility(View.GONE);
            viewHolder.case_img_layout_5.setVisibility(View.GONE);
            viewHolder.case_img_layout_6.setVisibility(View.GONE);
        }
        // The same view object, new or recycled, is returned so the list can recycle it for a
        // later position.
        return convertView;
    }

    /**
     * Caches the sixteen child views of one row so getView binds values without calling
     * findViewById again. Each case_img_N sits in case_img_layout_N. The layout's visibility
     * controls whether the slot shows, and the layout is what receives the click.
     */
    public class ViewHolder {
        public TextView user_name;
        public TextView comment_time;
        public TextView comment_content;
        public ImageView comment_rank;
        public ImageView case_img_1;
        public ImageView case_img_2;
        public ImageView case_img_3;
        public ImageView case_img_4;
        public ImageView case_img_5;
        public ImageView case_img_6;
        public LinearLayout case_img_layout_1;
        public LinearLayout case_img_layout_2;
        public LinearLayout case_img_layout_3;
        public LinearLayout case_img_layout_4;
        public LinearLayout case_img_layout_5;
        public LinearLayout case_img_layout_6;
    }
    /**
     * Captures one context and one URL per thumbnail slot. getView creates a new instance on every
     * bind, so the URL always matches the image currently shown in that slot.
     */
    private class MyOnClickListener implements View.OnClickListener {
        private Context context;
        private String img_url;
        public MyOnClickListener(Context context,String img_url){
            this.context = context;
            this.img_url = img_url;
        }

        @Override
        public void onClick(View v) {
            // An explicit intent for ShowBigImage. The image URL travels under the "img_url" extra
            // key, so the receiving screen must read the same key.
            Intent intent = new Intent(context,ShowBigImage.class);
            intent.putExtra("img_url",this.img_url);
            context.startActivity(intent);
        }
    }
}
