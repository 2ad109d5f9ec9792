/*
 * Session screen between the server protocol and the views. setupContentView binds the dialog
 * container, the menu and the OK and Cancel buttons. handleMessage handles the alert commands
 * itself and passes everything else to the application's WidgetStack, whose top DialogWindow the
 * buttons, the scanner hook and the focus helper all read. Presses and scans go back to the server
 * through the application's CommunicationService, and each handler does nothing when the service
 * or a top dialog is missing. scanTarget is the only state shared between setScanTarget and
 * onScanned.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.List;

import app.background.Command;
import app.background.CommandType;
import app.support.ScreenUtils;
import app.util.ArrayUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.dialog.AlertConfirmDialog;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.custom.CustomMenu;
import pl.teltenor.espiro.kolektor.widget.server.Control;
import pl.teltenor.espiro.kolektor.widget.server.DialogWindow;
import pl.teltenor.espiro.kolektor.widget.server.EditControl;
import pl.teltenor.espiro.kolektor.widget.server.WidgetStack;

/**
 * Screen of a session: shows the top server dialog of the widget stack, its OK and Cancel
 * buttons and the server menu. Server commands reach it through handleMessage; alerts and confirms
 * open an AlertConfirmDialog, everything else goes to the widget stack.
 */
public class DesktopFragment extends BaseFragment {

    /**
     * These views stay null until setupContentView runs, so the getters can return null before
     * then.
     */
    private View scrollContainer;
    private RelativeLayout container;
    private CustomMenu menu;
    private Button okButton;
    private Button cancelButton;
    /**
     * Window id of the edit field whose scan button was pressed, -1 when none waits for a code.
     */
    private long scanTarget = -1;

