/*
 * Represents a top-level dialog that owns a list of child controls, creates them from ADD commands
 * and forwards keyboard input to the remote side as commands. It has no Android view of its own.
 * Instead, createView configures the shared DesktopFragment (title, background, OK and cancel
 * buttons) and attaches every child to the container. Visual updates reach the screen only while
 * this dialog is the top of the WidgetStack. focusedWindowId, set by children through
 * requestFocus, tells the key handlers which child receives keys and where arrow navigation
 * starts. It also answers scanner commands by switching the global ScannerManager and echoing the
 * command with the id of the owning layer.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import java.util.LinkedList;
import java.util.List;

import app.background.Command;
import app.background.CommandType;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.fragment.DesktopFragment;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import scanner.ScannerManager;
import app.util.ArrayUtils;

public class DialogWindow extends ViewControl<View> {
    private static final long serialVersionUID = 1735L;
    /**
     * Each child's Control constructor adds the child to this list. A LinkedList keeps insertion
     * order, which is also the order in which the base handler offers commands to children.
     */
    private final List<Control> children;
    private boolean cancelVisible = true;
    /**
     * -1 means no control has focus. The key handlers treat any value above 0 as a recorded focus,
     * and attachTo treats any value below 0 as none.
     */
    private long focusedWindowId = -1;
    private boolean okVisible = true;
    /**
     * Last scanner state this dialog set; reported back by the SCANNER command.
     */
    private boolean scannerOn = false;

    public DialogWindow(final long windowId) {
        super(windowId, null);
        children = new LinkedList<>();
    }

    private void attachControl(final Control c, final RelativeLayout container) {
        c.attachTo(container);
    }

    /**
     * Moves focus to the focusable child after current in the sorted order, wrapping to the first,
     * and returns false only when there are no children or none is focusable. The last sort is by
     * top position. With three focusable children and current at index 2, the index wraps to 0; a
     * current that is not in the list (indexOf gives -1) also goes to 0.
     */
    private boolean focusNext(final Control current) {
        final List<Control> controls = getChildren();
        if (controls != null && controls.size() != 0) {

            // filter all focusable controls
            final List<Control> focusable = ArrayUtils.filter(controls, DialogWindow::isFocusableForward);

            if (focusable == null || focusable.size() == 0) {
                return false;
            }

            // order by left position, then by top position
            List<Control> lefts = ArrayUtils.sortBy(focusable, DialogWindow::getLeftForward);
            List<Control> tops = ArrayUtils.sortBy(lefts, DialogWindow::getTopForward);
            int index = tops.indexOf(current);
            if (index >= 0 && index < tops.size() - 1) {
                index = index + 1;
            } else {
                // wrap around to the first control
                index = 0;
            }
            final Control control = tops.get(index);
            control.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Works like focusNext in reverse: index 0 and a current that is not found (-1) both become
     * size, so get(size - 1) picks the last control. With three focusable children and current at
     * 0, focus goes to index 2.
     */
    private boolean focusPrevious(final Control current) {
        final List<Control> controls = getChildren();
        if (controls != null && controls.size() != 0) {

            // filter all focusable controls
            final List<Control> focusable = ArrayUtils.filter(controls, DialogWindow::isFocusableBackward);

            if (focusable == null || focusable.size() == 0) {
                return false;
            }

            // order by left position, then by top position
            List<Control> lefts = ArrayUtils.sortBy(focusable, DialogWindow::getLeftBackward);
            List<Control> tops = ArrayUtils.sortBy(lefts, DialogWindow::getTopBackward);
            int index = tops.indexOf(current);
            // wrap around to the last control
            if (index <= 0) {
                index = tops.size();
            }
            final Control control = tops.get(index - 1);
            control.requestFocus();
            return true;
        }
        return false;
    }

    /**
     * Hides the soft keyboard using the window token of the activity's root view; each step is
     * skipped when the widget server, fragment, activity or input service is missing.
     */
    private void hideKeyboard() {
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        if (ws != null) {
            final Fragment f = ws.getFragment();
            if (f != null && f.getActivity() != null) {
                InputMethodManager imm =
                    (InputMethodManager)f.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null) {
                    imm.hideSoftInputFromWindow(f.
                        getActivity().
                        getWindow().
                        getDecorView().
                        getRootView().
                        getWindowToken(),
                        0
                    );
                }
            }
        }
    }

    /**
     * These static helpers serve as the filter and sort keys for focusNext.
     */
    private static boolean isFocusableForward(Control c) {
        return c.isFocusable();
    }

    private static Integer getLeftForward(Control c) {
        return c.getLeft();
    }

    private static Integer getTopForward(Control c) {
        return c.getTop();
    }

    /**
     * Backward variants used by focusPrevious.
     */
    private static boolean isFocusableBackward(Control c) {
        return c.isFocusable();
    }

    private static Integer getLeftBackward(Control c) {
        return c.getLeft();
    }

    private static Integer getTopBackward(Control c) {
        return c.getTop();
    }

    /**
     * Matches the child whose id equals the recorded focus; onKeyDown uses it, and
     * isInFocusedWindowPrev does the same for onKeyUp.
     */
    private boolean isInFocusedWindow(Control c) {
        return c.getWindowId() == getFocusedWindowId();
    }

    private boolean isInFocusedWindowPrev(Control c) {
        return c.getWindowId() == getFocusedWindowId();
    }

    @Override
    protected void onDrawStyleChanged() {
        // nothing to do
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // With a focus recorded, keys go to that child. Up and down first re-request Android focus
        // on it if it lost focus and focus interception is on. With arrow interception on they are
        // then consumed on key down, and navigation happens in onKeyUp.
        if (getFocusedWindowId() > 0) {
            final Control focused = ArrayUtils.first(ArrayUtils.filter(this.children, (Control c) -> this.isInFocusedWindow(c)));
            if (!focused.hasFocus() && focused.isFocusable()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (EspiroApplication.getInstance().getSettings() != null) {
                        if (EspiroApplication.getInstance().getSettings().isTryFocusIntercept()) {
                            focused.requestFocus();
                        }
                    }
                }
            }
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                if (EspiroApplication.getInstance().getSettings() != null) {
                    if (EspiroApplication.getInstance().getSettings().isInterceptArrowKeys()) {
                        // consume navigation events
                        return true;
                    }
                }
            }
            // Otherwise the child's own onKeyDown result decides whether the key is consumed.
            return focused.onKeyDown(keyCode, event);
        } else {
            // first focusable
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // With no recorded focus, an up or down key that finds any focusable child
                // schedules focusing the first control when restore is enabled. It still returns false, so
                // the key is not consumed.
                if (ArrayUtils.anyMatch(getChildren(), Control::isFocusable)) {
                    if (EspiroApplication.getInstance().getSettings() != null) {
                        if (EspiroApplication.getInstance().getSettings().isTryFocusIntercept()) {
                            WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
                            if (ws != null) {
                                DesktopFragment f = ws.getFragment();
                                if (f != null) {
                                    f.scheduleFocusFirstControl();
                                }
                            }
                        }
                    }
                    return false;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onKeyUp(final int keyCode, final KeyEvent event) {
        // Same focused-child lookup as in onKeyDown; on key up, the arrow keys are the ones that
        // move focus.
        if (getFocusedWindowId() > 0) {
            final Control focused = ArrayUtils.first(ArrayUtils.filter(this.children, (Control c) -> this.isInFocusedWindowPrev(c)));
            if (!focused.hasFocus() && focused.isFocusable()) {
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                    if (EspiroApplication.getInstance().getSettings() != null) {
                        if (EspiroApplication.getInstance().getSettings().isTryFocusIntercept()) {
                            focused.requestFocus();
                        }
                    }
                }
            }
            // use dpad to move focus, if not handled by the control
            if ((keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP)) {
                // With arrow interception on, up and down are always consumed. They are ignored
                // while the widget server is suspended; otherwise they go to the focused child
                // and, if it does not handle them, move focus through focusNext or focusPrevious.
                if (EspiroApplication.getInstance().getSettings() != null && EspiroApplication.getInstance().getSettings().isInterceptArrowKeys()) {
                    if (EspiroApplication.getInstance().getWidgetServer() != null && EspiroApplication.getInstance().getWidgetServer().isSuspended()) {
                        return true;
                    }
                    if (!focused.onKeyUp(keyCode, event)) {
                        if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN) {
                            focusNext(focused);
                        } else if (keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                            focusPrevious(focused);
                        }
                    }
                    return true;
                }
            }
            // Any other key the focused child handles ends here, so it is not also sent as
            // DIALOGKEY.
            if (focused.onKeyUp(keyCode, event)) {
                return true;
            }
        } else {
            // first focusable
            if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN || keyCode == KeyEvent.KEYCODE_DPAD_UP) {
                // Without a recorded focus, key up likewise only schedules focusing the first
                // control, and the key then continues to character reporting below.
                if (ArrayUtils.anyMatch(getChildren(), Control::isFocusable)) {
                    if (EspiroApplication.getInstance().getSettings() != null) {
                        if (EspiroApplication.getInstance().getSettings().isTryFocusIntercept()) {
                            WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
                            if (ws != null) {
                                DesktopFragment f = ws.getFragment();
                                if (f != null) {
                                    f.scheduleFocusFirstControl();
                                }
                            }
                        }
                    }
                }
            }
        }

        // getUnicodeChar gives 0 for keys without a character, so those keys are not reported.
        char ch = (char)event.getUnicodeChar();
        if (ch > 0) {
            // Ctrl combinations are not sent to the remote side; Ctrl+2 also reconnects.
            if (event.isCtrlPressed()) {
                if (ch == '2') {
                    // 2 for reconnect
                    EspiroApplication.getInstance().getCommunicationService().connect();
                }
                return false;
            }
            // 10 is the line feed that Enter produces. With OK visible, it first reports an OK
            // press through sendUnlessRepeated and hides the keyboard, and the key is then still
            // sent as DIALOGKEY like any other character.
            if (ch == 10) {
                if (isOkVisible()) {
                    EspiroApplication.getInstance().getCommunicationService().sendUnlessRepeated(new Command(
                        CommandType.DIALOGOKPRESSED,
                        getWindowId()
                    ));
                    hideKeyboard();
                }
            }
            EspiroApplication.getInstance().getCommunicationService().sendMessage(new Command(
                CommandType.DIALOGKEY,
                getWindowId(), (int)ch
            ));

        }

        // After reporting a character, key up returns false, so the event stays unconsumed.
        return false;
    }

    @Override
    protected void onWindowTextChanged() {
        // The activity title changes only while this dialog is the topmost layer. Otherwise the
        // text is just stored, and createView applies it when the dialog is attached.
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        if (ws.getFragment() != null) {
            if (ws.topId() == getWindowId()) {
                ws.getFragment().getActivity().setTitle(getWindowText());
            }
        }
    }

    @Override
    public boolean handleMessage(Context context, final Command cmd, final boolean active) {
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        switch (cmd.getType()) {
            case ADDSTATIC:
            case ADDBUTTON:
            case ADDEDIT:
            case ADDBITMAP:
            case ADDLISTCTRL:
            case ADDPROGRESSBAR:
            case ADDCHECKBOX: {
                // Argument 1 names the dialog that receives the new control, argument 0 is the
                // control's id, arguments 2 to 5 are its bounds and argument 6 is its text. The
                // control joins the child list in its constructor.
                if (getWindowId() == cmd.getLong(1)) {
                    Control control;
                    switch (cmd.getType()) {
                        case ADDSTATIC: {
                            control = new StaticControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDBUTTON: {
                            control = new ButtonControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDBITMAP: {
                            control = new BitmapControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDPROGRESSBAR: {
                            control = new ProgressBarControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDLISTCTRL: {
                            control = new ListControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDEDIT: {
                            control = new EditControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        case ADDCHECKBOX: {
                            control = new CheckBoxControl(cmd.getLong(0), DialogWindow.this);
                            break;
                        }
                        default: {
                            control = null;
                        }
                    }
                    control.setBounds(cmd.getInt(2),
                        cmd.getInt(3),
                        cmd.getInt(4),
                        cmd.getInt(5)
                    );
                    control.setWindowText(cmd.getString(6));
                    // The new control gets a view at once only when this dialog is on top;
                    // otherwise createView attaches it with the other children later.
                    if (ws.getFragment() != null) {
                        if (ws.topId() == getWindowId()) {
                            attachControl(control, ws.getFragment().getContainer());
                        }
                    }
                }
                return true;
            }
            case SETFIRSTCTLFOCUS: {
                // Only the active dialog schedules focusing of the first control; the command is
                // consumed either way.
                if (active) {
                    DesktopFragment f = ws.getFragment();
                    if (f != null) {
                        f.scheduleFocusFirstControl();
                    }
                }
                return true;
            }
            case DLGSHOWOK:
            case DLGHIDEOK: {
                if (cmd.getLong(0) == getWindowId()) {
                    // The flag is stored even when the dialog is inactive, so createView can apply
                    // it when the dialog is attached.
                    this.okVisible = cmd.getType() == CommandType.DLGSHOWOK;
                    if (active) {
                        DesktopFragment f = ws.getFragment();
                        if (f != null) {
                            f.setOkVisible(this.okVisible);
                        }
                    }
                }
                // falls through
            }
            case DLGSHOWCANCEL:
            case DLGHIDECANCEL: {
                // The extra type check is needed because the OK cases fall through into this
                // block.
                if (cmd.getLong(0) == getWindowId()
                        && (cmd.getType() == CommandType.DLGSHOWCANCEL || cmd.getType() == CommandType.DLGHIDECANCEL)) {
                    this.cancelVisible = cmd.getType() == CommandType.DLGSHOWCANCEL;
                    if (active) {
                        DesktopFragment f = ws.getFragment();
                        if (f != null) {
                            f.setCancelVisible(this.cancelVisible);
                        }
                    }
                }
                // falls through
            }
            case DELCONTROL: {
                // Removes the first child whose id is in argument 0 and destroys its view. If that
                // child held the recorded focus, focus resets to -1 so key handling no longer
                // looks it up. After the break, the command still goes on to
                // Control.handleMessage.
                Control todel = null;
                for (Control control : getChildren()) {
                    if (control.getWindowId() == cmd.getLong(0)) {
                        todel = control;
                        break;
                    }
                }
                if (todel != null) {
                    getChildren().remove(todel);
                    todel.destroy();
                    if (focusedWindowId == todel.getWindowId()) {
                        focusedWindowId = -1;
                    }
                }
                break;
            }
            case SCANNER: {
                // report scanner state to server
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                if (communicationService != null && ws != null) {
                    // Reports 1 or 0 from this dialog's stored scanner flag, not from
                    // ScannerManager.
                    communicationService.sendMessage(new Command(CommandType.SCANNER, this.scannerOn ? 1 : 0));
                }
                return true;
            }
            case SCANNER_ON:
            case SCANNER_OFF: {
                boolean enable = cmd.getType() == CommandType.SCANNER_ON;
                final ScannerManager scannerManager = EspiroApplication.getInstance().getScannerManager();
                // The scanner and scannerOn change only when the requested state differs from
                // ScannerManager's current one.
                if (scannerManager.isEnabled() != enable) {
                    scannerManager.setEnabled(enable);
                    this.scannerOn = enable;
                }
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                if (communicationService != null && cmd.getArgCount() > 0) {
                    long id = cmd.getLong(0);
                    Control owner;
                    // An id of -1 selects the top layer of the WidgetStack, and any other id
                    // selects the layer with that id. The command type is echoed back with that
                    // layer's id, and nothing is sent if no layer is found.
                    if (id == -1) {
                        owner = ws.top();
                    } else {
                        owner = ws.findLayer(id);
                    }
                    if (owner != null) {
                        communicationService.sendMessage(new Command(cmd.getType(), owner.getWindowId()));
                    }
                }
                return true;
            }
            case SCANNER_TRIGGER: {
                final ScannerManager scannerManager = EspiroApplication.getInstance().getScannerManager();
                // A scan starts only when the scanner is enabled and ready, and a successful start
                // is reported. The command then falls through and is echoed with the owner's id as
                // in the RFID cases, so up to two messages go out.
                if (scannerManager.isEnabled() && scannerManager.isReady()) {
                    if (scannerManager.startScan()) {
                        final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                        if (communicationService != null) {
                            communicationService.sendMessage(new Command(cmd.getType()));
                        }
                    }
                }
                // falls through
            }
            case SCANNER_UHFRFID:
            case SCANNER_UHFRFID_ON:
            case SCANNER_UHFRFID_OFF: {
                final CommunicationService communicationService = EspiroApplication.getInstance().getCommunicationService();
                if (communicationService != null && cmd.getArgCount() > 0) {
                    long id = cmd.getLong(0);
                    Control owner;
                    if (id == -1) {
                        owner = ws.top();
                    } else {
                        owner = ws.findLayer(id);
                    }
                    if (owner != null) {
                        communicationService.sendMessage(new Command(cmd.getType(), owner.getWindowId()));
                    }
                }
                return true;
            }
            default: {
                return super.handleMessage(context, cmd, active);
            }
        }
        // Reached after the DELCONTROL break, so the base handler still runs its own-id cases and
        // offers the command to the children.
        return super.handleMessage(context, cmd, active);
    }

    public long getFocusedWindowId() {
        return this.focusedWindowId;
    }

    @Override
    protected View createView(RelativeLayout container) {
        // the dialog has no own view; it sets up the fragment and attaches its children
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        // Returning null below means the base class holds no view for this dialog, and its
        // view-based methods do nothing for it. The stored background, title and button flags go
        // to the fragment instead.
        DesktopFragment fragment = ws.getFragment();
        if (fragment != null) {
            if (fragment.getScrollContainer() != null) {
                fragment.getScrollContainer().setBackgroundColor(getBackgroundColor());
            }
            if (fragment.getActivity() != null) {
                fragment.getActivity().setTitle(getWindowText());
            }
            fragment.setOkVisible(this.okVisible);
            fragment.setCancelVisible(this.cancelVisible);
        }

        // Attaching each child replays its stored state, so controls added while another dialog
        // was on top get their views here.
        for (Control c : children) {
            c.attachTo(container);
        }

        return null;
    }

    public boolean isCancelVisible() {
        return this.cancelVisible;
    }

    @Override
    protected void removeView() {
        // Only the children's views are removed; the dialog itself has no view to remove.
        for (Control control : children) {
            control.removeView();
        }
    }

    public boolean isOkVisible() {
        return this.okVisible;
    }

    public boolean isScannerOn() {
        return this.scannerOn;
    }

    @Override
    public List<Control> getChildren() {
        return this.children;
    }

    public boolean cancel() {
        // DIALOGNOPRESSED is sent through sendUnlessRepeated only while the cancel button is
        // visible. The ESC key report and the keyboard hiding happen in every case, and true is
        // always returned.
        if (this.isCancelVisible()) {
            EspiroApplication.getInstance().getCommunicationService().sendUnlessRepeated(new Command(
                CommandType.DIALOGNOPRESSED,
                getWindowId()
            ));
        }
        // 27 is the ESC character
        EspiroApplication.getInstance().getCommunicationService().sendMessage(new Command(
            CommandType.DIALOGKEY,
            getWindowId(), 27
        ));
        hideKeyboard();
        return true;
    }

    public void setFocusedWindowId(long focusedWindowId) {
        this.focusedWindowId = focusedWindowId;
    }

    @Override
    protected void applyBackground() {
        // The background color is shown on the fragment's scroll container, and only while this
        // dialog is on top; createView also applies the stored color there.
        WidgetStack ws = EspiroApplication.getInstance().getWidgetServer();
        DesktopFragment f = ws.getFragment();
        if (f != null) {
            if (this.getWindowId() == ws.topId()) {
                if (f.getScrollContainer() != null) {
                    f.getScrollContainer().setBackgroundColor(getBackgroundColor());
                }
            }
        }
    }
}
