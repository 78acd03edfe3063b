// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate;

/**
 * Connection state of the IM client.
 */
public interface EMConnectionListener {

	void onConnected();

	void onDisconnected(int errorCode);
}
