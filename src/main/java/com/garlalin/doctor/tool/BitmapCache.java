package com.garlalin.doctor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;
import android.widget.ImageView;

import java.io.File;

/**
 * Album-style thumbnails: the stored thumbnail when there is one, else the picture sampled to
 * about 256 px, turned by its orientation. Kept apart from the full-size cache, in memory.
 */
public class BitmapCache {
	private static final int THUMB_SIZE = 256;
	private static final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>(
			(int) Math.min(Runtime.getRuntime().maxMemory() / 16, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};
	private final Handler handler = new Handler(Looper.getMainLooper());

	public BitmapCache(Context context) {
	}

	/**
	 * The caller sets the view's tag to the thumbnail path (else the source path) first; the
	 * picture is set only while the tag still matches.
	 */
	public void displayBmp(final ImageView view, final String thumbnailPath,
			final String sourcePath, final int orientation) {
		final String key = thumbnailPath != null ? thumbnailPath : sourcePath;
		if (key == null) {
			return;
		}
		Bitmap cached = cache.get(key);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
			@Override
			public void run() {
				Bitmap bitmap = null;
				if (thumbnailPath != null && new File(thumbnailPath).isFile()) {
					bitmap = BitmapFactory.decodeFile(thumbnailPath);
				}
				if (bitmap == null && sourcePath != null) {
					bitmap = decodeSampled(sourcePath);
				}
				if (bitmap == null) {
					return;
				}
				final Bitmap result = ImageUtil.rotateBitmap(bitmap, orientation);
				cache.put(key, result);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (key.equals(view.getTag())) {
							view.setImageBitmap(result);
						}
					}
				});
			}
		});
	}

	private static Bitmap decodeSampled(String path) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = FileService.sampleSize(options.outWidth, options.outHeight,
				THUMB_SIZE, THUMB_SIZE);
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
