/*
 * Feeds a horizontal strip of template slide thumbnails. Each item is a padded FrameLayout holding
 * an ImageView, and the ImageView is kept as the frame's tag so recycling skips the lookup. An
 * ImageLoader owned here loads the item's thumb into it.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide thumbnails of a template for the preview's horizontal strip. Each thumbnail sits in a
 * padded frame, so a background colour set on the item shows as a border around it.
 */
public class TemplateGalleryAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	private List<PowerpointTemplateInfo> data = new ArrayList<PowerpointTemplateInfo>();

	public TemplateGalleryAdapter(Context context) {
		this.context = context;
		this.imageLoader = new ImageLoader(context);
	}

	public void setData(List<PowerpointTemplateInfo> list) {
		data = list == null ? new ArrayList<PowerpointTemplateInfo>() : new ArrayList<PowerpointTemplateInfo>(list);
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public PowerpointTemplateInfo getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ImageView image;
		if (convertView == null) {
			float density = context.getResources().getDisplayMetrics().density;
			// One border width drives both the frame's padding and its side margins. At density 2
			// it is 6px, so the 200 by 140px frame shows a 188 by 128px image and neighbours sit
			// 12px apart.
			int border = (int) (3 * density);
			FrameLayout frame = new FrameLayout(context);
			frame.setPadding(border, border, border, border);
			// These are LinearLayout params, so the size and margins take effect when the frame
			// sits in a LinearLayout.
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (100 * density),
					(int) (70 * density));
			lp.setMargins(border, 0, border, 0);
			frame.setLayoutParams(lp);
			image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			frame.addView(image, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			// The tag holds the ImageView itself rather than a holder; the else branch below
			// depends on this.
			frame.setTag(image);
			convertView = frame;
		} else {
			image = (ImageView) convertView.getTag();
		}
		imageLoader.displayImage(image, data.get(position).getThumb(), null, R.drawable.no_img);
		return convertView;
	}
}
