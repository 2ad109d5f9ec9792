/*
 * Offers two dialogs for a stored server entry: an edit form that validates name, host and
 * application and writes the entry back into app settings, and a QR view of the entry's JSON with
 * optional edit and delete buttons. The edit dialog keeps the original name so it can detect
 * renames, duplicate names and a change of the last selected server. Its save button is rewired
 * after show, so failed validation leaves the dialog open with field errors. Saving mutates the
 * passed ServerSettings in place, replaces it in settings and then notifies the listener.
 */
package pl.teltenor.espiro.kolektor.dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.appcompat.app.AlertDialog;

import app.background.ServerSettings;
import app.support.BarcodeGenerator;
import app.support.StringUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

public class ServerEditDialog {

    public static void showEditServerDialog(final Context context, final ServerSettings settings, final ServerSavedListener listener) {
        // Captured before any edit so validateAndSave can compare against it and remove the stored
        // record under this name.
        final String oldName = settings.getName();
        // An empty name marks an entry that is treated as new.
        final boolean isNew = TextUtils.isEmpty(settings.getName());

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        builder.setTitle(R.string.pref_main_servers_settings_edit_server);

        final View dialogView = inflater.inflate(R.layout.dialog_edit_server, null);

        builder.setView(dialogView);
        // Set up the buttons
        builder.setCancelable(false);
        // The null listener is a placeholder; the real handler is attached to the button after
        // show, replacing the default that would close the dialog on every click.
        builder.setPositiveButton(R.string.save, null);
        builder.setNegativeButton(R.string.cancel, (dialog, which) -> dismissDialog(dialog, which));

        final EditText name = dialogView.findViewById(R.id.name);
        final EditText host = dialogView.findViewById(R.id.host);
        final EditText application = dialogView.findViewById(R.id.app);
        // Fields start from the current values, so editing begins from what is stored.
        name.setText(settings.getName());
        host.setText(settings.getHost());
        application.setText(settings.getApplication());

        //NOTE: the show method of AlertDialog must be invoked before AlertDialog.getButton
        //can return not null reference (must be done before)
        final AlertDialog dialog = builder.show();

        //Open keyboard automatically
        name.postDelayed(() -> focusEditText(name), 100);

        //Do not dismiss dialogView on click to allow for user to correct field
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> validateAndSave(name, context, oldName, isNew, host, application, settings, listener, dialog, v));
    }

    private static void dismissDialog(final DialogInterface dialog, final int which) {
        dialog.dismiss();
    }

    private static void focusEditText(final EditText editText) {
        editText.requestFocus();
    }

    /**
     * Checks every field before returning so all errors appear at once; any failure returns with
     * the dialog still open and nothing saved.
     */
    private static void validateAndSave(
            final EditText name,
            final Context context,
            final String oldName,
            final boolean isNew,
            final EditText host,
            final EditText application,
            final ServerSettings settings,
            final ServerSavedListener listener,
            final AlertDialog dialog,
            final View v) {
        boolean validationFailed = false;
        if (TextUtils.isEmpty(name.getText())) {
            name.setError(context.getString(R.string.pref_server_edit_name_not_present));
            validationFailed = true;
        }
        else if (!name.getText().toString().equals(oldName) || isNew) {
            // Uniqueness is checked only for new entries or changed names, so saving an unchanged
            // name does not collide with its own stored record.
            final ServerSettings existSettings = EspiroApplication.getInstance().getSettings()
                    .findServer(name.getText().toString());

            if (existSettings != null) {
                name.setError(context.getString(R.string.pref_server_edit_name_occupied));
                validationFailed = true;
            }
        }

        // Host must be non-empty and contain only letters, digits and the listed URL punctuation;
        // for example "my server" fails because of the space.
        if (TextUtils.isEmpty(host.getText())) {
            host.setError(context.getString(R.string.pref_server_edit_host_not_present));
            validationFailed = true;
        }
        else if (!StringUtils.containsOnlyChars(host.getText().toString(), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=")) {
            host.setError(context.getString(R.string.pref_server_edit_host_illegal_chars));
            validationFailed = true;
        }

        if (TextUtils.isEmpty(application.getText())) {
            application.setError(context.getString(R.string.pref_server_edit_app_not_present));
            validationFailed = true;
        }

        if (validationFailed) {
            return;
        }

        settings.setName(name.getText().toString());
        settings.setHost(host.getText().toString());
        settings.setApplication(application.getText().toString());

        // A rename moves the last selected marker to the new name only if it pointed at the old
        // one; a new server always becomes the last selected one.
        if (!isNew) {
            if (!settings.getName().equals(oldName)) {
                //Update default server
                final String defaultName = EspiroApplication.getInstance().getSettings().getLastServerSelected();

                //If name of default server changes, then update the value
                if (defaultName != null && defaultName.equals(oldName)) {
                    EspiroApplication.getInstance().getSettings().setLastServerSelected(settings.getName());
                }
            }
        }
        else {
            EspiroApplication.getInstance().getSettings().setLastServerSelected(settings.getName());
        }
        // For a rename this drops the record under the old name before saving, so the edited entry
        // does not leave a stale copy behind.
        EspiroApplication.getInstance().getSettings().removeServer(oldName);
        EspiroApplication.getInstance().getSettings().saveServer(settings);

        if (listener != null) {
            listener.onServerSaved(settings);
        }
        dialog.dismiss();
    }

    /**
     * Encodes the entry as "server:" followed by its JSON; if no bitmap comes back the method
     * returns without showing anything.
     */
    public static void showServerQrDialog(final Context context, final ServerSettings settings,
                                          final DialogInterface.OnClickListener onEdit, final DialogInterface.OnClickListener onDelete) {
        final Bitmap bitmap = BarcodeGenerator.generateQrCode("server:" + settings.toJsonString());

        if (bitmap == null) {
            return;
        }

        final View dialogView = View.inflate(context, R.layout.dialog_imege, null);
        final ImageView imageView = dialogView.findViewById(R.id.image);

        final AlertDialog.Builder builder = new AlertDialog.Builder(context);

        builder.setTitle(String.format(context.getString(R.string.server_settings), settings.getName()));

        builder.setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.dismiss();
                // The bitmap is released only through the close button; once recycled it must not
                // be drawn again.
                bitmap.recycle();
            }
        });

        // Edit and delete buttons appear only when the caller supplies handlers, which receive the
        // plain DialogInterface click.
        if (onEdit != null) {
            builder.setPositiveButton(R.string.edit, onEdit);
        }
        if (onDelete != null) {
            builder.setNeutralButton(R.string.delete, onDelete);
        }

        final AlertDialog qrDialog = builder.create();
        qrDialog.setView(dialogView);
        qrDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        qrDialog.show();

        // The image is set after show, on the view already attached as the dialog content.
        imageView.setImageBitmap(bitmap);
    }

    public interface ServerSavedListener {
        void onServerSaved(ServerSettings settings);
    }

}
