/*
 * Row container for table cells. The count is only what setColCount was given; it is never worked
 * out from the child views.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.content.Context;
import android.widget.LinearLayout;

/**
 * Horizontal row of cells that remembers how many columns it was built for, so the adapter reuses
 * it only for a table with the same column count.
 */
public class ColumnLinearLayout extends LinearLayout {

  private int colCount;

  public ColumnLinearLayout(final Context context) {
    super(context);
    setOrientation(HORIZONTAL);
  }

  public int getColCount() {
    return colCount;
  }

  public void setColCount(final int colCount) {
    this.colCount = colCount;
  }
}
