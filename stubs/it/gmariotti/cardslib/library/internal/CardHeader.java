// Stand-in for the card library's card header (not served by any registry): a title and the
// layout that CardViewNative inflates for it; setupInnerViewElements fills the inflated layout.
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.View;

public class CardHeader {
	public final int innerLayout;
	public String mTitle;

	public CardHeader(Context context, int innerLayout) {
		this.innerLayout = innerLayout;
	}

	public void setTitle(String title) {
		mTitle = title;
	}

	public void setupInnerViewElements(View view) {
	}
}
