/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry here serves: only the
 * members that the app calls, under the names it calls them.
 */
package it.gmariotti.cardslib.library.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.prototypes.CardWithList;

/** The view that shows a card: its header, then its rows. */
public class CardViewNative extends LinearLayout
{
  private Card card;

  public CardViewNative(Context context, AttributeSet attrs)
  {
    super(context, attrs);
    setOrientation(VERTICAL);
  }

  public Card getCard()
  {
    return card;
  }

  public void setCard(Card card)
  {
    this.card = card;
    removeAllViews();
    // Only a CardWithList gets views here; cardslib draws any Card.
    if (card instanceof CardWithList) {
      ((CardWithList) card).addViews(this);
    }
  }

  public void replaceCard(Card card)
  {
    setCard(card);
  }
}
