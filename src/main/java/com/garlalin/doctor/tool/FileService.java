package com.garlalin.doctor.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.StatFs;

import com.garlalin.doctor.bean.ImageInfo;
import com.garlalin.doctor.config.ConstFileProp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Files under the external storage's "garlalin" folder: the image disk cache
 * (garlalin/image/default/&lt;md5(url)&gt;.img, the same file as LoadOurImageTask.getLocalImageFullPath),
 * the temp folder, downloads, bounded image decoding and the split of recordings into pieces.
 */
public class FileService {
	/** Long side of a local image decoded by getImage(String). */
	private static final int LOCAL_IMAGE_MAX_SIDE = 1280;
	/** The image cache's folder; every image type the app sets (-1) is kept in it. */
	private static final String DEFAULT_IMAGE_FOLDER = "default";

	public interface FileCut {
		/**
		 * The piece file names (not paths) in order; each is "&lt;serial&gt;.&lt;source name&gt;".
		 */
		void success(List<String> pieceNames);

		void error();
	}

	private static File getImageRoot() {
		return new File(Environment.getExternalStorageDirectory(), ConstFileProp.rootFilePath
				+ ConstFileProp.IMAGE_CHILD_DIR);
	}

	/**
	 * The absolute garlalin/image/temp folder, without a trailing slash; created if missing.
	 */
	public static String getTempPath() {
		File dir = new File(getImageRoot(), "temp");
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir.getAbsolutePath();
	}

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * The folder of the image's disk-cache file, garlalin/image/default, created if missing.
	 */
	public static File getExternalImageDirectory(ImageInfo image) {
		File dir = new File(getImageRoot(), DEFAULT_IMAGE_FOLDER);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return dir;
	}

