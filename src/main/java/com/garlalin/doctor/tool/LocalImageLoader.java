package com.garlalin.doctor.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.widget.ImageView;

import com.garlalin.doctor.cache.ImageCache;

import java.util.concurrent.LinkedBlockingDeque;

/**
 * Decodes local pictures into views on a few worker threads, sized to the view (or to the screen
 * before the view is laid out). With LIFO the newest request is taken first. Decoded pictures go
 * to the shared memory cache keyed by their path.
 */
public class LocalImageLoader {

	public enum Type {
		FIFO, LIFO
	}

	private static LocalImageLoader instance;

	private final Type type;
	private final LinkedBlockingDeque<Runnable> tasks = new LinkedBlockingDeque<Runnable>();
	private final Handler handler = new Handler(Looper.getMainLooper());

	/**
	 * The one loader; the arguments of the first call decide its threads and order.
	 */
	public static synchronized LocalImageLoader getInstance(int threadCount, Type type) {
		if (instance == null) {
			instance = new LocalImageLoader(threadCount, type);
		}
		return instance;
	}

	private LocalImageLoader(int threadCount, Type type) {
		this.type = type;
		for (int i = 0; i < Math.max(1, threadCount); i++) {
			Thread worker = new Thread(new Runnable() {
				@Override
				public void run() {
					while (true) {
						try {
							tasks.takeFirst().run();
						} catch (InterruptedException e) {
							return;
						}
					}
				}
			}, "LocalImageLoader-" + i);
			worker.setDaemon(true);
			worker.start();
		}
	}

	public void loadImage(final String path, final ImageView view) {
		view.setTag(path);
		Bitmap cached = ImageCache.getBitmap(path);
		if (cached != null) {
			view.setImageBitmap(cached);
			return;
		}
		Runnable task = new Runnable() {
			@Override
			public void run() {
				// The view was given another picture meanwhile.
				if (!path.equals(view.getTag())) {
					return;
				}
				final Bitmap bitmap = decode(path, view);
				if (bitmap == null) {
					return;
				}
				ImageCache.putBitmap(path, bitmap);
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (path.equals(view.getTag())) {
							view.setImageBitmap(bitmap);
						}
					}
				});
			}
		};
		if (type == Type.LIFO) {
			tasks.addFirst(task);
		} else {
			tasks.addLast(task);
		}
	}

	private static Bitmap decode(String path, ImageView view) {
		int width = view.getWidth() > 0 ? view.getWidth() : DPIUtils.getWidth();
		int height = view.getHeight() > 0 ? view.getHeight() : DPIUtils.getHeight();
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = FileService.sampleSize(options.outWidth, options.outHeight, width,
				height);
		options.inJustDecodeBounds = false;
		try {
			return ImageUtil.rotateBitmap(BitmapFactory.decodeFile(path, options),
					ImageUtil.readPictureDegree(path));
		} catch (OutOfMemoryError e) {
			return null;
		}
	}
}
