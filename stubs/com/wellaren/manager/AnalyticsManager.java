// Stand-in for the analytics service, which is not rebuilt here: a tracked screen is only logged.
package com.wellaren.manager;

import android.util.Log;

public final class AnalyticsManager {
	private static final String TAG = "Analytics";

	public void trackScreen(String name) {
		Log.i(TAG, "screen: " + name);
	}
}
