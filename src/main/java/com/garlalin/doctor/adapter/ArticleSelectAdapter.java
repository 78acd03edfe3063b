/*
 * Shows ArticleInfo items as rows with a cover, title, author and a checkbox, and lets the user
 * tick at most four of them. Each item keeps its selection in its is_chcked flag, while the public
 * count field tracks how many are ticked; setData resets count to zero.
 */
package com.garlalin.doctor.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.ArticleInfo;
import com.garlalin.doctor.tool.ImageLoader;
import com.garlalin.doctor.tool.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class ArticleSelectAdapter extends BaseAdapter {
    private BaseActivity context;
    private LayoutInflater inflater;
    /**
     * getData returns this same list object, so callers can read the is_chcked flags that the
     * checkboxes set.
     */
    private ArrayList<ArticleInfo> data;
    /**
     * Number of ticked items. Only the checkbox listener changes it and setData resets it; addData
     * leaves it unchanged.
     */
    public  int  count;
    public ArticleSelectAdapter(BaseActivity c) {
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
        return position;
    }

    public ArrayList<ArticleInfo> getData() {
        return data;
    }


    public void addData(List<ArticleInfo> new_data) {
        if (data == null) {
            data = new ArrayList<ArticleInfo>();
        }
        // Null or empty input is ignored and causes no refresh.
        if (new_data != null && new_data.size() > 0) {
            data.addAll(new_data);
            notifyDataSetChanged();
        }
    }

    public void setData(List<ArticleInfo> new_data) {
        count=0;
        if (data == null) {
            data = new ArrayList<ArticleInfo>();
        } else {
            data.clear();
        }
        // With null or empty input the list is still cleared, but notifyDataSetChanged runs only
        // when rows were added.
        if (new_data != null && new_data.size() > 0) {
            data.addAll(new_data);
            notifyDataSetChanged();
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final ArticleInfo item = data.get(position);

        ViewHolder holder = new ViewHolder();
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.article_list_select_item_layout, null);
            holder.article_img = (ImageView) convertView.findViewById(R.id.article_img);
            holder.article_title = (TextView) convertView.findViewById(R.id.article_title);
            holder.article_author = (TextView) convertView.findViewById(R.id.article_author);
            holder.article_check = (CheckBox) convertView.findViewById(R.id.article_check);

            final ViewHolder finalViewHolder = holder;
            // Attached once per inflated row. It reads the article from the checkbox tag, which
            // getView resets on every bind, so a recycled row toggles the item it currently shows.
            holder.article_check.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    ArticleInfo info = (ArticleInfo) finalViewHolder.article_check.getTag();
                    if (true == info.isIs_chcked()) {
                        info.setIs_chcked(false);
                        count--;
                        // The clamp keeps the counter from going negative.
                        if(count<0)
                            count=0;
                    } else {
                        // When count is already 4 (greater than 3), a fifth tick is refused: the
                        // toast shows and notifyDataSetChanged rebinds the row, which sets the
                        // checkbox back from the unchanged flag.
                        if (count > 3) {
                            Toast.makeText(context, "最多只能选择四篇文章！", Toast.LENGTH_SHORT).show();
                            notifyDataSetChanged();
                        } else {
                            info.setIs_chcked(true);
                            count++;
                        }
                    }
                }
            });

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // cover_thumb is used if it has non-blank text after trimming, then default_cover. The
        // loader's placeholder is default_user_photo, while an item with no cover at all shows
        // no_img.
        if (item.getCover_thumb() != null && !item.getCover_thumb().trim().equals("")) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getCover_thumb(), null, R.drawable.default_user_photo);
        } else if (!StringUtils.isEmpty(item.getDefault_cover())) {
            ImageLoader imageLoader = new ImageLoader(context);
            imageLoader.displayImage(holder.article_img, item.getDefault_cover(), null, R.drawable.default_user_photo);
        } else{
            holder.article_img.setImageResource(R.drawable.no_img);
        }
        holder.article_title.setText(item.getTitle());
        holder.article_author.setText(item.getDoctor_name()+" "+ item.getDoctor_title() );
        // The tag must be set on every bind, before the user can click, because the listener takes
        // its item from it.
        holder.article_check.setTag(item);
        if(item.isIs_chcked()) {
            holder.article_check.setChecked(true);
        }  else {
            holder.article_check.setChecked(false);
        }
        return convertView;
    }

    public class ViewHolder {
        public ImageView article_img;
        public TextView article_title;
        public TextView article_author;
        public CheckBox article_check;
    }

}
