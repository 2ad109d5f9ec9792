/*
 * Shows a message-or-question dialog for the `ALERT` and `CONFIRM` flows and reports the user's
 * answer as a `Command` through the application's communication service. The static factories put
 * everything in the fragment arguments, and the "data" string stored there decides which commands
 * the key handler and the button callbacks send. The key handler records each character on
 * key-down and only acts on key-up, so a key released without a matching press can be ignored. The
 * key listener is attached only while the fragment is resumed. A long press on the dialog text
 * opens the emergency dialog.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.background.Command;
import app.background.CommandType;

import java.util.LinkedList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

import app.support.TextAppearanceUtils;

/**
 * Extends the yes/no/cancel base with hardware-key answers and an emergency long-press; the "data"
 * argument (`ALERT` or `CONFIRM`) picks the behaviour everywhere.
 */
public class AlertConfirmDialog extends YesNoCancelDialog implements DialogInterface.OnKeyListener {

    /**
     * Characters whose key-down has been seen and whose key-up has not. Each character is held at
     * most once, because `onKey` adds it only if absent.
     */
    private final List<Integer> pressedKeys = new LinkedList<>();

    /**
     * Builds the dialog purely from a Bundle, so the settings survive fragment re-creation.
     * Colours that are null or 0 are left out of the Bundle, so the dialog keeps its default
     * colours for them. The "data" string is stored as given, and `autoClose` is always false.
     */
    public static AlertConfirmDialog create(int dialogId, String title, String text, int mode, String data, Integer bgColor, Integer fgColor) {
        AlertConfirmDialog dialog = new AlertConfirmDialog();
        Bundle arg = new Bundle();

        arg.putInt("id", dialogId);
        arg.putString("title", title);
        arg.putString("text", text);
        arg.putInt("buttons", mode);

        if (bgColor != null && bgColor != 0) {
            arg.putInt("bgColor", bgColor);
        }

        if (fgColor != null && fgColor != 0) {
            arg.putInt("fgColor", fgColor);
        }

        arg.putString("data", data);

        arg.putBoolean("autoClose", false);

        dialog.setArguments(arg);

        return dialog;
    }

    /**
     * Alert variant: passes mode 3 and data `ALERT`, which makes `onKey` and `onPositiveClicked`
     * send `ALERTCLOSE`.
     */
    public static AlertConfirmDialog createAlert(int dialogId, String title, String text, Integer bgColor, Integer fgColor) {
        return create(dialogId, title, text, 3, "ALERT", bgColor, fgColor);
    }

    /**
     * Confirm variant: passes mode 5 and data `CONFIRM`, which makes key 1 or positive send
     * `CONFIRMOK` and key 2 or negative send `CONFIRMNO`.
     */
    public static AlertConfirmDialog createConfirm(int dialogId, String title, String text, Integer bgColor, Integer fgColor) {
        return create(dialogId, title, text, 5, "CONFIRM", bgColor, fgColor);
    }

    /**
     * Long-click handler set in `onShow`; it returns true so the long press is consumed after the
     * emergency dialog opens.
     */
    private boolean showEmergencyDialog(View v) {
        EmergencyDialog.createEmergencyDialog(getContext()).show();
        return true;
    }

    @Override
    protected String getDialogTag() {
        return "pl.teltenor.espiro.kolektor.dialog.YesNoCancelEspiroDialog";
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        Command cmd = null;
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            final char ch = (char) event.getUnicodeChar();

            // Guarding the add keeps one entry per character, so one `remove` on key-up clears it
            // even if key-down repeated.
            if (!pressedKeys.contains((int)ch)) {
                pressedKeys.add((int)ch);
            }

            // The answer keys are consumed on key-down, so nothing else reacts to the press before
            // the key-up decides.
            if ("CONFIRM".equals(getArguments().getString("data"))) {
                if (ch == '1' || ch == '2') {
                    return true;
                }
            } else if ("ALERT".equals(getArguments().getString("data"))) {
                if (ch == ' ' || ch == '1') {
                    return true;
                }
            }

        } else if (event.getAction() == KeyEvent.ACTION_UP) {
            char ch = (char)event.getUnicodeChar();

            // With key verification on, a key-up whose key-down never reached this dialog is
            // passed through unanswered. An example is a key pressed before the dialog appeared.
            if (EspiroApplication.getInstance().getSettings().isVerifyKeyPresses() && !pressedKeys.contains((int)ch)) {
                return false;
            }

            // The cast to `Integer` selects `remove(Object)`, so the character itself is removed
            // rather than the element at that index.
            pressedKeys.remove((Integer)(int)ch);

            if ("CONFIRM".equals(getArguments().getString("data"))) {
                if (ch == '1') {
                    cmd = new Command(CommandType.CONFIRMOK);
                } else if (ch == '2') {
                    cmd = new Command(CommandType.CONFIRMNO);
                }
            } else if ("ALERT".equals(getArguments().getString("data"))) {
                if (ch == ' ' || ch == '1') {
                    cmd = new Command(CommandType.ALERTCLOSE);
                }
            }
        }

        if (cmd != null) {
            EspiroApplication.getInstance().getCommunicationService().sendMessage(cmd);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onPause() {
        // Detaching the key listener while paused means keys pressed while the fragment is not in
        // front send no commands; `onResume` reattaches it.
        if (getDialog() != null) {
            getDialog().setOnKeyListener(null);
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getDialog() != null) {
            getDialog().setOnKeyListener(this);
        }
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog alert = (AlertDialog) dialog;
        Window window = alert.getWindow();

        // Look for a text view to attach the long-click handler to
        View view = TextAppearanceUtils.findChildOfType(window.getCurrentFocus(), TextView.class);
        if (view == null)
            view = window.findViewById(android.R.id.title);
        if (view == null)
            view = window.findViewById(android.R.id.message);

        if (view != null) {
            view.setOnLongClickListener(this::showEmergencyDialog);
        }

        super.onShow(dialog);
    }

    @Override
    protected int getRequestCode() {
        return 129;
    }

    @Override
    protected int getNoLabelRes() {
        return R.string.confirm_no;
    }

    @Override
    protected int getYesLabelRes() {
        return R.string.confirm_yes;
    }

    @Override
    protected void onNegativeClicked() {
        // Only `CONFIRM` answers no; for `ALERT` the negative button sends nothing. The base
        // handling always runs afterwards.
        Command cmd = null;
        if ("CONFIRM".equals(getArguments().getString("data"))) {
            cmd = new Command(CommandType.CONFIRMNO);
        }
        if (cmd != null) {
            EspiroApplication.getInstance().getCommunicationService().sendMessage(cmd);
        }
        super.onNegativeClicked();
    }

    @Override
    protected void onPositiveClicked() {
        // The command is sent before the base class handles the click, so the answer goes out
        // whatever the base class then does with the dialog.
        Command cmd = null;
        if ("CONFIRM".equals(getArguments().getString("data"))) {
            cmd = new Command(CommandType.CONFIRMOK);
        } else if ("ALERT".equals(getArguments().getString("data"))) {
            cmd = new Command(CommandType.ALERTCLOSE);
        }
        if (cmd != null) {
            EspiroApplication.getInstance().getCommunicationService().sendMessage(cmd);
        }
        super.onPositiveClicked();
    }
}
