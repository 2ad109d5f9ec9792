/*
 * Callbacks for rebinding a table and for resizing one column's cells.
 */
package pl.teltenor.espiro.kolektor.widget.list;

interface TableUpdateListener {

  void refresh();

  void updateColumnWidth(final ColumnHeader column);
}
