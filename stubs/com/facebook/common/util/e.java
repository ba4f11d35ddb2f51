// Stand-in for the image library's Uri helper (not served by any registry): the Uri of one of the
// app's own drawables.
package com.facebook.common.util;

import android.net.Uri;

public final class e {
	public static Uri a(int resourceId) {
		return new Uri.Builder().scheme("res").path(String.valueOf(resourceId)).build();
	}
}
