// Stand-in for the image library's controller builder (its real library needs native code that
// this host lacks): takes the image's Uri and builds the controller that SimpleDraweeView shows.
package com.facebook.drawee.controller;

import android.net.Uri;

public abstract class AbstractDraweeControllerBuilder {
	public boolean d = true;
	private Uri uri;

	public AbstractDraweeControllerBuilder setImageRequest(Uri request) {
		this.uri = request;
		return this;
	}

	public AbstractDraweeControllerBuilder setOldController(Controller oldController) {
		return this;
	}

	public Controller build() {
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
