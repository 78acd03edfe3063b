package com.garlalin.doctor.tool;

/**
 * Describes a file to be written by FileService.openFileOutput: where it goes, its name, the mode
 * for internal storage and the space it needs.
 */
public class FileGuider {

	public enum StorageType {
		STORAGE_EXTERNAL, STORAGE_INTERNAL
	}

	private StorageType space = StorageType.STORAGE_EXTERNAL;
	private boolean immutable;
	private String fileName;
	private int mode;
	private long availableSize;

	public StorageType getSpace() {
		return space;
	}

	public void setSpace(StorageType space) {
		this.space = space;
	}

	public boolean isImmutable() {
		return immutable;
	}

	public void setImmutable(boolean immutable) {
		this.immutable = immutable;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public int getMode() {
		return mode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	/**
	 * The size the file needs, in bytes; 0 or less when unknown.
	 */
	public long getAvailableSize() {
		return availableSize;
	}

	public void setAvailableSize(long availableSize) {
		this.availableSize = availableSize;
	}
}
