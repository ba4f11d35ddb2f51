// Stand-in for the card library's card with a list (not served by any registry). init() builds the
// header and the rows through the subclass; CardViewNative inflates getChildLayoutId() for each row
// and binds it with setupChildView(row, view).
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.View;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

public abstract class CardWithList extends Card {
	public CardHeader header;
	public List<ListObject> rows;

	public CardWithList(Context context) {
		super(context);
	}

	protected abstract CardHeader initCardHeader();

	protected abstract void initCard();

	protected abstract List<ListObject> initChildren();

	public abstract View setupChildView(ListObject row, View view);

	public abstract int getChildLayoutId();

	public void init() {
		header = initCardHeader();
		initCard();
		rows = initChildren();
	}

	/** One row; a tap on it calls its listener. */
	public static class ListObject {
		public OnItemClickListener listener;
	}

	/** A row of a parent card; the card view that shows the card shows the row. */
	public static class DefaultListObject extends ListObject {
		public DefaultListObject(Card parentCard) {
		}

		public void setOnItemClickListener(OnItemClickListener listener) {
			this.listener = listener;
		}
	}

	/** Called when a row is tapped. */
	public interface OnItemClickListener {
		void onItemClick(ListObject row);
	}
}
