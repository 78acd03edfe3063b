package com.garlalin.doctor.tool;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.garlalin.doctor.bean.ImageBucket;
import com.garlalin.doctor.bean.ImageItem;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The album state shared between screens: the current selection (at most ConstSysConfig.maxPictures
 * pictures) and the buckets AlbumHelper found.
 */
public class Bimp {
	private static final int MAX_SIDE = 1000;

	public static ArrayList<ImageItem> tempSelectBitmap = new ArrayList<ImageItem>();
	public static List<ImageBucket> contentList;
	public static ImageBucket allImageBucket;

	/**
	 * Decodes the picture with a power-of-two sample so its long side is at most 1000 px.
	 */
	public static Bitmap revitionImageSize(String path) throws IOException {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		FileInputStream in = new FileInputStream(path);
		try {
			BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
		options.inSampleSize = FileService.sampleSize(options.outWidth, options.outHeight,
				MAX_SIDE, MAX_SIDE);
		options.inJustDecodeBounds = false;
		in = new FileInputStream(path);
		try {
			return BitmapFactory.decodeStream(in, null, options);
		} finally {
			in.close();
		}
	}
}
