// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.util;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File copies that stand in for transfers, shared by EMChatManager and HttpFileManager.
 */
public class FileUtils {

	/**
	 * Copies a local file, named by a path or a file: URI, to a path; false when the source is
	 * not a readable file or the copy fails.
	 */
	public static boolean copy(String source, String target) {
		if (isEmpty(source) || isEmpty(target)) {
			return false;
		}
		File from = new File(source.startsWith("file://") ? source.substring(7)
				: source.startsWith("file:") ? source.substring(5) : source);
		File to = new File(target);
		if (!from.isFile()) {
			return false;
		}
		if (from.getAbsoluteFile().equals(to.getAbsoluteFile())) {
			return true;
		}
		if (to.getParentFile() != null) {
			to.getParentFile().mkdirs();
		}
		InputStream in = null;
		OutputStream out = null;
		try {
			in = new FileInputStream(from);
			out = new FileOutputStream(to);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0) {
				out.write(buffer, 0, n);
			}
			return true;
		} catch (IOException e) {
			to.delete();
			return false;
		} finally {
			closeQuietly(in);
			closeQuietly(out);
		}
	}

	private static void closeQuietly(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch (IOException ignored) {
			}
		}
	}

	private static boolean isEmpty(String s) {
		return s == null || s.length() == 0;
	}
}
