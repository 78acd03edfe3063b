/*
 * Lazily created singleton; init(context) must run before a scan, otherwise both results come back
 * empty, not null. scan runs two MediaStore queries. The thumbnail table comes first, then the
 * pictures sorted by date added, newest first. It builds one bucket per album plus a bucket
 * holding every picture. Both are kept in fields and returned as the same objects until the next
 * scan.
 */
package com.garlalin.doctor.tool;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.garlalin.doctor.bean.ImageBucket;
import com.garlalin.doctor.bean.ImageItem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads the device's pictures from MediaStore, grouped by album (bucket), newest first.
 */
public class AlbumHelper {
	/**
	 * getHelper is synchronized, but init and the scans are not.
	 */
	private static AlbumHelper instance;

	private ContentResolver resolver;
	private List<ImageBucket> buckets;
	private ImageBucket allBucket;

	public static synchronized AlbumHelper getHelper() {
		if (instance == null) {
			instance = new AlbumHelper();
		}
		return instance;
	}

	private AlbumHelper() {
	}

	public void init(Context context) {
		// The application context's resolver is kept, so no activity is held.
		resolver = context.getApplicationContext().getContentResolver();
	}

	/**
	 * The albums; scanned afresh when refresh is true or on the first call.
	 */
	public List<ImageBucket> getImagesBucketList(boolean refresh) {
		if (refresh || buckets == null) {
			scan();
		}
		return buckets;
	}

	/**
	 * One bucket with every picture, filled by getImagesBucketList.
	 */
	public ImageBucket getAllImageBucket() {
		// A scan here also replaces the album list.
		if (allBucket == null) {
			scan();
		}
		return allBucket;
	}

	private Map<String, String> readThumbnails() {
		Map<String, String> thumbs = new HashMap<String, String>();
		Cursor cursor = null;
		try {
			cursor = resolver.query(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
					new String[] {MediaStore.Images.Thumbnails.IMAGE_ID,
							MediaStore.Images.Thumbnails.DATA}, null, null, null);
			// Maps image id to thumbnail path; when an image has several thumbnail rows, the last
			// one read wins.
			while (cursor != null && cursor.moveToNext()) {
				thumbs.put(cursor.getString(0), cursor.getString(1));
			}
		} catch (RuntimeException e) {
			// Without thumbnails the pictures themselves are sampled.
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return thumbs;
	}

	private void scan() {
		// Insertion order keeps albums ordered by their newest picture, because rows arrive newest
		// first.
		Map<String, ImageBucket> byId = new LinkedHashMap<String, ImageBucket>();
		allBucket = new ImageBucket();
		allBucket.imageList = new ArrayList<ImageItem>();
		if (resolver != null) {
			Map<String, String> thumbs = readThumbnails();
			Cursor cursor = null;
			try {
				// Unlike readThumbnails, errors here are not caught; the cursor is still closed,
				// allBucket stays new and empty, and buckets keeps its old value.
				cursor = resolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
						new String[] {MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
								MediaStore.Images.Media.BUCKET_ID,
								MediaStore.Images.Media.BUCKET_DISPLAY_NAME,
								MediaStore.Images.Media.ORIENTATION}, null, null,
						MediaStore.Images.Media.DATE_ADDED + " DESC");
				while (cursor != null && cursor.moveToNext()) {
					ImageItem item = new ImageItem();
					item.imageId = cursor.getString(0);
					item.imagePath = cursor.getString(1);
					// Null when the image has no thumbnail row.
					item.thumbnailPath = thumbs.get(item.imageId);
					item.orientation = cursor.getInt(4);
					String bucketId = cursor.getString(2);
					ImageBucket bucket = byId.get(bucketId);
					if (bucket == null) {
						bucket = new ImageBucket();
						bucket.bucketName = cursor.getString(3);
						bucket.imageList = new ArrayList<ImageItem>();
						byId.put(bucketId, bucket);
					}
					bucket.imageList.add(item);
					// Updated after each add, so count always equals the list size.
					bucket.count = bucket.imageList.size();
					// The same ImageItem object sits in both its album bucket and allBucket.
					allBucket.imageList.add(item);
				}
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		// Also runs when resolver is null, giving a count of 0.
		allBucket.count = allBucket.imageList.size();
		buckets = new ArrayList<ImageBucket>(byId.values());
	}
}
