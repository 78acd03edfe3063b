package com.garlalin.doctor.tool;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileUtils {

	private static File resolve(String path) {
		String root = Environment.getExternalStorageDirectory().getAbsolutePath();
		if (path.startsWith(root)) {
			return new File(path);
		}
		return new File(root, path);
	}

	/**
	 * Deletes everything inside the folder. A path outside the external storage is taken as
	 * relative to it ("/garlalin/image/temp/"). A missing folder is left alone.
	 */
	public static void deleteDir(String path) {
		if (path == null) {
			return;
		}
		File dir = resolve(path);
		if (dir.isDirectory()) {
			FileService.deleteContents(dir);
		}
	}

	/**
	 * The absolute path of a new, unique .jpg file in the folder (relative to the external
	 * storage), which is created; the file itself is not.
	 */
	public static String getFileName(String relativeDir) {
		File dir = resolve(relativeDir);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		long time = System.currentTimeMillis();
		File file = new File(dir, time + ".jpg");
		while (file.exists()) {
			time++;
			file = new File(dir, time + ".jpg");
		}
		return file.getAbsolutePath();
	}

	/**
	 * Saves the bitmap as JPEG in the public pictures folder and makes it visible in the gallery (media scan).
	 */
	public static void saveImageToGallery(Context context, Bitmap bitmap) {
		if (bitmap == null) {
			return;
		}
		File dir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "garlalin");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = new File(dir, System.currentTimeMillis() + ".jpg");
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
			out.flush();
		} catch (IOException e) {
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
	}
}
