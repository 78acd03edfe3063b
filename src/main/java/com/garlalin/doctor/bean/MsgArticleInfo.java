/*
 * Read-only article card with a title, a subtitle, an image address, a link and a need_verify flag
 * that is false when unset.
 */
package com.garlalin.doctor.bean;

public class MsgArticleInfo {

	private String title;
	private String subtitle;
	private String img_url;
	private String url;
	private boolean need_verify;

	public String getTitle() {
		return title;
	}

	public String getSubtitle() {
		return subtitle;
	}

	public String getImg_url() {
		return img_url;
	}

	public String getUrl() {
		return url;
	}

	public boolean isNeed_verify() {
		return need_verify;
	}
}
