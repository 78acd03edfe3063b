/*
 * Write-only payload pairing one text message with the list of ids it goes to.
 */
package com.garlalin.doctor.bean;

import java.util.List;

public class MassTextMessageInfo {

	private String message;
	private List<Integer> ids;

	public void setMessage(String message) {
		this.message = message;
	}

	public void setIds(List<Integer> ids) {
		this.ids = ids;
	}
}
