package com.garlalin.doctor.tool;

import java.io.File;

/**
 * The folder that holds a cache file.
 */
public class Directory {
	private File dir;

	public Directory(File dir) {
		this.dir = dir;
	}

	public File getDir() {
		return dir;
	}
}
