// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

import com.hyphenate.EMContactListener;
import com.hyphenate.exceptions.HyphenateException;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current user's friends, the friend requests sent and received, and the contact
 * listeners, kept in memory.
 */
public class EMContactManager {

	private final Set<String> contacts = ConcurrentHashMap.newKeySet();
	private final Set<String> requestsSent = ConcurrentHashMap.newKeySet();
	private final Set<String> invitations = ConcurrentHashMap.newKeySet();
	private final List<EMContactListener> listeners = new CopyOnWriteArrayList<EMContactListener>();

	EMContactManager() {
	}

	void clear() {
		contacts.clear();
		requestsSent.clear();
		invitations.clear();
	}

	private static void checkLoggedIn() throws HyphenateException {
		if (EMClient.getInstance().getCurrentUser() == null) {
			throw new HyphenateException(201, "not logged in");
		}
	}

	/** Sends a friend request; it stays pending until the other side answers. */
	public void addContact(String username, String reason) throws HyphenateException {
		checkLoggedIn();
		if (!contacts.contains(username)) {
			requestsSent.add(username);
		}
	}

	/** Accepts a friend request: the user becomes a friend and onContactAdded follows. */
	public void acceptInvitation(String username) throws HyphenateException {
		checkLoggedIn();
		invitations.remove(username);
		contacts.add(username);
		for (EMContactListener listener : listeners) {
			listener.onContactAdded(username);
		}
	}

	/** The current user's friends. */
	public List<String> getAllContactsFromServer() throws HyphenateException {
		checkLoggedIn();
		return new ArrayList<String>(contacts);
	}

	public void deleteContact(String username) throws HyphenateException {
		checkLoggedIn();
		contacts.remove(username);
		requestsSent.remove(username);
	}

	/** Adds a listener (several may be registered). */
	public void setContactListener(EMContactListener listener) {
		if (listener != null && !listeners.contains(listener)) {
			listeners.add(listener);
		}
	}

	public void removeContactListener(EMContactListener listener) {
		listeners.remove(listener);
	}

	/** Stand-in only: the user sent the current user a friend request. */
	public void deliverInvitation(String username, String reason) {
		invitations.add(username);
		for (EMContactListener listener : listeners) {
			listener.onContactInvited(username, reason);
		}
	}

	/** Stand-in only: the user accepted the current user's friend request. */
	public void deliverAccepted(String username) {
		requestsSent.remove(username);
		contacts.add(username);
		for (EMContactListener listener : listeners) {
			listener.onFriendRequestAccepted(username);
			listener.onContactAdded(username);
		}
	}

	/** Stand-in only: the user declined the current user's friend request. */
	public void deliverDeclined(String username) {
		requestsSent.remove(username);
		for (EMContactListener listener : listeners) {
			listener.onFriendRequestDeclined(username);
		}
	}

	/** Stand-in only: the user removed the current user from their friends. */
	public void deliverDeleted(String username) {
		contacts.remove(username);
		for (EMContactListener listener : listeners) {
			listener.onContactDeleted(username);
		}
	}
}
