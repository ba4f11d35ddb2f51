// Stand-in for the card library's card with a list (not served by any registry). A() builds the
// header and the rows through the subclass; CardViewNative inflates d() for each row and binds it
// with a(row, view).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.a.b_2;
import it.gmariotti.cardslib.library.a.i;

import java.util.List;

public abstract class a_2 extends b_2 {
	public i header;
	public List<c> rows;

	public a_2(Context context) {
		super(context);
	}

	protected abstract i a();

	protected abstract void b();

	protected abstract List<c> c();

	public abstract View a(c row, View view);

	public abstract int d();

	public void A() {
		header = a();
		b();
		rows = c();
	}

	/** One row; a tap on it calls its listener. */
	public static class c {
		public d listener;
	}

	/** A row of a parent card. */
	public static class a_3 extends c {
		public final b_2 parentCard;

		public a_3(b_2 parentCard) {
			this.parentCard = parentCard;
		}

		public void a(d listener) {
			this.listener = listener;
		}
	}

	/** Called when a row is tapped. */
	public interface d {
		void a(c row);
	}
}
