package com.garlalin.doctor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.ThumbnailUtils;
import android.widget.ImageView;

import com.garlalin.doctor.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Decoding, rotating and compressing pictures.
 */
public class ImageUtil {
	/** Long side of a compressed picture. */
	private static final int COMPRESS_MAX_SIDE = 1280;

	/**
	 * A small preview of the picture at path (or of data when path is null), turned upright by
	 * its EXIF orientation. The sampled side stays at least targetSize px: the width when byWidth
	 * is true, else the height. The last argument is accepted for the callers and not needed to
	 * decode a preview.
	 */
	public static Bitmap getResizedImage(String path, byte[] data, int targetSize, boolean byWidth,
			int unused) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		decode(path, data, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int side = byWidth ? options.outWidth : options.outHeight;
		int sample = 1;
		while (targetSize > 0 && side / (sample * 2) >= targetSize) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		try {
			Bitmap bitmap = decode(path, data, options);
			return path == null ? bitmap : rotateBitmap(bitmap, readPictureDegree(path));
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	private static Bitmap decode(String path, byte[] data, BitmapFactory.Options options) {
		if (path != null) {
			return BitmapFactory.decodeFile(path, options);
		}
		if (data != null) {
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		}
		return null;
	}

	public static Bitmap getPicFromBytes(byte[] bytes) {
		if (bytes == null || bytes.length == 0) {
			return null;
		}
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
	}

	/**
	 * Writes src, upright and with its long side at most 1280 px, as a JPEG of the given quality
	 * to dest (its folder is created) and returns dest. Throws when src is missing or not a
	 * picture.
	 */
	public static String compressImage(String src, String dest, int quality)
			throws FileNotFoundException {
		if (src == null || !new File(src).isFile()) {
			throw new FileNotFoundException(src);
		}
		Bitmap bitmap = decodeUpright(src, COMPRESS_MAX_SIDE);
		if (bitmap == null) {
			throw new FileNotFoundException(src + " is not a picture");
		}
		File out = new File(dest);
		File parent = out.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream fos = new FileOutputStream(out);
		try {
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, fos);
		} finally {
			try {
				fos.close();
			} catch (IOException e) {
			}
		}
		return dest;
	}

	/**
	 * A compressed copy of the picture in the temp folder; null on failure.
	 */
	public static String compressBitmap(String path) {
		if (path == null) {
			return null;
		}
		String name = new File(path).getName();
		int dot = name.lastIndexOf('.');
		String dest = FileService.getTempPath() + "/"
				+ (dot > 0 ? name.substring(0, dot) : name) + ".jpg";
		try {
			return compressImage(path, dest, 80);
		} catch (FileNotFoundException e) {
			return null;
		}
	}

	private static Bitmap decodeUpright(String path, int maxSide) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = FileService.sampleSize(options.outWidth, options.outHeight, maxSide, maxSide);
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(path, options);
			if (bitmap == null) {
				return null;
			}
			return rotateBitmap(bitmap, readPictureDegree(path));
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * A thumbnail of exactly width x height (centre-cropped); null if the file is unreadable.
	 */
	public static Bitmap getImageThumbnail(String path, int width, int height) {
		if (path == null || width <= 0 || height <= 0) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		int sample = 1;
		while (options.outWidth / (sample * 2) >= width && options.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		options.inSampleSize = sample;
		options.inJustDecodeBounds = false;
		Bitmap bitmap = BitmapFactory.decodeFile(path, options);
		if (bitmap == null) {
			return null;
		}
		return ThumbnailUtils.extractThumbnail(bitmap, width, height,
				ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
	}

	public static byte[] bitmap2Bytes(Bitmap bitmap) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		return out.toByteArray();
	}

	/**
	 * The EXIF orientation of the picture as 0, 90, 180 or 270; 0 when unknown.
	 */
	public static int readPictureDegree(String path) {
		try {
			ExifInterface exif = new ExifInterface(path);
			int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
					ExifInterface.ORIENTATION_NORMAL);
			switch (orientation) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					return 90;
				case ExifInterface.ORIENTATION_ROTATE_180:
					return 180;
				case ExifInterface.ORIENTATION_ROTATE_270:
					return 270;
				default:
					return 0;
			}
		} catch (IOException e) {
			return 0;
		} catch (RuntimeException e) {
			return 0;
		}
	}

	public static Bitmap rotateBitmap(Bitmap bitmap, int degrees) {
		if (bitmap == null || degrees % 360 == 0) {
			return bitmap;
		}
		Matrix matrix = new Matrix();
		matrix.postRotate(degrees);
		try {
			return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix,
					true);
		} catch (OutOfMemoryError e) {
			return bitmap;
		}
	}

	/**
	 * Shows a doctor's avatar, as every avatar list does.
	 */
	public static void setDoctorAvatar(Context context, String url, ImageView view) {
		new ImageLoader(context).displayImage(view, url, null, R.drawable.default_user_photo);
	}
}
