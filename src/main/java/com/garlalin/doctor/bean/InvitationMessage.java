/*
 * Read-only record of one invitation: its type and status, the names on both sides and the
 * invitee's mobile number. Nothing here assigns the fields, so they stay 0 or null until filled
 * from outside.
 */
package com.garlalin.doctor.bean;

public class InvitationMessage {

	private int id;
	private String invitation_type;
	private String status;
	private String inviter_name;
	private String invitee_name;
	private String invitee_mobile_num;

	public int getId() {
		return id;
	}

	public String getInvitation_type() {
		return invitation_type;
	}

	public String getStatus() {
		return status;
	}

	public String getInviter_name() {
		return inviter_name;
	}

	public String getInvitee_name() {
		return invitee_name;
	}

	public String getInvitee_mobile_num() {
		return invitee_mobile_num;
	}
}
