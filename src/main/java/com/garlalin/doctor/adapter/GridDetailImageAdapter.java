/*
 * Fills a grid with square thumbnails of a group post's images. A click on any thumbnail opens the
 * gallery activity at that image's index. The constructor copies the given list once, and addData
 * can append more images later. Each cell's size is computed from the DPIUtils width, so three
 * cells fit across a row.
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

import com.garlalin.doctor.R;
import com.garlalin.doctor.activity.ShowDynamicGalleryActivity;
import com.garlalin.doctor.bean.GroupDynamicImage;
import com.garlalin.doctor.tool.DPIUtils;
import com.garlalin.doctor.tool.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class GridDetailImageAdapter extends BaseAdapter {
	private ArrayList<GroupDynamicImage> data = new ArrayList<GroupDynamicImage>();
	private LayoutInflater inflater;
	private Context context;

	/**
	 * A null or empty list leaves the adapter empty rather than failing. Entries are copied into
	 * the adapter's own ArrayList.
	 */
	public GridDetailImageAdapter(Context contet, List<GroupDynamicImage> list) {
		if (list != null && !list.isEmpty()) {
			data.addAll(list);
		}
		this.context = contet;
		inflater = LayoutInflater.from(contet);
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

	/**
	 * 添加数据
	 * 
	 * @param info
	 */
	public void addData(GroupDynamicImage info) {
		if (data == null) {
			data = new ArrayList<GroupDynamicImage>();
			data.add(info);
		} else
			data.add(info);
		this.notifyDataSetChanged();
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final GroupDynamicImage info = data.get(position);
		ViewHolder holder;
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.grid_detail_image_item,
					null);

			holder = new ViewHolder();
			holder.img = (ImageView) convertView.findViewById(R.id.img);

			// Three square cells share the width left after subtracting 30dp. For example, with
			// getWidth() at 1080 and dip2px(30) at 90, each side is (1080-90)/3 = 330 px. This is
			// set only when the view is first inflated.
			int width = (DPIUtils.getWidth() - DPIUtils.dip2px(30)) / 3;
			RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(width, width);
			holder.img.setLayoutParams(layoutParams);
			convertView.setTag(holder);
		} else
			holder = (ViewHolder) convertView.getTag();
		// The tag is set just before it is read below, so the equality check passes whenever the
		// thumbnail url is non-null. When the url is null, nothing is loaded.
		holder.img.setTag(info.getThumburl());

		// A fresh listener is attached on every bind, so a recycled cell opens the position it
		// currently shows.
		holder.img.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (info != null) {
					Intent intent = new Intent(context,
							ShowDynamicGalleryActivity.class);
					// The whole image list goes along with the clicked index, so the gallery can
					// start at that image. ArrayList is Serializable, which lets putExtra carry
					// it.
					intent.putExtra("data", data);
					intent.putExtra("position", position);
					GridDetailImageAdapter.this.context.startActivity(intent);
				}
			}
		});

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
	}
}
