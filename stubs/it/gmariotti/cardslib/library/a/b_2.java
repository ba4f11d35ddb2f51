// Stand-in for the card library's card (not served by any registry): holds the context and the
// card's shadow flag, which CardViewNative reads when it shows the card.
package it.gmariotti.cardslib.library.a;

import android.content.Context;

public class b_2 {
	private final Context context;
	public boolean shadow = true;

	public b_2(Context context) {
		this.context = context;
	}

	public Context m() {
		return context;
	}

	public void a(boolean shadow) {
		this.shadow = shadow;
	}
}
