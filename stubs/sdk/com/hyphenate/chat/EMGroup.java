// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import java.util.ArrayList;
import java.util.List;

/**
 * A group: its id, name, description, owner and the other members.
 */
public class EMGroup {

	private final String groupId;
	private final String groupName;
	private final String description;
	private final String owner;
	private final List<String> members = new ArrayList<String>();
	private final int maxUsers;
	private final EMGroupManager.EMGroupStyle style;

	EMGroup(String groupId, String groupName, String description, String owner, int maxUsers,
			EMGroupManager.EMGroupStyle style) {
		this.groupId = groupId;
		this.groupName = groupName == null ? "" : groupName;
		this.description = description == null ? "" : description;
		this.owner = owner == null ? "" : owner;
		this.maxUsers = maxUsers;
		this.style = style;
	}

	public String getGroupId() {
		return groupId;
	}

	public String getGroupName() {
		return groupName;
	}

	/** The owner's user name; "" when unknown. */
	public String getOwner() {
		return owner;
	}

	/** A new list of the members other than the owner. */
	public List<String> getMembers() {
		synchronized (members) {
			return new ArrayList<String>(members);
		}
	}

	void addMember(String username) {
		synchronized (members) {
			if (username != null && !username.equals(owner) && !members.contains(username)) {
				members.add(username);
			}
		}
	}

	void removeMember(String username) {
		synchronized (members) {
			members.remove(username);
		}
	}
}
