/*
 * Stand-in for the cardslib library (it.gmariotti.cardslib), which no registry here serves: only the
 * members that the app calls, under the names it calls them.
 */
package it.gmariotti.cardslib.library.prototypes;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import it.gmariotti.cardslib.library.internal.Card;
import it.gmariotti.cardslib.library.internal.CardHeader;

import java.util.List;

/** A card with a header and a list of rows, one per child, each inflated from getChildLayoutId(). */
public abstract class CardWithList extends Card
{
  /** Called when a row is tapped. */
  public interface OnItemClickListener
  {
    void onItemClick(ListObject cardObject);
  }

  public abstract static class ListObject
  {
    private OnItemClickListener onItemClick;

    public void setOnItemClickListener(OnItemClickListener listener)
    {
      onItemClick = listener;
    }
  }

  /** A row of a card; the card is taken as the app passes it, and nothing here needs it. */
  public static class DefaultListObject extends ListObject
  {
    public DefaultListObject(Card parentCard)
    {
    }
  }

  private CardHeader header;
  private List<ListObject> children;

  public CardWithList(Context context)
  {
    super(context);
  }

  protected abstract CardHeader initCardHeader();

  protected abstract void initCard();

  protected abstract List<ListObject> initChildren();

  public abstract int getChildLayoutId();

  /** Binds a child to its row view and returns the view. */
  public abstract View setupChildView(ListObject cardObject, View convertView);

  /** Whether an empty list shows an empty view: no card here has an empty list, so nothing to do. */
  public void setUseEmptyView(boolean useEmptyView)
  {
  }

  /** Builds the header and the children. */
  public void init()
  {
    header = initCardHeader();
    initCard();
    children = initChildren();
  }

  /** Adds the header's view, then a row per child, to the parent; a tap on a row calls that child's listener. */
  public void addViews(ViewGroup parent)
  {
    parent.addView(header.inflate(parent));
    for (final ListObject child : children) {
      View row = setupChildView(child, LayoutInflater.from(getContext()).inflate(getChildLayoutId(), parent, false));
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View view) {
          if (child.onItemClick != null) {
            child.onItemClick.onItemClick(child);
          }
        }
      });
      parent.addView(row);
    }
  }
}
