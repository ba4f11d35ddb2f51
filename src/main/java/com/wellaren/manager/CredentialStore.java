/*
 * Each value is keyed by its kind plus the module id, so module 3's user name is under
 * "forum_username_3". It uses the default shared preferences, which Preferences also uses.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.wellaren.model.forum.ForumState;

/** The user name and password kept for each forum module; null clears them. */
public final class CredentialStore {
	private final SharedPreferences preferences;

	public CredentialStore(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public String getUsername(ForumState state) {
		return preferences.getString("forum_username_" + state.moduleId, null);
	}

	public void setUsername(ForumState state, String value) {
		// apply writes to disk in the background; reads see the new value at once.
		preferences.edit().putString("forum_username_" + state.moduleId, value).apply();
	}

	public String getPassword(ForumState state) {
		return preferences.getString("forum_password_" + state.moduleId, null);
	}

	public void setPassword(ForumState state, String value) {
		preferences.edit().putString("forum_password_" + state.moduleId, value).apply();
	}
}
