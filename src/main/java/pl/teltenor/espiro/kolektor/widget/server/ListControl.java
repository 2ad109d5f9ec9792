/*
 * Shows a server-driven table in a ListTableView. The server defines columns (LISTCTRL_DEF), then
 * a row count that creates or resizes the TableAdapter (LISTCTRL_ROWCNT), then streams rows
 * (LISTCTRL_RD); these three are passed to MainThreadRunner.invoke rather than run inline. Rows
 * are ignored until an adapter exists, and the adapter is built over the shared columns list.
 * selectedRow is shared by server selection commands, arrow-key handling and the list's click and
 * selection callbacks. Each of these paths updates the adapter's selected id and the checked row,
 * may report LISTCTRL_SETSELROWIDX while notifySelection is on, and calls updateWindowText, which
 * formats one cell of the selected row into a bound window through INTERNAL_SETWINDOWTEXT.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;

import app.background.Command;
import app.background.CommandType;
import app.support.MainThreadRunner;
import app.support.ScreenUtils;
import table.TableAdapter;
import app.util.ArrayUtils;
import app.util.ItemPredicate;

import java.util.LinkedList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.list.ColumnHeader;
import pl.teltenor.espiro.kolektor.widget.list.ListTableView;

public class ListControl extends ViewControl<ListTableView> implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * The same list object is passed to the TableAdapter constructor and to the view's setData.
     * addColumn only appends to it, so the order of LISTCTRL_DEF messages gives the column order.
     */
    private final List<ColumnHeader> columns = new LinkedList<ColumnHeader>();

    private TableAdapter adapter;
    /**
     * Set by LISTCTRL_SELCALLBACK. When false, local selection changes are not reported to the
     * server.
     */
    private boolean notifySelection = true;
    /**
     * -1 means no selection. Each use checks the value against the adapter's row count before
     * touching the view.
     */
    private long selectedRow = -1;
    /**
     * The id of the window that receives the selected row's text. Binding is active only when this
     * is positive.
     */
    private long textTargetId = -1;
    private String textFormat = "";
    /**
     * An index into columns. updateWindowText does nothing when it is out of range.
     */
    private int formatColumn;
    /**
     * LISTCTRL_ROWHEIGHT value divided by 15, at least 1, passed to adapter.setCellMaxLines. For
     * example 45 gives 3, and 10 gives 0, which becomes 1.
     */
    private int rowHeight = 1;
    private View.OnFocusChangeListener focusListener;

    public ListControl(final long windowId, final Control parent) {
        super(windowId, parent);
    }

    /**
     * These wrappers are the bodies handed to MainThreadRunner by handleMessage.
     */
    private void defineColumnAsync(final Command message, final Context context) {
        addColumn(message, context);
    }

    private void createAdapterAsync(final Context context, final Command message) {
        createAdapter(context, message);
    }

    private void loadRowsAsync(final Context context, final Command message, final boolean isTopMost) {
        this.loadRows(context, message, isTopMost);
    }

    // Column flags: 4 hidden and disabled, 2 right, 1 center, 0x40 whole text, 0x20 searchable, 0x10 numeric.
    private void addColumn(final Command message, final Context context) {
        // The message carries the width in argument 1, the title in argument 2 and the flags in
        // argument 3.
        final int flags = message.getInt(3);
        final ColumnHeader column = new ColumnHeader();

        // The server width goes through scaleFromDevice and is then divided by screen density. For
        // example, a scaled 300 at density 2 stores 150.
        column.setWidth((int) (ScreenUtils.scaleFromDevice(message.getInt(1)) / context.getResources().getDisplayMetrics().density));
        column.setTitle(message.getString(2));
        column.setSorted(false);
        column.setVisible(false);
        column.setHidden((flags & 4) == 4);
        column.setDisabled((flags & 4) == 4);

        int gravity = Gravity.LEFT;

        // Right alignment wins when both alignment bits are set.
        if ((flags & 2) == 2)
            gravity = Gravity.RIGHT;
        else if ((flags & 1) == 1)
            gravity = Gravity.CENTER;

        column.setGravity(gravity);
        column.setFixedWidth((flags & 0x40) == 0x40);

        if ((flags & 0x20) == 0x20)
            column.setSearchable(true);

        if ((flags & 0x10) == 0x10)
            column.setNumeric(true);

        columns.add(column);

        // The table is relaid out only when it is already showing, so columns added before the
        // adapter exists cost nothing.
        if (adapter != null && getView() != null)
            getView().resetLayout();
    }

    private void createAdapter(final Context context, final Command message) {

        // The first LISTCTRL_ROWCNT creates the adapter over the columns list. Later ones only
        // change its row count.
        if (adapter == null) {
            // The row count from argument 1 sizes the new adapter. rowHeight may already have come
            // from LISTCTRL_ROWHEIGHT.
            adapter = new TableAdapter(context, columns, message.getInt(1));
            adapter.setCellMaxLines(rowHeight);
        } else {
            adapter.setRowCount(message.getInt(1));
        }

        // Cell size is refreshed on each call, so a new row count also picks up the current font.
        adapter.setCellSize(getFontWidth(), getFontHeight());

        refreshAdapter();
    }

    private void loadRows(final Context context, final Command message, final boolean isTopMost) {
        if (adapter == null)
            return;

        // Argument 1 is the index of the row just loaded.
        adapter.loadRows(context, message, isTopMost);

        final int row = message.getInt(1);
        // Every 25th row (0, 25, 50 and so on) triggers a relayout and redraw, so a long load
        // shows progress.
        if ((row % 25) == 0 && getView() != null) {
            getView().resetLayout();
            getView().invalidate();
        }

        // At row 50 and at the last row, the adapter is reattached so the list sees the loaded
        // data. The scroll position is read first and restored afterwards so the reattach does not
        // jump the list.
        if ((row == 50 || row == adapter.getCount() - 1) && getView() != null) {
            final int positionTop = getView().getListView().getFirstVisiblePosition();
            final int positionRow = (int) selectedRow;
            final View firstChild = getView().getListView().getChildAt(0);
            // The offset is the first child's top edge minus the list's top padding, or 0 when
            // there are no children.
            final int scrollY = firstChild == null ? 0 : firstChild.getTop() - getView().getListView().getPaddingTop();

            getView().getListView().setAdapter(adapter);
            getView().getListView().setSelectionFromTop(positionTop, scrollY);

            // The saved selection is restored only when it falls inside the loaded rows, and it is
            // then reported if notifySelection is on.
            if (getView() != null && adapter != null && adapter.getCount() > positionRow && positionRow >= 0) {
                selectedRow = positionRow;
                adapter.setSelectedId(selectedRow);

                if (notifySelection) {
                    final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

                    if (communicationService != null)
                        communicationService.sendMessage(new Command(CommandType.LISTCTRL_SETSELROWIDX, getWindowId(), positionRow));
                }

                getView().setItemChecked(positionRow, true);
            }

            updateWindowText();
        }
    }

    private void updateWindowText() {

        // The bound window is updated only with a positive target id, a valid column and a
        // selected row inside the adapter's row count.
        if (textTargetId > 0 && adapter != null && formatColumn >= 0 && formatColumn < columns.size() && selectedRow >= 0 && selectedRow < adapter.getCount()) {

            // An empty format is replaced in the field itself by "%s", so later calls send the
            // bare cell text.
            if (TextUtils.isEmpty(textFormat))
                textFormat = "%s";

            final String value;
            final ColumnHeader columnControl = columns.get(formatColumn);

            // A column text provider, when present, supplies the value. Otherwise the adapter's
            // cell text is used. For example, format "Item: %s" with cell "A12" gives "Item: A12".
            if (columnControl.hasTextProvider())
                value = String.format(textFormat, columnControl.getText(adapter.getItem((int) selectedRow)));
            else
                value = String.format(textFormat, adapter.getCellText(formatColumn, adapter.getItem((int) selectedRow)));
            final WidgetStack widgetServer = EspiroApplication.getInstance().getWidgetServer();

            // The text goes to the local widget server as an internal command, not over the
            // communication service.
            if (widgetServer != null)
                widgetServer.handleMessage(new Command(CommandType.INTERNAL_SETWINDOWTEXT, textTargetId, value));
        }
    }

    private void refreshAdapter() {

        if (columns != null && adapter != null && getView() != null) {
            // The adapter is set as its own binder before the view receives the columns and data.
            adapter.setBinder(adapter);
            getView().setData(columns, adapter);

            // The checked row is set again after setData, within the adapter's row count.
            if (getView() != null && adapter != null && adapter.getCount() > selectedRow && selectedRow >= 0) {
                getView().setItemChecked((int) selectedRow, true);
                adapter.setSelectedId(selectedRow);
            }
        }
    }

    @Override
    protected void onDrawStyleChanged() {
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {

        // Up and down keys are intercepted only when an adapter exists and the arrow-key setting
        // is on. Otherwise the base class handles them.
        if (adapter != null && (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) && EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isInterceptArrowKeys()) {

            // While the widget server is suspended, the key falls through to the base class.
            if (EspiroApplication.getInstance().getWidgetServer() != null && !EspiroApplication.getInstance().getWidgetServer().isSuspended()) {
                long currentId = adapter.getSelectedId();
                final long count = adapter.getCount();

                // The selection moves by one row with no wrap. For example, with 5 rows and row 4
                // selected, pressing down gives 5, which is out of range, so false is returned and
                // nothing changes.
                currentId += keyCode == KeyEvent.KEYCODE_DPAD_DOWN ? 1 : -1;

                if (currentId >= 0 && currentId < count) {
                    selectedRow = currentId;
                    adapter.setSelectedId(currentId);

                    final ListTableView listView = getView();

                    if (listView != null) {
                        listView.setItemChecked((int) selectedRow, true);

                        final ListView table = listView.getListView();

                        // The list scrolls only when the new row is at or past the last visible
                        // position, or above the first. It then places the row half the view's
                        // height from the top.
                        if (table != null && (table.getLastVisiblePosition() <= selectedRow || table.getFirstVisiblePosition() > selectedRow))
                            listView.getListView().setSelectionFromTop((int) selectedRow, listView.getHeight() / 2);
                    }

                    updateWindowText();

                    if (notifySelection) {
                        final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

                        if (communicationService != null)
                            communicationService.sendMessage(new Command(CommandType.LISTCTRL_SETSELROWIDX, getWindowId(), selectedRow));
                    }

                    // invalidateViews redraws the rows so the highlight follows the new selection.
                    if (listView != null)
                        listView.getListView().invalidateViews();
                    return true;
                }

                return false;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void updateLayout() {
        super.updateLayout();

        if (columns == null)
            return;

        // The last column is expanded only when the setting is on and no column is hidden. Any
        // hidden column disables the expansion.
        if (!EspiroApplication.getInstance().getSettings().isExpandLastColumn())
            return;

        if (!ArrayUtils.all(columns, new ItemPredicate<ColumnHeader>() {
            @Override
            public boolean apply(ColumnHeader item) {
                return !item.isHidden();
            }
        }))
            return;

        final float displayDensity = EspiroApplication.getInstance().getApplicationContext().getResources().getDisplayMetrics().density;

        // The sum of the visible column widths in device pixels.
        int columnsWidth = 0;

        for (ColumnHeader item : columns) {
            if (!item.isHidden())
                columnsWidth += ScreenUtils.scaleToDevice((int) (item.getWidth() * displayDensity));
        }

        // Both widths are compared in device pixels.
        final int controlWidth = ScreenUtils.scaleToDevice(getWidth());

        // When the control is more than 1 px wider, the first visible column wider than 1 px grows
        // by the difference minus 1. With control 500, columns 120 and 180, the first becomes 319
        // device px before converting back.
        if (controlWidth - 1 > columnsWidth) {
            final ColumnHeader column = ArrayUtils.find(columns, new ItemPredicate<ColumnHeader>() {
                @Override
                public boolean apply(ColumnHeader item) {
                    return !item.isHidden() && ScreenUtils.scaleToDevice((int) (item.getWidth() * displayDensity)) > 1;
                }
            });

            // No such column before LISTCTRL_DEF has defined one (ADDLISTCTRL lays out first).
            if (column == null)
                return;

            final int currentColumnWidth = ScreenUtils.scaleToDevice((int) (column.getWidth() * displayDensity));
            final int difference = controlWidth - columnsWidth;

            // The new width is converted back to stored units by the reverse of the conversion
            // used in addColumn.
            column.setWidth((int) (ScreenUtils.scaleFromDevice(currentColumnWidth + difference - 1) / displayDensity));
        }
    }

    @Override
    protected void applyFont() {

        // The font affects both the cell size and the header metrics.
        if (adapter != null)
            adapter.setCellSize(getFontWidth(), getFontHeight());

        final ListTableView view = getView();

        if (view != null)
            view.setHeaderMetrics(getFontWidth(), getFontHeight());
    }

    @Override
    protected void onWindowTextChanged() {
    }

    @Override
    public boolean handleMessage(final Context context, final Command message, final boolean isTopMost) {

        switch (message.getType()) {
            case LISTCTRL_DEF:
                if (message.getLong(0) == getWindowId()) {
                    // Column, row count and row messages are queued through MainThreadRunner,
                    // because they change the adapter and the view.
                    MainThreadRunner.invoke(() -> defineColumnAsync(message, context), true);
                    return true;
                }
                break;

            case LISTCTRL_ROWCNT:
                if (message.getLong(0) == getWindowId()) {
                    MainThreadRunner.invoke(() -> createAdapterAsync(context, message), true);

                    return true;
                }
                break;

            case LISTCTRL_RD:
                if (message.getLong(0) == getWindowId()) {
                    MainThreadRunner.invoke(() -> loadRowsAsync(context, message, isTopMost), true);
                    return true;
                }
                break;

            case LISTCTRL_SELROWCHANGE:
                if (message.getLong(0) == getWindowId()) {
                    // The previous row is unchecked first. The new index is stored even when it is
                    // out of range, and in that case no row is checked.
                    if (getView() != null && adapter != null && adapter.getCount() > selectedRow && selectedRow >= 0)
                        getView().setItemChecked((int) selectedRow, false);

                    selectedRow = message.getLong(1);

                    final ListTableView listView = getView();

                    if (listView != null && adapter != null && adapter.getCount() > selectedRow && selectedRow >= 0) {
                        listView.setItemChecked((int) selectedRow, true);

                        final ListView table = getView().getListView();

                        if (table != null && (table.getLastVisiblePosition() <= selectedRow || table.getFirstVisiblePosition() > selectedRow))
                            getView().getListView().setSelectionFromTop((int) selectedRow, listView.getHeight() / 2);

                        adapter.setSelectedId(selectedRow);
                    }

                    return true;
                }
                break;

            case LISTCTRL_GETSELROWIDX:
                if (message.getLong(0) == getWindowId()) {
                    final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

                    if (communicationService != null)
                        communicationService.sendMessage(new Command(CommandType.LISTCTRL_SELROWIDX, getWindowId(), selectedRow));

                    return true;
                }
                break;

            case LISTCTRL_SELCALLBACK:
                if (message.getLong(0) == getWindowId()) {
                    // Any positive value turns notifications on, and 0 or a negative value turns
                    // them off.
                    notifySelection = message.getInt(1) > 0;
                    return true;
                }
                break;

            case LISTCTRL_BIND:
                if (message.getLong(0) == getWindowId()) {
                    textTargetId = message.getLong(1);
                    textFormat = message.getString(2);
                    formatColumn = message.getInt(3);
                    // The bound window gets the current selection's text at once, not only on the
                    // next selection change.
                    updateWindowText();

                    return true;
                }
                break;

            case LISTCTRL_ROWHEIGHT:
                if (message.getLong(0) == getWindowId()) {
                    // Unlike the other cases, this one does not return true, so the message also
                    // reaches the base class.
                    rowHeight = message.getInt(1) / 15;

                    if (rowHeight < 1)
                        rowHeight = 1;

                    if (adapter != null)
                        adapter.setCellMaxLines(rowHeight);
                }
                break;

            default:
                break;
        }

        return super.handleMessage(context, message, isTopMost);
    }

    @Override
    public void requestFocus() {

        if (getView() != null && getView().getListView() != null && (getView().getListView().isFocusable() || getView().getListView().isFocusableInTouchMode())) {
            getView().getListView().requestFocus();
        }
    }

    @Override
    protected ListTableView createView(final RelativeLayout parent) {
        final ListTableView result = new ListTableView(parent.getContext());

        result.setHeaderMetrics(getFontWidth(), getFontHeight());

        focusListener = new View.OnFocusChangeListener() {

            @Override
            public void onFocusChange(final View view, final boolean hasFocus) {
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

                if (hasFocus) {

                    if (communicationService != null)
                        communicationService.sendMessage(new Command(CommandType.FOCUS, getWindowId()));

                    if (getParent() instanceof DialogWindow)
                        ((DialogWindow) getParent()).setFocusedWindowId(getWindowId());
                }
            }
        };

        // The list must be focusable in touch mode so it can take focus, and the listener can then
        // report FOCUS and update the dialog's focused window.
        result.getListView().setFocusable(true);
        result.getListView().setFocusableInTouchMode(true);
        result.getListView().setOnFocusChangeListener(focusListener);

        // Single choice mode lets setItemChecked mark exactly one row.
        result.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        result.setOnItemClickListener(this);
        result.setOnItemSelectedListener(this);
        result.setHeaderMetrics(getFontWidth(), getFontHeight());

        return result;
    }

    @Override
    protected void onLayoutComplete() {
        super.onLayoutComplete();
        // An adapter created before the view existed is bound to the view here, once layout is
        // complete.
        refreshAdapter();
    }

    @Override
    public boolean isFocusable() {
        return getView() != null && getView().getListView() != null && (getView().getListView().isFocusable() || getView().getListView().isFocusableInTouchMode());
    }

    @Override
    protected void removeView() {
        getView();

        super.removeView();
    }

    @Override
    public void onItemClick(final AdapterView<?> adapterView, final View view, final int position, final long rowId) {
        // The row id, not the position, becomes the selection. The bound window and the server are
        // then told, and the rows are redrawn.
        selectedRow = rowId;
        adapter.setSelectedId(selectedRow);
        updateWindowText();

        if (notifySelection) {
            final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

            if (communicationService != null)
                communicationService.sendMessage(new Command(CommandType.LISTCTRL_SETSELROWIDX, getWindowId(), selectedRow));
        }

        getView().getListView().invalidateViews();
    }

    @Override
    public void onItemSelected(final AdapterView<?> parent, final View view, final int position, final long rowId) {
        // Unlike a click, a selection also checks the row in the view before updating the adapter.
        selectedRow = rowId;

        getView().setItemChecked((int) selectedRow, true);
        adapter.setSelectedId(selectedRow);
        updateWindowText();

        if (notifySelection) {
            final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();

            if (communicationService != null)
                communicationService.sendMessage(new Command(CommandType.LISTCTRL_SETSELROWIDX, getWindowId(), selectedRow));
        }

        getView().getListView().invalidateViews();
    }

    @Override
    public void onNothingSelected(final AdapterView<?> parent) {
    }

    @Override
    public boolean hasFocus() {

        // The control has focus only when its inner ListView is focused.
        return getView() != null && getView().getListView() != null && getView().getListView().isFocused();
    }
}
