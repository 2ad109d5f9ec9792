/*
 * Sorts the table by a clicked header cell: a first click makes that column the only sorted one, a
 * repeat click flips its direction, then the table refreshes.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.view.View;

import java.util.List;

public class HeaderCellClickListener implements View.OnClickListener {

  private final List<ColumnHeader> columns;
  private final TableUpdateListener listener;

  HeaderCellClickListener(List<ColumnHeader> columns, TableUpdateListener listener) {
    this.columns = columns;
    this.listener = listener;
  }

  @Override
  public void onClick(final View v) {
    // Header cell ids are 1-based, so id 3 maps to the third column.
    ColumnHeader column = columns.get(v.getId() - 1);

    if(column.hasTextProvider() || !column.isVisible()) {
      return;
    }

    if(column.isSorted()) {
      column.setDescending(!column.isDescending());
    } else {
      selectColumn(column);
    }

    listener.refresh();
  }

  private void selectColumn(final ColumnHeader column) {
    for(final ColumnHeader c : columns) {
      c.setSorted(false);
    }

    column.setSorted(true);
  }
}
