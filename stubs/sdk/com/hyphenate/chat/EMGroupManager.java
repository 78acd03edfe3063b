// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import com.hyphenate.EMGroupChangeListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The groups the current user belongs to, kept in memory. Group ids are numeric strings.
 */
public class EMGroupManager {

	public enum EMGroupStyle {
		EMGroupStylePrivateOnlyOwnerInvite, EMGroupStylePrivateMemberCanInvite, EMGroupStylePublicJoinNeedApproval,
		EMGroupStylePublicOpenJoin
	}

	private static final AtomicLong nextId = new AtomicLong(System.currentTimeMillis());

	private final Map<String, EMGroup> groups = new ConcurrentHashMap<String, EMGroup>();
	private final List<EMGroupChangeListener> listeners = new CopyOnWriteArrayList<EMGroupChangeListener>();

	EMGroupManager() {
	}

	void clear() {
		groups.clear();
	}

	/** The group with this id, or null when the user is in no such group. */
	public EMGroup getGroup(String groupId) {
		return groupId == null ? null : groups.get(groupId);
	}

	/**
	 * Creates a group owned by the current user with the given members (the owner is not
	 * counted among them).
	 */
	public EMGroup createGroup(String groupName, String desc, String[] allMembers, String reason, EMGroupOptions option)
			throws HyphenateException {
		String owner = EMClient.getInstance().getCurrentUser();
		if (owner == null) {
			throw new HyphenateException(201, "not logged in");
		}
		EMGroupOptions opts = option != null ? option : new EMGroupOptions();
		EMGroup group = new EMGroup(String.valueOf(nextId.incrementAndGet()), groupName, desc, owner, opts.maxUsers,
				opts.style);
		if (allMembers != null) {
			for (String member : allMembers) {
				group.addMember(member);
			}
		}
		groups.put(group.getGroupId(), group);
		return group;
	}

	/**
	 * The group as stored; an unknown id (a group joined elsewhere) gets a record with no name
	 * and no owner, holding the current user.
	 */
	public EMGroup getGroupFromServer(String groupId, boolean fetchMembers) throws HyphenateException {
		if (groupId == null || groupId.length() == 0) {
			throw new HyphenateException(600, "group id is empty");
		}
		EMGroup group = groups.get(groupId);
		if (group == null) {
			group = new EMGroup(groupId, "", "", "", 200, EMGroupStyle.EMGroupStylePrivateMemberCanInvite);
			group.addMember(EMClient.getInstance().getCurrentUser());
			groups.put(groupId, group);
		}
		return group;
	}

	/** Adds the users to a group the current user is in. */
	public void addUsersToGroup(String groupId, String[] newmembers) throws HyphenateException {
		EMGroup group = joinedGroup(groupId);
		for (String member : newmembers) {
			group.addMember(member);
		}
	}

	/** Removes a member from a group; only its owner may. */
	public void removeUserFromGroup(String groupId, String username) throws HyphenateException {
		EMGroup group = joinedGroup(groupId);
		if (!group.getOwner().equals(EMClient.getInstance().getCurrentUser())) {
			throw new HyphenateException(603, "only the owner can remove members");
		}
		group.removeMember(username);
	}

	private EMGroup joinedGroup(String groupId) throws HyphenateException {
		EMGroup group = getGroup(groupId);
		if (group == null) {
			throw new HyphenateException(600, "no such group");
		}
		return group;
	}

	/** Groups live in memory only, so there is nothing to load. */
	public void loadAllGroups() {
	}

	public void addGroupChangeListener(EMGroupChangeListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeGroupChangeListener(EMGroupChangeListener listener) {
		listeners.remove(listener);
	}

	/** Stand-in only: the owner removed the current user from the group. */
	public void deliverUserRemoved(String groupId) {
		EMGroup group = groups.remove(groupId);
		String name = group == null ? "" : group.getGroupName();
		for (EMGroupChangeListener listener : listeners) {
			listener.onUserRemoved(groupId, name);
		}
	}

	/** Stand-in only: the owner dissolved the group. */
	public void deliverGroupDestroyed(String groupId) {
		EMGroup group = groups.remove(groupId);
		String name = group == null ? "" : group.getGroupName();
		for (EMGroupChangeListener listener : listeners) {
			listener.onGroupDestroyed(groupId, name);
		}
	}

	/**
	 * Stand-in only: the inviter (the owner) added the current user to a group; the invitation
	 * is accepted at once.
	 */
	public void deliverInvitation(String groupId, String groupName, String inviter, String inviteMessage) {
		EMGroup group = groups.get(groupId);
		if (group == null) {
			group = new EMGroup(groupId, groupName, "", inviter, 200, EMGroupStyle.EMGroupStylePrivateMemberCanInvite);
			groups.put(groupId, group);
		}
		group.addMember(EMClient.getInstance().getCurrentUser());
		for (EMGroupChangeListener listener : listeners) {
			listener.onAutoAcceptInvitationFromGroup(groupId, inviter, inviteMessage);
		}
	}
}
