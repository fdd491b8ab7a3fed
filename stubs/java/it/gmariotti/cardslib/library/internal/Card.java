/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry here serves: only the
 * members that the app calls, under the names it calls them.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;

/** A card: the base of the app's card lists. */
public class Card
{
  private final Context context;

  public Card(Context context)
  {
    this.context = context;
  }

  public Context getContext()
  {
    return context;
  }
}
