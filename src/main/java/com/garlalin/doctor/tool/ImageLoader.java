package com.garlalin.doctor.tool;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import com.garlalin.doctor.cache.ImageCache;

/**
 * The loader the screens and lists use. Remote images go through ImageControlHelp: the memory
 * cache keyed by the url, then the disk copy garlalin/image/default/&lt;md5(url)&gt;.img, then the
 * network. Cheap to create; the caches are shared.
 */
public class ImageLoader {
	private ImageControlHelp helper;

	public ImageLoader(Context context) {
		helper = new ImageControlHelp(context);
	}

	/**
	 * Shows the image at url. A null or blank url, or a failed load, shows defaultResId when it
	 * is above 0. The progress dialog is not used.
	 */
	public void displayImage(ImageView view, String url, ProgressDialog pd, int defaultResId) {
		if (url == null || url.trim().equals("")) {
			if (defaultResId > 0) {
				view.setImageResource(defaultResId);
			}
			return;
		}
		// The tag is set before a memory hit too, so a load still running for an older url on a
		// reused row no longer matches this view.
		view.setTag(url);
		if (defaultResId > 0 && ImageCache.getBitmap(url) == null) {
			view.setImageResource(defaultResId);
		}
		helper.showImageOrDefault(view, url, defaultResId);
	}

	/**
	 * Shows a local file, decoded afresh on each call because the same name can hold a newer
	 * picture; the memory cache entry for the path is refreshed.
	 */
	public void displayLocalImage(ImageView view, String path, int defaultResId) {
		Bitmap bitmap = FileService.getImage(path);
		if (bitmap != null) {
			ImageCache.putBitmap(path, bitmap);
		}
		show(view, bitmap, defaultResId);
	}

	/**
	 * Shows the authentication picture, a fixed file overwritten in place, so it is always read
	 * from disk and never cached.
	 */
	public void displayAuthLocalImage(ImageView view, String path, int defaultResId) {
		show(view, FileService.getImage(path), defaultResId);
	}

	private static void show(ImageView view, Bitmap bitmap, int defaultResId) {
		if (bitmap != null) {
			view.setImageBitmap(bitmap);
		} else if (defaultResId > 0) {
			view.setImageResource(defaultResId);
		}
	}
}
