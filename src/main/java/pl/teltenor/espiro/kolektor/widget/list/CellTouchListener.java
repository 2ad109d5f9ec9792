/*
 * Touch listener that HeaderView puts on each header cell. It finds the column through the cell's
 * tag, changes that column's dp width as the finger moves and asks the TableUpdateListener to
 * apply each new width. The drag state lives in the fields from the down event to the up or cancel
 * event of one gesture.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;

/**
 * Lets the user widen or narrow a column by dragging the right edge of its header cell. Touches
 * elsewhere, and on views that are not header cells, are left to the view.
 */
public class CellTouchListener implements View.OnTouchListener {

  /**
   * Width of the grab strip at the cell's right edge, in dp. ACTION_DOWN compares it in px, so at
   * density 2 on a 200 px cell a touch counts from x = 168.
   */
  private static final int EDGE_DP = 16;
  private static final int MIN_WIDTH_DP = 8;

  private final TableUpdateListener listener;
  private final float density;
  private ColumnHeader resizing;
  private float startX;
  private int startWidth;

  public CellTouchListener(final Context context, final TableUpdateListener listener) {
    this.listener = listener;
    this.density = context.getResources().getDisplayMetrics().density;
  }

  @Override
  public boolean onTouch(final View v, final MotionEvent event) {
    switch (event.getActionMasked()) {
      case MotionEvent.ACTION_DOWN:
        if (v.getTag() instanceof ColumnHeader && event.getX() >= v.getWidth() - EDGE_DP * density) {
          resizing = (ColumnHeader) v.getTag();
          // Raw screen x, so the measured travel does not depend on where the cell itself sits
          // while it is being resized.
          startX = event.getRawX();
          startWidth = resizing.getWidth();
          return true;
        }
        return false;
      case MotionEvent.ACTION_MOVE:
        if (resizing != null) {
          // Widths are kept in dp, so the finger's travel in px is divided by the density.
          resizing.setWidth(Math.max(MIN_WIDTH_DP, startWidth + (int) ((event.getRawX() - startX) / density)));
          listener.updateColumnWidth(resizing);
          return true;
        }
        return false;
      case MotionEvent.ACTION_UP:
      case MotionEvent.ACTION_CANCEL:
        if (resizing != null) {
          resizing = null;
          return true;
        }
        return false;
      default:
        // Other actions, such as a second finger, are consumed only while a drag is running.
        return resizing != null;
    }
  }
}
