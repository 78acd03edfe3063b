// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate;

/**
 * Friend (contact) events. Called on the thread that delivers the event.
 */
public interface EMContactListener {

	void onContactAdded(String username);

	void onContactDeleted(String username);

	void onContactInvited(String username, String reason);

	void onFriendRequestAccepted(String username);

	void onFriendRequestDeclined(String username);
}