	/**
	 * Writes the bitmap as JPEG to path, creating its folders. Returns path, or null for a null
	 * bitmap or a failed write.
	 */
	public static String saveBitmap(Bitmap bitmap, String path) {
		if (bitmap == null || path == null) {
			return null;
		}
		File file = new File(path);
		File parent = file.getParentFile();
		if (parent != null && !parent.exists()) {
			parent.mkdirs();
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)) {
				return null;
			}
			out.flush();
			return path;
		} catch (IOException e) {
			return null;
		} finally {
			closeQuietly(out);
		}
	}

	/**
	 * Decodes a local file, sampled so its long side stays near 1280 px; null if missing or not
	 * an image.
	 */
	public static Bitmap getImage(String path) {
		if (path == null || !new File(path).isFile()) {
			return null;
		}
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, options);
		if (options.outWidth <= 0 || options.outHeight <= 0) {
			return null;
		}
		options.inSampleSize = sampleSize(options.outWidth, options.outHeight,
				LOCAL_IMAGE_MAX_SIDE, LOCAL_IMAGE_MAX_SIDE);
		options.inJustDecodeBounds = false;
		try {
			return BitmapFactory.decodeFile(path, options);
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * The disk-cached copy of image.getUrl(); null if there is none or no external storage.
	 */
	public static Bitmap getImage(ImageInfo image, Context context) {
		if (!externalMemoryAvailable()) {
			return null;
		}
		return getImage(new File(getExternalImageDirectory(image), image.getName()).getPath());
	}

	/**
	 * Writes the stream to the image's disk-cache file. The data goes to a temporary file first,
	 * so a broken download never stands in the cache.
	 */
	public static void saveImage(ImageInfo image, InputStream is, Context context)
			throws IOException {
		File file = new File(getExternalImageDirectory(image), image.getName());
		File tmp = new File(file.getPath() + ".tmp");
		FileOutputStream out = new FileOutputStream(tmp);
		try {
			copy(is, out);
		} finally {
			out.close();
		}
		if (file.exists()) {
			file.delete();
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new IOException("cannot rename " + tmp);
		}
	}

	/**
	 * Reads the single-pass stream into memory, then decodes it sampled to fit maxW x maxH. Null
	 * on failure or when memory runs out.
	 */
	public static Bitmap safeDecodeStream(InputStream is, int maxW, int maxH) {
		if (is == null) {
			return null;
		}
		try {
			ByteArrayOutputStream buffer = new ByteArrayOutputStream();
			copy(is, buffer);
			byte[] data = buffer.toByteArray();
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeByteArray(data, 0, data.length, options);
			if (options.outWidth <= 0 || options.outHeight <= 0) {
				return null;
			}
			options.inSampleSize = sampleSize(options.outWidth, options.outHeight, maxW, maxH);
			options.inJustDecodeBounds = false;
			return BitmapFactory.decodeByteArray(data, 0, data.length, options);
		} catch (IOException e) {
			return null;
		} catch (OutOfMemoryError e) {
			return null;
		}
	}

	/**
	 * The smallest power of two that brings width x height within maxW x maxH (either way round
	 * for the orientation).
	 */
	static int sampleSize(int width, int height, int maxW, int maxH) {
		int sample = 1;
		if (maxW <= 0 || maxH <= 0) {
			return sample;
		}
		int longMax = Math.max(maxW, maxH);
		int shortMax = Math.min(maxW, maxH);
		int longSide = Math.max(width, height);
		int shortSide = Math.min(width, height);
		while (longSide / sample > longMax || shortSide / sample > shortMax) {
			sample *= 2;
		}
		return sample;
	}

	/**
	 * Opens the file the guider describes. External files go to the storage root, where the
	 * callers look for the downloaded package. Null when the storage is missing or too small.
	 */
	public static FileOutputStream openFileOutput(FileGuider guider, Context context)
			throws FileNotFoundException {
		if (guider.getSpace() == FileGuider.StorageType.STORAGE_EXTERNAL) {
			if (!externalMemoryAvailable()) {
				return null;
			}
			File root = Environment.getExternalStorageDirectory();
			if (guider.getAvailableSize() > 0
					&& guider.getAvailableSize() > freeBytes(root)) {
				return null;
			}
			return new FileOutputStream(new File(root, guider.getFileName()));
		}
		if (guider.getAvailableSize() > 0
				&& guider.getAvailableSize() > freeBytes(context.getFilesDir())) {
			return null;
		}
		return context.openFileOutput(guider.getFileName(), guider.getMode());
	}

	private static long freeBytes(File dir) {
		try {
			StatFs stat = new StatFs(dir.getPath());
			return stat.getAvailableBytes();
		} catch (IllegalArgumentException e) {
			return 0;
		}
	}

	/**
	 * Deletes a file, or everything inside a folder while keeping the folder.
	 */
	public static void deleteSubFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			deleteContents(file);
		} else if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes a file, or a folder with everything in it. A missing path is left alone.
	 */
	public static void deleteFile(String path) {
		if (path == null) {
			return;
		}
		File file = new File(path);
		if (file.isDirectory()) {
			deleteContents(file);
		}
		if (file.exists()) {
			file.delete();
		}
	}

	/**
	 * Deletes everything inside dir; dir itself stays.
	 */
	static void deleteContents(File dir) {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File child : children) {
			if (child.isDirectory()) {
				deleteContents(child);
			}
			child.delete();
		}
	}

	/**
	 * Cuts the source file into pieces of at most chunkBytes in destDir, named "1.&lt;name&gt;",
	 * "2.&lt;name&gt;", ... The work runs off the UI thread; the callback comes on the UI thread.
	 */
	public static void splitBySize(final String srcPath, final int chunkBytes,
			final String destDir, final FileCut cb) {
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final List<String> names = new ArrayList<String>();
				boolean ok;
				try {
					split(srcPath, chunkBytes, destDir, names);
					ok = true;
				} catch (IOException e) {
					ok = false;
				}
				final boolean success = ok;
				handler.post(new Runnable() {
					@Override
					public void run() {
						if (success) {
							cb.success(names);
						} else {
							cb.error();
						}
					}
				});
			}
		}).start();
	}

	private static void split(String srcPath, int chunkBytes, String destDir, List<String> names)
			throws IOException {
		File src = new File(srcPath);
		File dir = new File(destDir);
		if (!dir.exists() && !dir.mkdirs()) {
			throw new IOException("cannot create " + dir);
		}
		FileInputStream in = new FileInputStream(src);
		try {
			byte[] buffer = new byte[8192];
			int serial = 1;
			int first;
			while ((first = in.read()) >= 0) {
				String name = serial + "." + src.getName();
				FileOutputStream out = new FileOutputStream(new File(dir, name));
				try {
					out.write(first);
					int written = 1;
					while (written < chunkBytes) {
						int n = in.read(buffer, 0, Math.min(buffer.length, chunkBytes - written));
						if (n < 0) {
							break;
						}
						out.write(buffer, 0, n);
						written += n;
					}
				} finally {
					out.close();
				}
				names.add(name);
				serial++;
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, java.io.OutputStream out) throws IOException {
		byte[] buffer = new byte[16 * 1024];
		int n;
		while ((n = in.read(buffer)) != -1) {
			out.write(buffer, 0, n);
		}
	}

	private static void closeQuietly(java.io.Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException e) {
			}
		}
	}
}
