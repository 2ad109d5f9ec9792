/*
 * An alert dialog with a single close button that gives a caller-supplied key handler the first
 * look at every key event before normal dialog handling.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;

import androidx.appcompat.app.AlertDialog;

import pl.teltenor.espiro.kolektor.R;

public class KeyEventDialog extends AlertDialog {

    private KeyEventHandler keyEventHandler = event -> defaultKeyHandler(event);

    public KeyEventDialog(final Context context, final KeyEventHandler keyHandler, final int titleResId) {
        super(context);

        keyEventHandler = keyHandler;

        setButton(BUTTON_POSITIVE, context.getText(R.string.close), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.dismiss();
            }
        });
        setTitle(titleResId);
    }

    /**
     * Fallback that consumes nothing; the constructor replaces it with the caller's handler.
     */
    private static boolean defaultKeyHandler(final KeyEvent event) {
        return false;
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        // When the handler returns true the event is consumed and super never sees it; false lets
        // normal dialog key handling run.
        return keyEventHandler.onKey(event) || super.dispatchKeyEvent(event);
    }

    public interface KeyEventHandler {
        boolean onKey(KeyEvent event);
    }

}
