// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.util;

import java.io.File;

/**
 * Where the IM client keeps files: an image and a file directory under the folder set by
 * EMClient.init (the app's files dir), or under java.io.tmpdir before that.
 */
public class PathUtil {

	private static final PathUtil instance = new PathUtil();

	private File base = new File(System.getProperty("java.io.tmpdir"), "hyphenate");

	private PathUtil() {
	}

	public static PathUtil getInstance() {
		return instance;
	}

	public synchronized void initDirs(File baseDir) {
		base = baseDir;
	}

	/** The image directory, made if missing. */
	public synchronized File getImagePath() {
		return dir("image");
	}

	/** The directory of other files (voice), made if missing. */
	public synchronized File getFilePath() {
		return dir("file");
	}

	private File dir(String name) {
		File dir = new File(base, name);
		dir.mkdirs();
		return dir;
	}
}
