/*
 * Write-only feedback payload: content, email and mobile_num are set through setters, and no
 * getter here reads them back.
 */
package com.garlalin.doctor.bean;

public class FeedBackSummaryInfo {

	private String content;
	private String email;
	private String mobile_num;

	public void setContent(String content) {
		this.content = content;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public void setMobile_num(String mobile_num) {
		this.mobile_num = mobile_num;
	}
}
