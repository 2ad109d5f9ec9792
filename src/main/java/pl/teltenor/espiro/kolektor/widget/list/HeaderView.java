/*
 * Builds the table's header row from the shared column list. Each column becomes a bold,
 * single-line TextView sized from its dp width and wired to one shared click listener and to the
 * touch listener used for resizing. The constructor builds the cells at once, and rebuildCells
 * replaces them all when the columns change. setTextStyle restyles the existing cells in place and
 * remembers the font for later rebuilds.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.List;

import app.support.StringUtils;
import app.support.TextAppearanceUtils;

/**
 * Header row of a list table: one title cell per column in headerLayout. Cell ids start at 1 in
 * column order, as the row cells do, and each cell carries its column as tag.
 */
public class HeaderView {

  private final LinearLayout headerLayout;
  private final List<ColumnHeader> columns;
  private final TableUpdateListener listener;
  private final View.OnTouchListener touchListener;
  /**
   * Font spec handed to TextAppearanceUtils; these defaults match TableAdapter's, so the header
   * and the cells start in the same style.
   */
  private int fontWidth = -1;
  private int fontHeight = 14;

  HeaderView(final LinearLayout headerLayout, final List<ColumnHeader> columns, final TableUpdateListener listener,
             final View.OnTouchListener touchListener) {
    this.headerLayout = headerLayout;
    this.columns = columns;
    this.listener = listener;
    this.touchListener = touchListener;
    rebuildCells();
  }

  /**
   * Builds the title cells again from the columns, e.g. after a column was added.
   */
  public void rebuildCells() {
    // Cleared first so that repeated calls never stack duplicate cells.
    headerLayout.removeAllViews();

    final float density = headerLayout.getResources().getDisplayMetrics().density;
    final HeaderCellClickListener clickListener = new HeaderCellClickListener(columns, listener);

    for (int i = 0; i < columns.size(); i++) {
      final ColumnHeader column = columns.get(i);
      final TextView cell = new TextView(headerLayout.getContext());

      cell.setId(i + 1);
      cell.setTag(column);
      cell.setGravity(column.getGravity() | Gravity.CENTER_VERTICAL);
      cell.setSingleLine(true);
      StringUtils.setHtmlText(cell, column.getTitle());
      // Hidden or disabled columns keep their cell, like the rows do, so ids stay in step.
      cell.setVisibility(column.isHidden() || column.isDisabled() ? View.GONE : View.VISIBLE);
      cell.setOnClickListener(clickListener);
      cell.setOnTouchListener(touchListener);
      applyStyle(cell);

      // The dp width is turned into px here, so 100 dp at density 2 gives 200 px; the height
      // follows the text.
      headerLayout.addView(cell, new LinearLayout.LayoutParams((int) (column.getWidth() * density), LinearLayout.LayoutParams.WRAP_CONTENT));
    }
  }

  /**
   * Font spec of the header cells, in the form Control keeps it (width code, height).
   */
  public void setTextStyle(final int fontWidth, final int fontHeight) {
    this.fontWidth = fontWidth;
    this.fontHeight = fontHeight;

    for (int i = 0; i < headerLayout.getChildCount(); i++) {
      if (headerLayout.getChildAt(i) instanceof TextView) {
        applyStyle((TextView) headerLayout.getChildAt(i));
      }
    }
  }

  private void applyStyle(final TextView cell) {
    TextAppearanceUtils.applyTextStyle(headerLayout.getContext(), fontWidth, fontHeight, cell);
    // Bold is set after the text style, so it is the last typeface change made on the cell.
    cell.setTypeface(null, Typeface.BOLD);
  }
}
