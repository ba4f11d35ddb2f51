// Stand-in for the card library's card view (not served by any registry): shows a card's header
// and one row per item, each bound by the card's own code, and sends a row tap to its listener.
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

public class CardViewNative extends LinearLayout {
	private Card card;

	public CardViewNative(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(VERTICAL);
	}

	public Card getCard() {
		return card;
	}

	public void setCard(Card card) {
		this.card = card;
		removeAllViews();
		setElevation(card.shadow ? 4 * getResources().getDisplayMetrics().density : 0);
		CardWithList list = (CardWithList) card;
		LayoutInflater inflater = LayoutInflater.from(getContext());
		View headerView = inflater.inflate(list.header.innerLayout, this, false);
		list.header.setupInnerViewElements(headerView);
		addView(headerView);
		for (final CardWithList.ListObject row : list.rows) {
			View rowView = list.setupChildView(row, inflater.inflate(list.getChildLayoutId(), this, false));
			if (row.listener != null) {
				rowView.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						row.listener.onItemClick(row);
					}
				});
			}
			addView(rowView);
		}
	}

	/** Replaces the card shown. */
	public void replaceCard(Card card) {
		setCard(card);
	}
}
