/*
 * Tracks one image upload item: its local file_path, an indentifier string, an int type, an
 * is_finish flag and a Drawable. Every field can be changed through setters. The Drawable is held
 * directly, so it stays in memory for as long as this instance does.
 */
package com.garlalin.doctor.bean;

import android.graphics.drawable.Drawable;

public class ImageUploadInfo {

	private String file_path;
	private String indentifier;
	private int type;
	private boolean is_finish;
	private Drawable drawable;

	public String getFile_path() {
		return file_path;
	}

	public void setFile_path(String file_path) {
		this.file_path = file_path;
	}

	public String getIndentifier() {
		return indentifier;
	}

	public void setIndentifier(String indentifier) {
		this.indentifier = indentifier;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isIs_finish() {
		return is_finish;
	}

	public void setIs_finish(boolean is_finish) {
		this.is_finish = is_finish;
	}

	public Drawable getDrawable() {
		return drawable;
	}

	public void setDrawable(Drawable drawable) {
		this.drawable = drawable;
	}
}
