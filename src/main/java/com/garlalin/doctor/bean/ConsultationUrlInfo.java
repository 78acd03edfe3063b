/*
 * Pairs the thumbnail url of one picture with its full image url.
 */
package com.garlalin.doctor.bean;

public class ConsultationUrlInfo {

	private String thumb_url;
	private String image_url;

	public String getThumb_url() {
		return thumb_url;
	}

	public String getImage_url() {
		return image_url;
	}
}
