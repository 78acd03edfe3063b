package com.garlalin.doctor.database;

/**
 * The contact list's handle on friend invitations. They are stored by UserDao in its "newusers"
 * table (invited_time, isFriend), so this keeps no table of its own.
 */
public class InviteMessgeDao {

	public InviteMessgeDao() {
	}
}
