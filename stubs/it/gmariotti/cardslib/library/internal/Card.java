// Stand-in for the card library's card (not served by any registry): holds the context and the
// card's shadow flag, which CardViewNative reads when it shows the card.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

public class Card {
	private final Context context;
	public boolean shadow = true;

	public Card(Context context) {
		this.context = context;
	}

	public Context getContext() {
		return context;
	}

	public void setShadow(boolean shadow) {
		this.shadow = shadow;
	}
}