    /**
     * Public no-argument constructor the fragment manager needs to recreate the fragment.
     */
    public DesktopFragment() {
    }

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_desktop;
    }

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup parent, Bundle savedInstanceState, View contentView) {
        scrollContainer = contentView.findViewById(R.id.desktop_scroll);
        container = contentView.findViewById(R.id.desktop_container);
        menu = contentView.findViewById(R.id.desktop_menu);
        okButton = contentView.findViewById(R.id.desktop_ok);
        cancelButton = contentView.findViewById(R.id.desktop_cancel);
        okButton.setOnClickListener(this::onOkClick);
        cancelButton.setOnClickListener(this::onCancelClick);
        return super.setupContentView(inflater, parent, savedInstanceState, contentView);
    }

    /**
     * Returns false for a command neither the dialogs nor the stack take, so MainActivity can
     * handle it.
     */
    public boolean handleMessage(Command message) {
        // ALERT2 and CONFIRM1 both open a dialog and ALERTDONE closes every open one; any other
        // type falls through to the stack.
        switch (message.getType()) {
            case ALERT2:
            case CONFIRM1:
                showAlert(message);
                return true;
            case ALERTDONE:
                closeAlerts();
                return true;
            default:
                break;
        }
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        // A missing widget stack counts as not handled, so the caller gets false.
        return ws != null && ws.handleMessage(message);
    }

    /**
     * Arguments: 0 text, 1 title, 2 background and 3 text colour (0 keeps the default), as in
     * SNACKBAR. The dialog stays until ALERTDONE.
     */
    private void showAlert(Command message) {
        // Without an attached fragment there is no fragment manager to show the dialog with, so
        // the alert is dropped.
        if (!isAdded()) return;
        // A zero colour and a missing argument both leave null, the default; with three arguments
        // only the background can be set.
        Integer bgColor = message.getArgCount() > 2 && message.getInt(2) != 0 ? ScreenUtils.toAndroidColor(message.getInt(2)) : null;
        Integer fgColor = message.getArgCount() > 3 && message.getInt(3) != 0 ? ScreenUtils.toAndroidColor(message.getInt(3)) : null;
        // The dialog carries the top window's id, narrowed from long to int.
        int id = (int) EspiroApplication.getInstance().getWidgetServer().topId();
        // Argument 1 is the title and argument 0 the text for both kinds of dialog.
        AlertConfirmDialog dialog = message.getType() == CommandType.CONFIRM1
                ? AlertConfirmDialog.createConfirm(id, message.getString(1), message.getString(0), bgColor, fgColor)
                : AlertConfirmDialog.createAlert(id, message.getString(1), message.getString(0), bgColor, fgColor);
        dialog.showFromFragment(this);
    }

    private void closeAlerts() {
        if (!isAdded()) return;
        // Every AlertConfirmDialog in the parent manager is dismissed, not just the newest;
        // allowing state loss lets this run even after the state has been saved.
        for (Fragment f : getParentFragmentManager().getFragments()) {
            if (f instanceof AlertConfirmDialog) {
                ((AlertConfirmDialog) f).dismissAllowingStateLoss();
            }
        }
    }

    /**
     * What the Enter key sends for the top dialog (DialogWindow.onKeyUp).
     */
    private void onOkClick(View v) {
        DialogWindow top = EspiroApplication.getInstance().getWidgetServer().top();
        CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
        if (top == null || service == null) return;
        // DIALOGOKPRESSED is sent through sendUnlessRepeated only when the dialog shows OK;
        // DIALOGKEY with 10 is sent on every press.
        if (top.isOkVisible()) {
            service.sendUnlessRepeated(new Command(CommandType.DIALOGOKPRESSED, top.getWindowId()));
        }
        service.sendMessage(new Command(CommandType.DIALOGKEY, top.getWindowId(), 10));
    }

    /**
     * What Back sends for the top dialog.
     */
    private void onCancelClick(View v) {
        DialogWindow top = EspiroApplication.getInstance().getWidgetServer().top();
        // top.cancel() runs only while a service exists; with none, the press does nothing.
        if (top != null && EspiroApplication.getInstance().getCommunicationService() != null) {
            top.cancel();
        }
    }

    /**
     * Scanner hook: a scanned code goes into the edit field whose scan button asked for it, else to
     * the server as SCANREADY with the top dialog's id. False when no dialog is open.
     */
    @Override
    public boolean onScanned(String code) {
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
        if (ws == null || ws.top() == null) return false;
        // scanTarget is cleared before it is used, so one scan button press routes exactly one
        // code, even when its window no longer exists.
        Control target = scanTarget >= 0 ? ws.findWidget(scanTarget) : null;
        scanTarget = -1;
        if (target instanceof EditControl) {
            // INTERNAL_SETWINDOWTEXT updates the local control, and SETWINDOWTEXT then tells the
            // server when a service exists.
            ws.handleMessage(new Command(CommandType.INTERNAL_SETWINDOWTEXT, target.getWindowId(), code));
            if (service != null) {
                service.sendMessage(new Command(CommandType.SETWINDOWTEXT, target.getWindowId(), code));
            }
        } else if (service != null) {
            // With no pending scan button, a code scanned while window 7 is on top is sent as
            // SCANREADY with 7 and the code.
            service.sendMessage(new Command(CommandType.SCANREADY, ws.topId(), code));
        }
        // True even when no service could send the code, because a dialog was open.
        return true;
    }

    /**
     * A negative id clears the pending target, since onScanned treats only ids of 0 and above as a
     * window.
     */
    public void setScanTarget(long windowId) {
        this.scanTarget = windowId;
    }

    /**
     * Moves focus to the first focusable control of the top dialog, in the order DialogWindow
     * moves focus (by top, then left), once the views are laid out.
     */
    public void scheduleFocusFirstControl() {
        // Before setupContentView there is no container to post to.
        if (container == null) return;
        // The top dialog is looked up when the posted task runs, so a dialog replaced in between
        // is the one that gets focus.
        container.post(() -> {
            DialogWindow top = EspiroApplication.getInstance().getWidgetServer().top();
            if (top == null) return;
            List<Control> focusable = ArrayUtils.filter(top.getChildren(), Control::isFocusable);
            // Sorted by left first and then by top; because the sort is stable, ties in top keep
            // left order, so (top 0, left 5) and (top 0, left 2) give the left-2 control first.
            List<Control> ordered = ArrayUtils.sortBy(ArrayUtils.sortBy(focusable, Control::getLeft), Control::getTop);
            Control first = ArrayUtils.first(ordered);
            // A dialog without a focusable control leaves focus where it is.
            if (first != null) {
                first.requestFocus();
            }
        });
    }

    public RelativeLayout getContainer() {
        return container;
    }

    public View getScrollContainer() {
        return scrollContainer;
    }

    public CustomMenu getMenu() {
        return menu;
    }

    public void setOkVisible(boolean visible) {
        // Before the view exists the button is null and the call is ignored.
        if (okButton != null) {
            okButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void setCancelVisible(boolean visible) {
        if (cancelButton != null) {
            cancelButton.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }
}
