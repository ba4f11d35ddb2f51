// Stand-in for the card library's card header (not served by any registry): a title and the
// layout that CardViewNative inflates for it; a(View) fills the inflated layout.
package it.gmariotti.cardslib.library.a;

import android.content.Context;
import android.view.View;

public class i {
	public final int innerLayout;
	public String A;

	public i(Context context, int innerLayout) {
		this.innerLayout = innerLayout;
	}

	public void a(String title) {
		A = title;
	}

	public void a(View view) {
	}
}
