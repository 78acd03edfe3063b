package com.garlalin.doctor.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Memory cache of decoded images, keyed by URL or local file path. Values are held through soft
 * references, so the GC may reclaim them under memory pressure.
 */
public class ImageCache {

	private static final ConcurrentHashMap<String, SoftReference<Bitmap>> imageCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>();

	/**
	 * Null when the key is absent or its bitmap was reclaimed; callers then decode it again.
	 */
	public static Bitmap getBitmap(String key) {
		if (key == null) {
			return null;
		}
		SoftReference<Bitmap> ref = imageCache.get(key);
		if (ref == null) {
			return null;
		}
		Bitmap bitmap = ref.get();
		if (bitmap == null || bitmap.isRecycled()) {
			imageCache.remove(key);
			return null;
		}
		return bitmap;
	}

	public static void putBitmap(String key, Bitmap bitmap) {
		if (key != null && bitmap != null) {
			imageCache.put(key, new SoftReference<Bitmap>(bitmap));
		}
	}
}
