/*
 * Contract for table adapters that track selection by item id themselves and let the table set how
 * many lines a cell may wrap to.
 */
package pl.teltenor.espiro.kolektor.widget.list;

import android.widget.ListAdapter;

import java.util.Set;

/**
 * List adapter that keeps its own set of checked item ids for a table without a list choice mode.
 */
public interface SelectionListAdapter extends ListAdapter {

  void clearSelection();

  Set<Long> getSelectedIds();

  void setSelectedIds(Set<Long> checkedIds);

  void setItemChecked(long id, boolean checked);

  void setCellMaxLines(int maxLines);

  void notifyDataSetChanged();
}
