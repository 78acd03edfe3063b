/*
 * Holds one advert's image, link, timing, order and owner values; equality and hashing depend only
 * on the image URL field.
 */
package com.garlalin.doctor.bean;

public class AdvertInfo {

	private int id;
	private String image_url;
	private int duration;
	private int order;
	private String detail_url;
	private int cycle;
	private String type;
	private int user_id;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getImage_url() {
		return image_url;
	}

	public void setImage_url(String image_url) {
		this.image_url = image_url;
	}

	public int getDuration() {
		return duration;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	public int getOrder() {
		return order;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public String getDetail_url() {
		return detail_url;
	}

	public void setDetail_url(String detail_url) {
		this.detail_url = detail_url;
	}

	public int getCycle() {
		return cycle;
	}

	public void setCycle(int cycle) {
		this.cycle = cycle;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public int getUser_id() {
		return user_id;
	}

	public void setUser_id(int user_id) {
		this.user_id = user_id;
	}

	/**
	 * Two AdvertInfo are equal when their image_url is; lists find and remove entries by it.
	 */
	@Override
	public boolean equals(Object o) {
		// Equality ignores every field except image_url. Two entries with different ids but the
		// same image_url are equal, and a null image_url matches only another null.
		if (this == o) {
			return true;
		}
		// getClass is used rather than instanceof, so a subclass instance never equals an
		// AdvertInfo.
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		String other = ((AdvertInfo) o).image_url;
		return image_url == null ? other == null : image_url.equals(other);
	}

	@Override
	public int hashCode() {
		// Kept in step with equals, so hash-based sets and maps treat adverts with the same
		// image_url as one key; null hashes to 0.
		return image_url == null ? 0 : image_url.hashCode();
	}
}
