package com.wellaren.util;

import android.webkit.MimeTypeMap;

public final class MimeTypeUtil {
	/** The MIME type of the URL's file extension, or null when it has none or none is known. */
	public static String getMimeType(String url) {
		String extension = MimeTypeMap.getFileExtensionFromUrl(url);
		if (extension == null || extension.isEmpty())
			return null;
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase());
	}
}
