/*
 * Pairs a list of image strings with an opinion text, both plain fields with getters and setters.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class MedicalRecordInfo {

	private List<String> discourse_images;
	private String opinion;

	public List<String> getDiscourse_images() {
		return discourse_images;
	}

	public void setDiscourse_images(List<String> discourse_images) {
		this.discourse_images = discourse_images;
	}

	public String getOpinion() {
		return opinion;
	}

	public void setOpinion(String opinion) {
		this.opinion = opinion;
	}

}
