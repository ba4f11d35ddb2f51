// Stand-in for the image library's pipeline controller builder (not served by any registry).
package com.facebook.drawee.a.a;

public class c extends com.facebook.drawee.c.b_2 {
}
