/*
 * Feeds a Gallery with template slide thumbnails. setData copies the list, and getView sizes one
 * ImageView per slide. It then asks an ImageLoader owned by this adapter to fill the view from the
 * item's thumb, passing no_img as a drawable.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.bean.PowerpointTemplateInfo;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

/**
 * Slide thumbnails of a template for the editor's gallery strip.
 */
@SuppressWarnings("deprecation")
public class TemplateEditGalleryAdapter extends BaseAdapter {

	private final Context context;
	private final ImageLoader imageLoader;
	private List<PowerpointTemplateInfo> data = new ArrayList<PowerpointTemplateInfo>();

	public TemplateEditGalleryAdapter(Context context) {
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
		// The cast holds because this adapter's views are bare ImageViews.
		ImageView image = (ImageView) convertView;
		if (image == null) {
			float density = context.getResources().getDisplayMetrics().density;
			image = new ImageView(context);
			image.setScaleType(ImageView.ScaleType.FIT_CENTER);
			// Gallery lays out children with its own LayoutParams type. 120 by 80 dp truncates to
			// whole pixels, so density 1.5 gives 180 by 120.
			image.setLayoutParams(new Gallery.LayoutParams((int) (120 * density), (int) (80 * density)));
		}
		imageLoader.displayImage(image, data.get(position).getThumb(), null, R.drawable.no_img);
		return image;
	}
}
