/*
 * Describes one case entry: id, type, content, author, timestamp, attached images and a can_delete
 * flag. generatePath passes the patient id to each attached CaseImgInfo, and each image then works
 * out its own local path.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class CaseInfo {

	private int id;
	private String type;
	private String content;
	private String author;
	private long timestamp;
	private List<CaseImgInfo> anamnesis_images;
	private boolean can_delete;

	public int getId() {
		return id;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getAuthor() {
		return author;
	}

	public long getTimestamp() {
		return timestamp;
	}

	public void setTimestamp(long timestamp) {
		this.timestamp = timestamp;
	}

	public List<CaseImgInfo> getAnamnesis_images() {
		return anamnesis_images;
	}

	public void setAnamnesis_images(List<CaseImgInfo> anamnesis_images) {
		this.anamnesis_images = anamnesis_images;
	}

	public boolean isCan_delete() {
		return can_delete;
	}

	/**
	 * Builds the local file paths of every image of this case.
	 */
	public void generatePath(int patient_id) {
		// When there are no images, anamnesis_images can be null, so this check skips the loop
		// instead of throwing; an empty list also does nothing.
		if (anamnesis_images != null) {
			for (CaseImgInfo img : anamnesis_images) {
				img.generatePath(patient_id);
			}
		}
	}
}
