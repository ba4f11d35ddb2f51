// Stand-in for the image library's pipeline controller builder (its real library needs native code
// that this host lacks).
package com.facebook.drawee.backends.pipeline;

public class PipelineDraweeControllerBuilder extends com.facebook.drawee.controller.AbstractDraweeControllerBuilder {
}
