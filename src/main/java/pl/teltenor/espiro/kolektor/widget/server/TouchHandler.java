/*
 * Watches the server's input commands and turns them into the enabled state of every view in the
 * stack fragment's container. The flag lasts until RESUMEINPUT or reset. update has to run again
 * when the container's views change, since views added later are not disabled by this class on
 * their own.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.view.View;
import android.view.ViewGroup;

import app.background.Command;

/**
 * Keeps touch input away from the dialog's controls while the server has input suspended
 * (SUSPENDINPUT until RESUMEINPUT). It only watches these commands; the stack still handles them.
 */
public class TouchHandler {
    private final WidgetStack owner;
    private boolean blocked = false;

    public TouchHandler(WidgetStack owner) {
        this.owner = owner;
    }

    public boolean handleMessage(Command message) {
        switch (message.getType()) {
            case SUSPENDINPUT:
                blocked = true;
                update();
                break;
            case RESUMEINPUT:
                blocked = false;
                update();
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Applies the state to the views now in the fragment's container, e.g. after the top dialog
     * changed.
     */
    public void update() {
        // With no fragment or container nothing is changed; the flag is still kept for the next
        // update.
        if (owner.getFragment() == null) return;
        ViewGroup container = owner.getFragment().getContainer();
        if (container == null) return;
        for (int i = 0; i < container.getChildCount(); i++) {
            setEnabled(container.getChildAt(i), !blocked);
        }
    }

    // A control's view may be a layout (an edit field with its buttons), so its children too.
    private static void setEnabled(View view, boolean enabled) {
        view.setEnabled(enabled);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                setEnabled(((ViewGroup) view).getChildAt(i), enabled);
            }
        }
    }

    public void reset() {
        // Re-enables the current views even if no RESUMEINPUT arrived.
        blocked = false;
        update();
    }
}
