/*
 * Checks the list control: column headers and rows from the script, and selection by tap, by the
 * server and by arrow keys. It also checks the messages sent for a selection with the callback on
 * or off, binding a selected row into an edit, column stretching, and saving and restoring the
 * adapter's selected ids. Every script starts with LIST, which builds a three-row, two-column list
 * in control 3, and script joins each test's extra lines onto it. The cell and width helpers build
 * a row view from the adapter to read a cell's label or a column's width.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.os.Parcelable;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.widget.ValueEditLayout;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.DesktopSession;
import pl.teltenor.espiro.kolektor.widget.SessionTest;
import pl.teltenor.espiro.kolektor.widget.list.ListTableView;
import pl.teltenor.espiro.kolektor.widget.list.SelectionListAdapter;

@RunWith(RobolectricTestRunner.class)
public class ListControlTest extends SessionTest {
    /**
     * Rows are given by index after LISTCTRL_ROWCNT 3 sets their count, and the two columns are
     * 100 and 60 wide.
     */
    private static final String[] LIST = {"ADDDIALOG 1", "ADDLISTCTRL 3,1,0,0,300,200,\"\"",
            "LISTCTRL_DEF 3,100,\"Name\",0", "LISTCTRL_DEF 3,60,\"Qty\",2", "LISTCTRL_ROWCNT 3,3",
            "LISTCTRL_RD 3,0,\"apple\",\"1\"", "LISTCTRL_RD 3,1,\"pear\",\"2\"", "LISTCTRL_RD 3,2,\"plum\",\"3\""};

    @Test
    public void rowsUnderHeadersAndTapSelects() {
        // The lines after ?LISTCTRL_SETSELROWIDX are played once the tap has sent that message.
        // They ask for the selected row, select row 2 and bind column 0 into edit 4 through the
        // <%s> pattern.
        start(script("ADDEDIT 4,1,0,210,300,30,\"\"", "?LISTCTRL_SETSELROWIDX", "LISTCTRL_GETSELROWIDX 3",
                "LISTCTRL_SELROWCHANGE 3,2", "LISTCTRL_BIND 3,4,\"<%s>\",0"));
        ListTableView table = session.view(3);
        ListView list = table.getListView();
        session.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        ViewGroup header = table.findViewById(R.id.listHeader);
        assertEquals("Name", ((TextView) header.getChildAt(0)).getText().toString());
        assertEquals("Qty", ((TextView) header.getChildAt(1)).getText().toString());
        // Columns are looked up by view ids 1 and 2, so row 1 reads pear in column 1 and 2 in
        // column 2.
        assertEquals("pear", cell(list, 1, 1));
        assertEquals("2", cell(list, 1, 2));

        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        // The tap on row 0 sends SETSELROWIDX 3,0, and the GETSELROWIDX line played after it is
        // answered with SELROWIDX 3,0.
        assertEquals("LISTCTRL_SETSELROWIDX 3,0", session.sent("LISTCTRL_SETSELROWIDX"));
        assertEquals("LISTCTRL_SELROWIDX 3,0", session.sent("LISTCTRL_SELROWIDX"));
        EditText bound = ((ValueEditLayout) session.view(4)).getEditText();
        // SELROWCHANGE 3,2 then moves the selection to row 2, so edit 4 gets plum inside the
        // pattern, <plum>, and row 2 is checked.
        session.await(() -> "<plum>".equals(bound.getText().toString()));
        assertTrue(list.isItemChecked(2));
    }

    @Test
    public void firstRowStaysSelectedWhenRowsReload() {
        // After the tap, row 2 is sent again with a new quantity. Row 0 must be reported once for
        // the tap and once more after the reload, and it must stay checked.
        start(script("?LISTCTRL_SETSELROWIDX", "LISTCTRL_RD 3,2,\"plum\",\"4\""));
        ListView list = ((ListTableView) session.view(3)).getListView();
        session.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);

        list.performItemClick(null, 0, 0);
        assertEquals("LISTCTRL_SETSELROWIDX 3,0", session.sent("LISTCTRL_SETSELROWIDX"));
        assertEquals("LISTCTRL_SETSELROWIDX 3,0", session.sent("LISTCTRL_SETSELROWIDX"));
        assertTrue(list.isItemChecked(0));
    }

    @Test
    public void arrowKeysMoveTheSelectionWithinTheRows() {
        // Arrow key interception is a preference, and it is set before start so it is in force
        // when the session begins.
        DesktopSession.setPref(R.string.pref_keyboard_intercept_arrow_keys, true);
        start(script("LISTCTRL_SELROWCHANGE 3,2", "SETFOCUS 3"));
        ListView list = ((ListTableView) session.view(3)).getListView();
        session.await(() -> list.isItemChecked(2) && list.isFocused());

        // Row 2 is the last of rows 0 to 2, so DOWN has nowhere to go and the first selection sent
        // comes from UP, row 1.
        press(KeyEvent.KEYCODE_DPAD_DOWN);
        press(KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("LISTCTRL_SETSELROWIDX 3,1", session.sent("LISTCTRL_SETSELROWIDX"));
        assertTrue(list.isItemChecked(1));
    }

    @Test
    public void noSelectionSentWhenCallbackIsOff() {
        start(script("LISTCTRL_SELCALLBACK 3,0", "LISTCTRL_GETSELROWIDX 3"));
        ListView list = ((ListTableView) session.view(3)).getListView();
        session.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        // Takes the reply to the script's GETSELROWIDX, so the next SELROWIDX is the answer to the
        // query below.
        session.sent("LISTCTRL_SELROWIDX");

        list.performItemClick(null, 1, 1);
        session.fragment().handleMessage(new app.background.Command("LISTCTRL_GETSELROWIDX 3"));
        assertEquals("LISTCTRL_SELROWIDX 3,1", session.sent("LISTCTRL_SELROWIDX"));
        // With the callback off, the tap sends no SETSELROWIDX, yet the query above still reports
        // row 1.
        assertEquals(null, session.server.waitFor("LISTCTRL_SETSELROWIDX", 0));
    }

    @Test
    public void stretchedColumnsFitTheControl() {
        start(script("MOVEWINDOW 3,0,0,300,200"));
        ListTableView table = session.view(3);
        ListView list = table.getListView();
        // The wait ends once column 1 is more than twice as wide as column 2, which their 100 and
        // 60 widths alone never are; the pair must then fit within the control's width.
        session.await(() -> list.getAdapter() != null && width(list, 1) > 2 * width(list, 2));

        assertTrue(width(list, 1) + width(list, 2) <= table.getLayoutParams().width);
    }

    @Test
    public void checkedIdsAreSavedAndClearedWithTheListStillObserved() {
        start(LIST);
        ListTableView table = session.view(3);
        ListView list = table.getListView();
        session.await(() -> list.getAdapter() != null);
        SelectionListAdapter adapter = (SelectionListAdapter) list.getAdapter();
        int[] changes = {0};
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        adapter.setItemChecked(1, true);
        SparseArray<Parcelable> state = new SparseArray<>();
        // saveHierarchyState only stores views that have an id, so the table is given one before
        // saving.
        table.setId(1000);
        table.saveHierarchyState(state);

        adapter.clearSelection();
        assertTrue(adapter.getSelectedIds().isEmpty());
        // The counter is reset after clearSelection so that only the explicit notify is counted.
        // It must be exactly 1, which shows the registered observer is still attached.
        changes[0] = 0;
        adapter.notifyDataSetChanged();
        assertEquals(1, changes[0]);
        // Restoring the saved state must bring back id 1, which was checked before saving.
        table.restoreHierarchyState(state);
        assertEquals(Collections.singleton(1L), adapter.getSelectedIds());
    }

    /**
     * Builds a fresh view for row 0 and reads the layout width of the column whose view id is the
     * column number.
     */
    private static int width(ListView list, int column) {
        return list.getAdapter().getView(0, null, list).findViewById(column).getLayoutParams().width;
    }

    /**
     * Returns LIST followed by the extra lines, in that order, as one script.
     */
    private static String[] script(String... more) {
        String[] all = new String[LIST.length + more.length];
        System.arraycopy(LIST, 0, all, 0, LIST.length);
        System.arraycopy(more, 0, all, LIST.length, more.length);
        return all;
    }

    /**
     * Builds a fresh row view, finds the column's cell by its id and returns the text of that
     * cell's label.
     */
    private static String cell(ListView list, int row, int column) {
        ListAdapter adapter = list.getAdapter();
        View rowView = adapter.getView(row, null, list);
        return ((TextView) rowView.findViewById(column).findViewById(R.id.label)).getText().toString();
    }

    /**
     * One key press: a down event then an up event, both sent through the activity.
     */
    private void press(int keyCode) {
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
