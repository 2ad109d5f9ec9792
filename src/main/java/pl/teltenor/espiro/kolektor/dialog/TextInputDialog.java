/*
 * A non-cancelable dialog with one text field that passes its text to a listener only when OK is
 * pressed, while Cancel just dismisses. A password flag swaps in a password layout.
 * showPasswordPrompt builds on it: it grants access without asking when no settings password is
 * stored or a change is pending; otherwise it checks the entered text against the stored value and
 * reports true or false. Both static helpers focus the field 100 ms after show.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import app.support.StringUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

public class TextInputDialog extends AlertDialog {

    private final TextResultListener listener;
    private final TextView textView;

    public TextInputDialog(final Context context, final TextResultListener listener, final int title) {
        this(context, listener, title, false);
    }

    public TextInputDialog(final Context context, final TextResultListener listener, final int title, boolean password) {
        super(context);

        this.listener = listener;

        final LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(password ? R.layout.dialog_password_input : R.layout.dialog_text_input, null);

        textView = dialogView.findViewById(R.id.text1);

        setView(dialogView);

        // Set up the buttons
        setButton(BUTTON_POSITIVE, context.getText(R.string.ok), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                // The listener may be null, in which case OK simply closes the dialog.
                if (TextInputDialog.this.listener != null) {
                    TextInputDialog.this.listener.onTextEntered(textView.getText().toString());
                }
                dialog.dismiss();
            }
        });

        setButton(BUTTON_NEGATIVE, context.getText(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int whichButton) {
                dialog.dismiss();
            }
        });

        setTitle(title);
        // With both disabled the dialog closes only through OK or Cancel, so no result is lost to
        // an accidental dismiss.
        setCanceledOnTouchOutside(false);
        setCancelable(false);
    }

    private static void verifyPassword(String password, PasswordResultListener listener, String enteredPassword) {
        // A null entry fails; otherwise StringUtils.sha1Hex of the entry must equal the stored
        // password string exactly.
        boolean result = enteredPassword != null && StringUtils.sha1Hex(enteredPassword).equals(password);

        if (result) {
            // A match sets the pending flag, which makes later calls to showPasswordPrompt succeed
            // without asking again.
            EspiroApplication.getInstance().getSettings().setPasswordChangePending(result);
        }

        listener.onPasswordResult(result);
    }

    private static void focusInputField(TextInputDialog dialog) {
        dialog.textView.requestFocus();
    }

    private static void focusInputOnShow(TextInputDialog dialog) {
        dialog.textView.requestFocus();
    }

    public static void showPasswordPrompt(final Context context, final PasswordResultListener listener) {
        if (listener == null) {
            return;
        }

        final String password = EspiroApplication.getInstance().getSettings().getSettingsPassword();

        // Either condition grants access immediately, with no dialog shown.
        if (EspiroApplication.getInstance().getSettings().isPasswordChangePending() || TextUtils.isEmpty(password)) {
            listener.onPasswordResult(true);
        }
        else {
            // Cancel on this dialog never calls the listener, so callers receive no false result
            // when the user backs out.
            final TextInputDialog dialog = new TextInputDialog(context, result -> verifyPassword(password, listener, result), R.string.provide_password, true);

            dialog.show();
            // The delay lets the dialog window finish showing before the field requests focus.
            dialog.textView.postDelayed(() -> focusInputField(dialog), 100);
        }
    }

    public static void showTextInput(final Context context, final TextResultListener listener, final int title) {
        final TextInputDialog dialog = new TextInputDialog(context, listener, title);

        dialog.show();
        dialog.textView.postDelayed(() -> focusInputOnShow(dialog), 100);
    }

    public interface PasswordResultListener {
        void onPasswordResult(boolean result);
    }

    public interface TextResultListener {
        void onTextEntered(String text);
    }

}
