// Stand-in for the stack-trace helper of a build tool's desugaring runtime (not served by any
// registry): prints the throwable's stack trace.
package com.google.b.a.a.a.a;

public final class a_2 {
	public static void a(Throwable throwable) {
		throwable.printStackTrace();
	}
}
