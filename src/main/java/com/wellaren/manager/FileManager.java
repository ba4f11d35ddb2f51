/*
 * Places downloads in the shared public Downloads directory and names them from the response
 * headers.
 */
package com.wellaren.manager;

import android.net.Uri;
import android.os.Environment;
import android.webkit.URLUtil;

import java.io.File;

/** Where downloads go: the public Downloads folder. */
public final class FileManager {
	private File getDownloadDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
	}

	public void createDownloadDirectory() {
		// The boolean from mkdirs is ignored, so an existing directory is not an error.
		getDownloadDirectory().mkdirs();
	}

	public String getDownloadFileName(String contentDisposition, String url, String mimeType) {
		// URLUtil takes the URL first, so the arguments are reordered here.
		return URLUtil.guessFileName(url, contentDisposition, mimeType);
	}

	public Uri getDownloadFileUri(String fileName) {
		// Only builds the Uri; no file is created.
		return Uri.fromFile(new File(getDownloadDirectory(), fileName));
	}
}
