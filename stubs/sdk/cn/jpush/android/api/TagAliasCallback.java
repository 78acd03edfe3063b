// Stand-in for the JPush Android SDK, written for this project from the app's calls: push is not available here, so every call does nothing.
package cn.jpush.android.api;

import java.util.Set;

/**
 * Result of setting the push alias and tags.
 */
public interface TagAliasCallback {

	void gotResult(int responseCode, String alias, Set<String> tags);
}
