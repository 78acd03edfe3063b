/*
 * Binds article rows, each with a cover image, the title, the doctor's name and title, and a
 * colored type label. addData appends, setData replaces and remove drops one row, and each is
 * followed by notifyDataSetChanged so the list redraws. getView reuses row views through a
 * ViewHolder kept in the row tag, picks the cover from two possible URLs and styles the type label
 * from the item's type string.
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

public class ArticleAdapter extends BaseAdapter {

	private Activity context;
	private List<ArticleInfo> data;
	private LayoutInflater inflater;

	public ArticleAdapter(Activity context) {
		this.context = context;
		inflater = LayoutInflater.from(this.context);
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
	 * new_data must not be null; its items are appended after the current rows.
	 */
	public void addData(List<ArticleInfo> new_data) {
		if (data == null) {
			data = new ArrayList<ArticleInfo>();
		}
		data.addAll(new_data);
		notifyDataSetChanged();
	}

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
	 * The position is an index into the current rows; after removal, the rows after it move up by
	 * one.
	 */
	public void remove(int postion) {
		data.remove(postion);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ArticleInfo item = data.get(position);
		ViewHolder holder = new ViewHolder();

		if (convertView == null) {
			convertView = inflater.inflate(
					R.layout.article_list_item_layout, null);
			holder.article_img = (ImageView) convertView
					.findViewById(R.id.article_img);
			holder.tex_title = (TextView) convertView
					.findViewById(R.id.tex_title);
			holder.tex_name = (TextView) convertView.findViewById(R.id.tex_name);
			holder.article_type_name = (TextView) convertView
					.findViewById(R.id.article_type_name);
			holder.article_type_logo = (TextView) convertView
					.findViewById(R.id.article_type_logo);
			holder.ppt_status = (TextView) convertView.findViewById(R.id.ppt_status);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cover is chosen in order: the thumbnail URL first, then the default cover URL, else
		// the no_img drawable. Every branch sets the image, so a recycled row never keeps the
		// previous row's picture.
		if (!StringUtils.isEmpty(item.getCover_thumb())) {
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(holder.article_img,
					item.getCover_thumb(), null, R.drawable.no_img);
		} else if (!StringUtils.isEmpty(item.getDefault_cover())) {
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(holder.article_img,
					item.getDefault_cover(), null, R.drawable.no_img);
		} else {
			holder.article_img
					.setImageResource(R.drawable.no_img);
		}

		holder.tex_title.setText(item.getTitle());
		holder.tex_name.setText(item.getDoctor_name() + " "
				 + item.getDoctor_title());

		// Each known type sets the label text, the label's text color and the logo's background to
		// one shared color, and hides ppt_status. A type matching none of the four branches leaves
		// these views as they were last set on this row view.
		if ("writing".equals(item.getType())) {
			holder.article_type_name.setText(R.string.article);
			holder.article_type_name.setTextColor(context.getResources()
					.getColor(R.color.article_bg));
			holder.article_type_logo
					.setBackgroundResource(R.color.article_bg);
			holder.ppt_status.setVisibility(View.GONE);
		} else if ("video".equals(item.getType())) {
			holder.article_type_name.setText(R.string.video);
			holder.article_type_name.setTextColor(context.getResources()
					.getColor(R.color.video_bg));
			holder.article_type_logo
					.setBackgroundResource(R.color.video_bg);
			holder.ppt_status.setVisibility(View.GONE);
		} 
		else if ("activity".equals(item.getType())) {
			holder.article_type_name.setText(R.string.activity);
			holder.article_type_name.setTextColor(context.getResources()
					.getColor(R.color.activity_bg));
			holder.article_type_logo
					.setBackgroundResource(R.color.activity_bg);
			holder.ppt_status.setVisibility(View.GONE);
		} else if ("course".equals(item.getType())) {
			holder.article_type_name.setText(R.string.video);
			holder.article_type_name.setTextColor(context.getResources()
					.getColor(R.color.video_bg));
			holder.article_type_logo
					.setBackgroundResource(R.color.video_bg);
			holder.ppt_status.setVisibility(View.GONE);
		}
		return convertView;
	}

	/**
	 * Holds the row's views so rebinding a recycled row skips findViewById.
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
