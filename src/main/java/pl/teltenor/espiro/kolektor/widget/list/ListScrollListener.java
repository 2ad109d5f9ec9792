/*
 * Scroll listener installed on a ListTableView's list. The scroll state is stored in the table
 * before the callback runs, so onScroll and the callback read the current state. The direction is
 * found by comparing the first visible row with the one seen in the previous onScroll.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.widget.AbsListView;

/**
 * Reports to its callback which way the table's list is scrolling and when it has come to rest,
 * and keeps the table's scroll state up to date.
 */
public class ListScrollListener implements AbsListView.OnScrollListener {

  private final ListTableView view;
  private ScrollCallback callback;
  /**
   * Stays -1 until the first onScroll, so that call only records a position and reports no
   * direction.
   */
  private int lastFirstVisible = -1;

  public ListScrollListener(final ListTableView view) {
    this.view = view;
  }

  public void setScrollCallback(final ScrollCallback callback) {
    this.callback = callback;
  }

  @Override
  public void onScrollStateChanged(final AbsListView absListView, final int scrollState) {
    view.setScrollState(scrollState);

    if (scrollState == SCROLL_STATE_IDLE && callback != null) {
      callback.onScrollSettled(view);
    }
  }

  @Override
  public void onScroll(final AbsListView absListView, final int firstVisibleItem, final int visibleItemCount, final int totalItemCount) {
    // Only a scroll the user is making counts; layout passes also call onScroll.
    if (callback != null && lastFirstVisible >= 0 && view.getScrollState() != SCROLL_STATE_IDLE) {
      // With first visible row 10 and then 12, down is reported; an unchanged row reports nothing.
      if (firstVisibleItem > lastFirstVisible) {
        callback.onScrolledDown(view);
      } else if (firstVisibleItem < lastFirstVisible) {
        callback.onScrolledUp(view);
      }
    }

    lastFirstVisible = firstVisibleItem;
  }

  public interface ScrollCallback {

    void onScrollSettled(ListTableView view);

    void onScrolledUp(ListTableView view);

    void onScrolledDown(ListTableView view);
  }
}
