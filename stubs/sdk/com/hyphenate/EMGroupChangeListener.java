// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate;

/**
 * Group events that reach the current user: removed from a group, a group dissolved by its
 * owner, an invitation accepted automatically.
 */
public interface EMGroupChangeListener {

	void onUserRemoved(String groupId, String groupName);

	void onGroupDestroyed(String groupId, String groupName);

	void onAutoAcceptInvitationFromGroup(String groupId, String inviter, String inviteMessage);
}
