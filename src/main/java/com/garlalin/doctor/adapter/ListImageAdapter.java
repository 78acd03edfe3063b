/*
 * Shows a slice of one post's images as wide tiles. Tapping a tile opens the gallery activity with
 * the post's full image list, positioned at that image's place in the full list. The slice and the
 * full list are copied once in the constructor and do not change afterwards.
 */
package com.garlalin.doctor.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ShowDynamicGalleryActivity;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ListImageAdapter extends BaseAdapter {
	private LayoutInflater inflater;
	private ArrayList<GroupDynamicImage> data = new ArrayList<GroupDynamicImage>();
	private Context context;
	/**
	 * Holds the full list passed to the gallery. It stays empty unless all_images is non-empty and
	 * has at least as many entries as list.
	 */
	private ArrayList<GroupDynamicImage> all_data = new ArrayList<GroupDynamicImage>();
	/**
	 * Offset of this slice inside all_data; the gallery opens at item_position plus the tapped
	 * row.
	 */
	private int item_position = 0;
 
	public ListImageAdapter(final Context content, final List<GroupDynamicImage> list,
			final List<GroupDynamicImage> all_images, final int position) {
		if (list != null && !list.isEmpty()) {
			data.addAll(list);
		}
		if (all_images != null && all_images.size() > 0 && (list == null || all_images.size() >= list.size())) {
			all_data.addAll(all_images);
		}
		item_position = position;
		context = content;
		inflater = LayoutInflater.from(content);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Object getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GroupDynamicImage info = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.list_image_item, null);
			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);
			// Tile width is the screen width minus 20dp. The height is two thirds of that, using
			// integer division first: a width of 1060 gives 353 * 2 = 706.
			int width = DPIUtils.getWidth() - DPIUtils.dip2px(20f);
			int hight = width / 3 * 2;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, hight);
			holder.img.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.img.setTag(info.getOriginurl());
		holder.img.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info != null) {
					Intent intent = new Intent(context, ShowDynamicGalleryActivity.class);
					intent.putExtra("data", all_data);
					// For example, a slice starting at 3 with its second tile tapped (position 1)
					// opens the gallery at index 4.
					intent.putExtra("position", item_position + position);
					context.startActivity(intent);
				}
			}
		});
		// The tag was set to the same URL just above, so the check passes whenever getOriginurl()
		// is non-null; a null URL leaves the image unloaded.
		String url_tag = (String) holder.img.getTag();
		if (url_tag != null && url_tag.equals(info.getOriginurl())) {
			// A new ImageLoader is made for each bind, with no_img as the fallback drawable.
			ImageLoader imageLoader = new ImageLoader(context);
			imageLoader.displayImage(holder.img, info.getOriginurl(), null, R.drawable.no_img);
		}
		return convertView;
	} 

	private class ViewHolder {
		private ImageView img;
	}
}
