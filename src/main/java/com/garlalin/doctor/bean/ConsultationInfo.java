/*
 * One consultation opinion with its id, text, an ExpertInfo doctor and a list of image links.
 * timestamp is a boxed Long, so it can be null, and any unboxing needs a null check first.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class ConsultationInfo {

	private int id;
	private String opinion;
	private Long timestamp;
	private ExpertInfo doctor;
	private List<ConsultationUrlInfo> illness_discourse_opinion_images;

	public int getId() {
		return id;
	}

	public String getOpinion() {
		return opinion;
	}

	public Long getTimestamp() {
		return timestamp;
	}

	public ExpertInfo getDoctor() {
		return doctor;
	}

	public List<ConsultationUrlInfo> getIllness_discourse_opinion_images() {
		return illness_discourse_opinion_images;
	}
}
