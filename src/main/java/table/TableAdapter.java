/*
 * Adapter that holds a server list control's rows as string arrays, with a null entry for each row
 * not yet received. loadRows fills one row from a LISTCTRL_RD command, setRowCount resizes the
 * array, and setCellSize sets the font that bindLabel applies to each cell label; each of these
 * calls refreshes the list. getCellText turns a missing row or column into an empty string, so a
 * partly loaded table still draws.
 */
package table;

import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.List;

import app.background.Command;
import app.support.TextAppearanceUtils;

import pl.teltenor.espiro.kolektor.widget.list.AbstractListTableAdapter;
import pl.teltenor.espiro.kolektor.widget.list.ColumnHeader;
import pl.teltenor.espiro.kolektor.widget.list.ListTableView;

/**
 * Rows of a server list control. LISTCTRL_ROWCNT gives the number of rows, and each LISTCTRL_RD
 * fills one row: argument 1 is the row index and the arguments after it are the cell texts in
 * column order. Rows not sent yet show empty cells.
 */
public class TableAdapter extends AbstractListTableAdapter implements ListTableView.CellBinder {

    private String[][] rows;
    private int fontWidth = -1;
    private int fontHeight = 14;

    public TableAdapter(final Context context, final List<ColumnHeader> columns, final int rowCount) {
        super(context, columns, ListView.CHOICE_MODE_SINGLE);
        // A negative count is taken as zero rows.
        rows = new String[Math.max(rowCount, 0)][];
    }

    /**
     * A new row count; rows already loaded below it are kept.
     */
    public void setRowCount(final int rowCount) {
        final String[][] resized = new String[Math.max(rowCount, 0)][];
        // Going from 5 rows to 3 keeps rows 0 to 2; going from 5 to 8 keeps all five and adds
        // three unloaded rows.
        System.arraycopy(rows, 0, resized, 0, Math.min(rows.length, resized.length));
        rows = resized;
        notifyDataSetChanged();
    }

    public void setCellSize(final int fontWidth, final int fontHeight) {
        this.fontWidth = fontWidth;
        this.fontHeight = fontHeight;
        notifyDataSetChanged();
    }

    public void loadRows(final Context context, final Command message, final boolean isTopMost) {
        final int row = message.getInt(1);

        // A row index outside the announced count is dropped.
        if (row < 0 || row >= rows.length) {
            return;
        }

        // Cells start at argument 2, so four arguments give two cells and fewer than two give
        // none.
        final String[] cells = new String[Math.max(message.getArgCount() - 2, 0)];

        for (int i = 0; i < cells.length; i++) {
            cells[i] = message.getString(i + 2);
        }

        rows[row] = cells;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return rows.length;
    }

    @Override
    public Object getItem(final int position) {
        return rows[position];
    }

    @Override
    public String getCellText(final int column, final Object item) {
        final String[] cells = (String[]) item;

        // A row with fewer cells than there are columns shows "" in the extra columns.
        if (cells == null || column < 0 || column >= cells.length) {
            return "";
        }

        return cells[column];
    }

    @Override
    public boolean isEmpty() {
        return rows.length == 0;
    }

    @Override
    public void bindRow(final View parent, final long id, final Object item) {
    }

    @Override
    public void bindLabel(final TextView label, final long id, final Object item) {
        // The font spec is applied on every bind, so a change made through setCellSize reaches
        // recycled labels.
        TextAppearanceUtils.applyTextStyle(label.getContext(), fontWidth, fontHeight, label);
    }
}
