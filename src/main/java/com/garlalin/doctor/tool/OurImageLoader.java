package com.garlalin.doctor.tool;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.widget.ImageView;

import com.garlalin.doctor.BaseActivity;
import com.garlalin.doctor.cache.ImageCache;
import com.garlalin.doctor.task.LoadOurImageTask;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Shows one full-size image, from memory or through LoadOurImageTask (local file, else download
 * to garlalin/image/default). A key already being downloaded is not started twice.
 */
public class OurImageLoader {

	private static ConcurrentHashMap<String, String> sDownloadingSet = new ConcurrentHashMap<String, String>();
	private LoadOurImageTask task;
	private ImageView image;
	private String path;
	private String url;
	private ProgressDialog pd;
	private boolean started;

	public OurImageLoader(BaseActivity context, ImageView image, String path, String url,
			ProgressDialog pd) {
		this.image = image;
		this.path = path;
		this.url = url;
		this.pd = pd;
		final String key = getKey();
		task = new LoadOurImageTask(context, image, path, pd) {
			@Override
			public void onEnd(String local_url) {
				if (key != null) {
					sDownloadingSet.remove(key);
				}
			}
		};
	}

	/**
	 * The local path, or for a null path the disk-cache path of the url.
	 */
	private String getKey() {
		if (path != null) {
			return path;
		}
		return url == null ? null : LoadOurImageTask.getLocalImageFullPath(url);
	}

	public void showImage() {
		String key = getKey();
		if (key != null) {
			Bitmap bitmap = ImageCache.getBitmap(key);
			if (bitmap != null) {
				image.setImageBitmap(bitmap);
				return;
			}
			if (sDownloadingSet.putIfAbsent(key, key) != null) {
				return;
			}
		}
		started = true;
		task.executes(url);
	}

	public void stop() {
		if (task != null && task.getStatus() != AsyncTask.Status.FINISHED) {
			task.cancel(true);
			// A cancelled task never reaches onEnd, so its key is released here.
			String key = getKey();
			if (started && key != null) {
				sDownloadingSet.remove(key);
			}
		}
		if (pd != null && pd.isShowing()) {
			pd.dismiss();
		}
	}
}
