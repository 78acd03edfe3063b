package com.garlalin.doctor.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.garlalin.doctor.R;
import com.garlalin.doctor.tool.BitmapCache;

import java.util.List;

/**
 * Grid of the pictures in one folder: each cell (the given layout, its R.id.image) shows
 * dirPath + "/" + name as a thumbnail. A tap goes to the listener with the cell's image view,
 * whose tag is the picture's full path.
 */
public class CasePictureAdapter extends BaseAdapter {

	private final LayoutInflater inflater;
	private final View.OnClickListener listener;
	private final List<String> fileNames;
	private final int itemLayoutRes;
	private final String dirPath;
	private final BitmapCache cache;

	public CasePictureAdapter(Context context, View.OnClickListener listener, List<String> fileNames,
			int itemLayoutRes, String dirPath) {
		this.inflater = LayoutInflater.from(context);
		this.listener = listener;
		this.fileNames = fileNames;
		this.itemLayoutRes = itemLayoutRes;
		this.dirPath = dirPath;
		this.cache = new BitmapCache(context);
	}

	@Override
	public int getCount() {
		return fileNames == null ? 0 : fileNames.size();
	}

	@Override
	public String getItem(int position) {
		return fileNames.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(itemLayoutRes, parent, false);
		}
		ImageView image = (ImageView) convertView.findViewById(R.id.image);
		String path = dirPath + "/" + fileNames.get(position);
		image.setImageResource(R.drawable.no_img_square);
		image.setTag(path);
		cache.displayBmp(image, null, path, 0);
		image.setOnClickListener(listener);
		return convertView;
	}
}
