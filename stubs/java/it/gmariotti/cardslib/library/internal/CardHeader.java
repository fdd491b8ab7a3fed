/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry here serves: only the
 * members that the app calls, under the names it calls them.
 */
package it.gmariotti.cardslib.library.internal;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/** A card's header: a layout of its own, bound through setupInnerViewElements(View). */
public class CardHeader
{
  private final Context context;
  private final int layoutId;
  protected String mTitle;

  public CardHeader(Context context, int layoutId)
  {
    this.context = context;
    this.layoutId = layoutId;
  }

  public void setTitle(String title)
  {
    mTitle = title;
  }

  /** Binds the header's view; subclasses fill it in. */
  public void setupInnerViewElements(View view)
  {
  }

  /** Inflates the header's layout into the parent and binds it. */
  public View inflate(ViewGroup parent)
  {
    View view = LayoutInflater.from(context).inflate(layoutId, parent, false);
    setupInnerViewElements(view);
    return view;
  }
}
