/*
 * Write-only holder for one code string, set through setCode.
 */
package com.garlalin.doctor.bean;

public class InvitationCode {

	private String code;

	public void setCode(String code) {
		this.code = code;
	}
}
