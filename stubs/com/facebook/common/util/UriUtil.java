// Stand-in for the image library's Uri helper (its real library needs native code that this host
// lacks): the Uri of one of the app's own drawables.
package com.facebook.common.util;

import android.net.Uri;

public final class UriUtil {
	public static Uri getUriForResourceId(int resourceId) {
		return new Uri.Builder().scheme("res").path(String.valueOf(resourceId)).build();
	}
}
