/*
 * Decodes the picture on AsyncTask's background thread and touches the views only in onPreExecute
 * and onPostExecute, which run on the main thread. The decoded bitmap is cached before it is
 * shown.
 */
package com.garlalin.doctor.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.garlalin.doctor.R;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.tool.ImageUtil;
import com.hyphenate.util.ImageUtils;

/**
 * Decodes a local picture at about maxW x maxH, upright, into the view and the memory cache
 * (keyed by the path). The progress bar may be null.
 */
public class LoadLocalBigImgTask extends AsyncTask<Void, Void, Bitmap> {
	private String localPath;
	private ImageView image;
	private ProgressBar progress;
	private int maxW;
	private int maxH;

	public LoadLocalBigImgTask(Context context, String localPath, ImageView image,
			ProgressBar progress, int maxW, int maxH) {
		this.localPath = localPath;
		this.image = image;
		this.progress = progress;
		this.maxW = maxW;
		this.maxH = maxH;
	}

	@Override
	protected void onPreExecute() {
		if (progress != null) {
			progress.setVisibility(View.VISIBLE);
		}
	}

	@Override
	protected Bitmap doInBackground(Void... params) {
		Bitmap bitmap = ImageUtils.decodeScaleImage(localPath, maxW, maxH);
		// The bitmap is turned by the angle ImageUtil.readPictureDegree reads for this file.
		return ImageUtil.rotateBitmap(bitmap, ImageUtil.readPictureDegree(localPath));
	}

	@Override
	protected void onPostExecute(Bitmap bitmap) {
		if (progress != null) {
			progress.setVisibility(View.GONE);
		}
		// A null result shows the no_img placeholder and caches nothing.
		if (bitmap != null) {
			// The cache key is the local path, so a later lookup for the same file can find this
			// bitmap.
			ImageCache.putBitmap(localPath, bitmap);
			image.setImageBitmap(bitmap);
		} else {
			image.setImageResource(R.drawable.no_img);
		}
	}
}
