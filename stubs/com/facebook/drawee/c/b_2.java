// Stand-in for the image library's controller builder (not served by any registry): takes the
// image's Uri and builds the controller that SimpleDraweeView shows.
package com.facebook.drawee.c;

import android.net.Uri;

public class b_2 {
	public boolean d = true;
	private Uri uri;

	public b_2 a(Uri request) {
		this.uri = request;
		return this;
	}

	public b_2 a(Controller oldController) {
		return this;
	}

	public Controller c() {
		return new Controller(uri);
	}

	/** What a SimpleDraweeView shows: one image Uri. */
	public static final class Controller {
		public final Uri uri;

		Controller(Uri uri) {
			this.uri = uri;
		}
	}
}
