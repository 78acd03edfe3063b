// Stand-in for the Hyphenate (Easemob) IM SDK, written for this project from the app's calls: a local, single-process client with no server.
package com.hyphenate.chat;

/**
 * Settings handed to EMClient.init. The local client has none to set.
 */
public class EMOptions {
}
