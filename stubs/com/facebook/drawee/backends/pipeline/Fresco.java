// Stand-in for the image library's entry point (its real library needs native code that this host
// lacks): hands out a new controller builder.
package com.facebook.drawee.backends.pipeline;

public final class Fresco {
	public static PipelineDraweeControllerBuilder newDraweeControllerBuilder() {
		return new PipelineDraweeControllerBuilder();
	}
}
