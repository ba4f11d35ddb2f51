/*
 * Reads the download-on-Wi-Fi-only switch from the default shared preferences. The key is public
 * so other code uses the same name.
 */
package com.wellaren.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public final class Preferences {
	public static final String DOWNLOAD_WIFI_ONLY = "download_wifi_only";
	private final SharedPreferences preferences;

	public Preferences(Context context) {
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
	}

	public boolean isDownloadWifiOnly() {
		// False until the key has been written.
		return preferences.getBoolean(DOWNLOAD_WIFI_ONLY, false);
	}
}
