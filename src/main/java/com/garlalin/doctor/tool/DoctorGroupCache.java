package com.garlalin.doctor.tool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;

/**
 * A string cache on disk: one file per key in the folder. After a put, the oldest files go while
 * there are more than maxCount of them or they take more than maxBytes.
 */
public class DoctorGroupCache {
	private final File dir;
	private final long maxBytes;
	private final int maxCount;

	public DoctorGroupCache(File dir, long maxBytes, int maxCount) {
		this.dir = dir;
		this.maxBytes = maxBytes;
		this.maxCount = maxCount;
		if (!dir.exists()) {
			dir.mkdirs();
		}
	}

	private File fileFor(String key) {
		return new File(dir, String.valueOf(key.hashCode()));
	}

	/**
	 * The stored text, or null when there is none.
	 */
	public String getAsString(String key) {
		File file = fileFor(key);
		if (!file.isFile()) {
			return null;
		}
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			return out.toString("UTF-8");
		} catch (IOException e) {
			return null;
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	public void put(String key, String value) {
		if (!dir.exists()) {
			dir.mkdirs();
		}
		File file = fileFor(key);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file);
			out.write(value.getBytes("UTF-8"));
		} catch (IOException e) {
			file.delete();
			return;
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		file.setLastModified(System.currentTimeMillis());
		trim();
	}

	private void trim() {
		File[] files = dir.listFiles();
		if (files == null) {
			return;
		}
		Arrays.sort(files, new Comparator<File>() {
			@Override
			public int compare(File a, File b) {
				return Long.compare(a.lastModified(), b.lastModified());
			}
		});
		long total = 0;
		for (File f : files) {
			total += f.length();
		}
		int count = files.length;
		for (int i = 0; i < files.length - 1 && (count > maxCount || total > maxBytes); i++) {
			total -= files[i].length();
			files[i].delete();
			count--;
		}
	}

	/**
	 * The bytes of every file under the folder.
	 */
	public static long getFolderSize(File file) {
		if (file == null || !file.exists()) {
			return 0;
		}
		if (file.isFile()) {
			return file.length();
		}
		long size = 0;
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				size += getFolderSize(child);
			}
		}
		return size;
	}

	/**
	 * Deletes what the folder holds, and the folder too when deleteThisPath is true.
	 */
	public void deleteFolderFile(String path, boolean deleteThisPath) {
		File file = new File(path);
		if (file.isDirectory()) {
			FileService.deleteContents(file);
		}
		if (deleteThisPath && file.exists()) {
			file.delete();
		}
	}
}
