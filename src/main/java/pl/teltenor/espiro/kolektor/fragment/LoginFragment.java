/*
 * Shows the login screen: a user name and password form, a button that picks the active server,
 * and a menu for password-protected preferences, scanning, about and QR sharing. Both buttons'
 * enabled state survives recreation through the saved bundle and can be preset through the
 * arguments on first creation. Login checks a feature flag, validates the last selected server,
 * optionally remembers the user name, and passes the credentials to sendResult in an Intent.
 * Scanned codes arrive in onScanned and, by their prefix, either import server or application
 * settings behind a password prompt, or fill and submit the credentials. Every server change ends
 * in updateServerButton, which refreshes the label and enables login only when a server is
 * selected.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.text.method.PasswordTransformationMethod;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.background.ApplicationPreferences;
import app.background.ServerSettings;
import app.support.FeatureFlags;
import app.support.StringUtils;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.AboutActivity;
import pl.teltenor.espiro.kolektor.activity.PreferencesActivity;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;
import pl.teltenor.espiro.kolektor.dialog.ServerEditDialog;
import pl.teltenor.espiro.kolektor.dialog.ShareConfigDialog;
import pl.teltenor.espiro.kolektor.dialog.TextInputDialog;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

import scanner.ScannerManager;

public class LoginFragment extends BaseFragment {

    /**
     * The four view fields are assigned by ButterKnife.bind in setupContentView and stay null
     * until then.
     */
    @BindView(R.id.login)
    EditText mLogin;
    @BindView(R.id.password)
    EditText mPassword;
    @BindView(R.id.buttonLogin)
    Button mLoginButton;
    @BindView(R.id.buttonServer)
    Button mServerButton;

    /**
     * One listener instance serves both text fields, so the keyboard's Done action on either the
     * login or the password field submits the form.
     */
    private EditorActionListener editorActionListener = new EditorActionListener();

    public class EditorActionListener implements TextView.OnEditorActionListener {
        /**
         * Treats the Done action as a click on the login button, then hides the keyboard using the
         * password field's window token; returning true consumes the action, while any other
         * action id returns false so default handling continues.
         */
        @Override
        public boolean onEditorAction(TextView textView, int actionId, KeyEvent event) {
            boolean handled = false;
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                mLoginButton.performClick();
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                if (imm != null)
                    imm.hideSoftInputFromWindow(mPassword.getWindowToken(), 0);
                handled = true;
            }
            return handled;
        }
    }

    @Override
    protected void onAttachContext(Context context) {
        super.onAttachContext(context);
    }

    @Override
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View rootView) {

        // Inflating through a themed clone of the inflater gives the login layout its own style
        // without changing the activity's theme.
        Context wrapper = new ContextThemeWrapper(getActivity(), R.style.EspiroMaterialNoTitleWhiteTextLogin);
        LayoutInflater loginInflater = inflater.cloneInContext(wrapper);

        // The view is not attached here; it is passed to super.setupContentView as rootView at the
        // end of this method.
        View loginRoot = loginInflater.inflate(R.layout.fragment_login, container, false);

        // Binding must come before any of the view fields are touched below.
        ButterKnife.bind(this, loginRoot);

        mLogin.setOnEditorActionListener(editorActionListener);
        mPassword.setOnEditorActionListener(editorActionListener);
        // Masking is set in code, so the password is hidden whatever input type the layout
        // declares.
        mPassword.setTransformationMethod(new PasswordTransformationMethod());

        setHasOptionsMenu(true);

        // Saved state takes precedence over the arguments, so after recreation the buttons get
        // their last enabled state back; a key absent from the chosen bundle leaves that button as
        // the layout made it.
        Bundle bundleToCheck = savedInstanceState != null ? savedInstanceState : getArguments();

        if (bundleToCheck != null && bundleToCheck.containsKey(KEY_SERVER_BUTTON_ENABLED))
            mServerButton.setEnabled(bundleToCheck.getBoolean(KEY_SERVER_BUTTON_ENABLED, false));

        if (bundleToCheck != null && bundleToCheck.containsKey(KEY_LOGIN_BUTTON_ENABLED))
            mLoginButton.setEnabled(bundleToCheck.getBoolean(KEY_LOGIN_BUTTON_ENABLED, false));

        // Only on first creation: prefills the remembered user name when that setting is on, then
        // focuses the password if the login field has text and the login field otherwise; after
        // recreation the restored text and focus are kept.
        if (savedInstanceState == null) {
            if (EspiroApplication.getInstance().getSettings().isRememberLastLogin()) {
                SharedPreferences preferences = getActivity().getPreferences(Context.MODE_PRIVATE);
                mLogin.setText(preferences.getString(KEY_LAST_USER_NAME, ""));
            }
            (!TextUtils.isEmpty(mLogin.getText()) ? mPassword : mLogin).requestFocus();
        }

        mLoginButton.setSelected(true);
        mServerButton.setSelected(true);

        // Runs after the bundle restore, so the login button ends up disabled whenever no server
        // is selected, even if the bundle said it was enabled.
        updateServerButton();

        return super.setupContentView(inflater, container, savedInstanceState, loginRoot);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.menu_fragment_login, menu);
    }

    /**
     * Every branch still falls through to super, and its return value is what the caller receives,
     * including for items handled here.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case R.id.menu_preferences: {
                // Preferences open only after the password prompt reports a match; the callback
                // receives that boolean.
                TextInputDialog.showPasswordPrompt(getContext(), this::launchPreferencesIfVerified);
                break;
            }
            case R.id.menu_scan: {
                startScan();
                break;
            }
            case R.id.menu_about: {
                startActivity(new Intent(getContext(), AboutActivity.class));
                break;
            }
            case R.id.menu_show_server_qr_code: {
                // Shows the last selected server as a QR code; with none selected nothing happens,
                // and onPrepareOptionsMenu disables this item in that case.
                ServerSettings settings = EspiroApplication.getInstance().getSettings().getLastSelectedServer();
                if (settings != null) {
                    ServerEditDialog.showServerQrDialog(getContext(), settings, null, null);
                }
                break;
            }
            case R.id.menu_show_settings_qr_code: {
                ShareConfigDialog.showConfigQrDialog(getContext(), false);
                break;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The scan item is visible only when a scanner manager exists and is both enabled and ready;
     * with a null manager its inflated visibility is left alone. The server QR item is only ever
     * disabled here, never re-enabled.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        ScannerManager api =  EspiroApplication.getInstance().getScannerManager();
        MenuItem scan = menu.findItem(R.id.menu_scan);
        if (scan != null && api != null)
            scan.setVisible(api.isEnabled() && api.isReady());
        scan = menu.findItem(R.id.menu_show_server_qr_code);
        if (scan != null && EspiroApplication.getInstance().getSettings().getLastSelectedServer() == null)
            scan.setEnabled(false);
    }

    /**
     * Bundle keys for the buttons' enabled state, written by onSaveInstanceState and read in
     * setupContentView from either saved state or arguments.
     */
    private final static String KEY_SERVER_BUTTON_ENABLED = "LoginFragment.KEY_SERVER_BUTTON_ENABLED";
    private final static String KEY_LOGIN_BUTTON_ENABLED = "LoginFragment.KEY_LOGIN_BUTTON_ENABLED";

    /**
     * Key in the activity's private preferences for the remembered user name; onSubmit writes it
     * and setupContentView reads it, both only while remember last login is on.
     */
    public final static String KEY_LAST_USER_NAME = "pl.teltenor.espiro.kolektor.fragment.LoginFragment.KEY_LAST_USER_NAME";

    /**
     * Stores the current enabled states, so for example both buttons stay disabled after a
     * recreation that follows a validated onSubmit.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(KEY_SERVER_BUTTON_ENABLED, mServerButton.isEnabled());
        outState.putBoolean(KEY_LOGIN_BUTTON_ENABLED, mLoginButton.isEnabled());
    }

    @Override
    protected int getLayoutRes() {
        return 0;
    }

    /**
     * Whatever result the preferences screen returns, settings are reloaded and the server button
     * refreshed, since the selected server may have changed there.
     */
    private void onPreferencesResult(ActivityResult result) {
        //noinspection ConstantConditions
        EspiroApplication.getInstance().getSettings().reloadSettings();
        updateServerButton();
    }

    /**
     * Registered as a field initialiser, that is during construction, which meets the Activity
     * Result API's requirement that launchers be registered before the fragment is started.
     */
    private ActivityResultLauncher<Intent> preferencesLauncher = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), this::onPreferencesResult);

    /**
     * Callback of the password prompt from the preferences menu item; a wrong password only shows
     * a snackbar.
     */
    private void launchPreferencesIfVerified(boolean isPasswordOk) {
        if (isPasswordOk) {
            preferencesLauncher.launch(new Intent(getContext(),
                    PreferencesActivity.class));
        }else {
            showSnackbar(R.string.wrong_password);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.buttonServer)
    void onSelectServer() {

        // Builds a list dialog of the saved servers followed by one extra add-server row.
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(R.string.fragment_login_select_server);

        List<ServerSettings> savedServers = EspiroApplication.getInstance().getSettings().getServers();
        // The add-server row is a sentinel whose application is a fresh random UUID, so a tap on
        // it is recognised by that value rather than by its position.
        ServerSettings dummyAdd = new ServerSettings();
        dummyAdd.setApplication(UUID.randomUUID().toString());
        dummyAdd.setName(getString(R.string.pref_server_settings_add_title));
        List<ServerSettings> options = new ArrayList<>();
        // Copying into a new list means appending the sentinel never touches the list returned by
        // getServers.
        for (ServerSettings set: savedServers) {
            options.add(set);
        }
        options.add(dummyAdd);

        ArrayAdapter<ServerSettings> customAdapter = new ArrayAdapter<>(getContext(),
                R.layout.widget_spinner_dropdown_item, R.id.text1,
                    options);
        builder.setAdapter(customAdapter, (dialog, which) -> {
            if (which != DialogInterface.BUTTON_POSITIVE) {
                // A saved server becomes the last selected one, is persisted and shown on the
                // button; the sentinel instead asks for the password and then opens the editor for
                // a new server.
                ServerSettings ss = customAdapter.getItem(which);
                if (dummyAdd.getApplication().equals(ss.getApplication())) {
                    TextInputDialog.showPasswordPrompt(getContext(), ok -> showAddServerDialog(ok));
                }else {
                    EspiroApplication.getInstance().getSettings().setLastServerSelected(ss.getName());
                    EspiroApplication.getInstance().getSettings().saveSettings();
                    updateServerButton();
                }
            }
        });

        builder.show();
    }

    /**
     * Callback of the server editor: the saved server becomes the last selected one, is persisted,
     * and the button label and login state are refreshed.
     */
    private void applyServerSelection(ServerSettings serverSettings) {
        EspiroApplication.getInstance().getSettings().setLastServerSelected(serverSettings.getName());
        EspiroApplication.getInstance().getSettings().saveSettings();
        updateServerButton();
    }

    /**
     * The editor starts from an empty ServerSettings; a wrong password only shows a snackbar.
     */
    private void showAddServerDialog(boolean ok) {

        if (ok) {
            ServerSettings ss = new ServerSettings();
            ServerEditDialog.showEditServerDialog(getContext(), ss, this::applyServerSelection);
        }else {
            showSnackbar(R.string.wrong_password);
        }
    }

    @SuppressWarnings("unused")
    @OnClick(R.id.buttonLogin)
    void onSubmit() {

        // With the feature flag off, login is blocked: a non-cancelable dialog appears whose only
        // button moves the task to the back, and nothing below runs.
        if (!FeatureFlags.isEnabled()) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
            builder.setCancelable(false)
                    .setTitle(R.string.fragment_login_expiration_dialog_title)
                    .setMessage(R.string.fragment_login_expiration_dialog_message)
                    .setPositiveButton(R.string.close, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Activity activity = getActivity();
                            if (activity != null)
                                activity.moveTaskToBack(true);
                        }
                    })
                    ;
            builder.show();
            return;
        }
        // Both buttons are disabled before validation to block repeat submits;
        // validateServerSettings re-enables them on failure, while after a successful submit they
        // stay disabled.
        mServerButton.setEnabled(false);
        mLoginButton.setEnabled(false);

        if (!validateServerSettings()) {
            return;
        }

        ApplicationPreferences preferences = EspiroApplication.getInstance().getSettings();

        Intent intent = new Intent();

        // The credentials travel only in the result Intent, under fixed extra keys.
        intent.putExtra("pl.teltenor.espiro.kolektor.KEY_USERNAME", mLogin.getText().toString());
        intent.putExtra("pl.teltenor.espiro.kolektor.KEY_PASSWORD", mPassword.getText().toString());

        // Only the user name is stored, with a synchronous commit before the result is sent, and
        // only while remembering is on.
        if (preferences.isRememberLastLogin()) {
            Activity a = getActivity();
            SharedPreferences properties = a.getPreferences(Context.MODE_PRIVATE);
            SharedPreferences.Editor propertiesEditor = properties.edit();
            propertiesEditor.putString(KEY_LAST_USER_NAME, mLogin.getText().toString());
            propertiesEditor.commit();
        }

        sendResult(Activity.RESULT_OK, intent);
    }

    /**
     * With a server selected the button reads the formatted label with its name, otherwise the
     * plain label; the login button is enabled exactly when a server is selected.
     */
    private void updateServerButton() {
        ServerSettings settings = EspiroApplication.getInstance().getSettings().getLastSelectedServer();

        if (settings != null)
            mServerButton.setText(String.format(getString(R.string.fragment_login_form_button_server_w_name), settings.getName()));
        else
            mServerButton.setText(R.string.fragment_login_form_button_server);

        mLoginButton.setEnabled(settings != null);
    }

    private boolean validateServerSettings() {
        ServerSettings settings = EspiroApplication.getInstance().getSettings().getLastSelectedServer();

        boolean isError = false;
        int msg = 0;

        // The host must be non-empty and use only the listed letters, digits and URL punctuation,
        // so for example a host containing a space fails here; the application is checked only
        // when the host passes, so a host problem's message wins.
        if (settings == null || TextUtils.isEmpty(settings.getHost()) || !StringUtils.containsOnlyChars(settings.getHost(), "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-._~:/?#[]@!$&'()*+,;=")) {
            isError = true;
            msg = R.string.fragment_login_form_server_address_empty_text;
        }else if (TextUtils.isEmpty(settings.getApplication())) {
            isError = true;
            msg = R.string.fragment_login_form_server_application_empty_text;
        }

        if (isError) {
            DialogFragment yesNoDialog = YesNoCancelDialog.newYesNoInstanceFromResources(getActivity(),
                    1, R.string.fragment_login_form_server_address_empty_title,
                    msg, null, null);
            yesNoDialog.show(getActivity().getSupportFragmentManager(), "dialog");

            // Re-enabling lets the user fix the server and retry after dismissing the dialog.
            mServerButton.setEnabled(true);
            mLoginButton.setEnabled(true);

            return false;
        }

        return true;
    }

    /**
     * Decodes a scanned credential label. Whatever comes before the last '@' segment boundary is
     * the user name and the rest is the password; with "a@b@c" decoded, the user name is "b" and
     * "a" is discarded. No '@', or an empty user name, shows an error and leaves the fields
     * untouched; an empty password fills only the login field, while a non-empty one also submits
     * at once.
     */
    private void fillCredentials(String code) {

        StringBuilder sb = new StringBuilder();

        String u = null;
        String p;

        // Each character is mirrored within the printable ASCII range; '@' separates user name from password.
        for (int i = 0; i < code.length(); ++i) {
            // For example '~' (126) becomes ' ' (32) and 'A' (65) becomes ']' (93); an input '^'
            // (94) yields the '@' separator.
            char c = (char) (126 - code.charAt(i) + 32);

            if (c == '@') {
                u = sb.toString();
                sb.setLength(0);
            }else {
                sb.append(c);
            }

        }

        if (TextUtils.isEmpty(u)) {
            showSnackbar(R.string.fragment_login_form_wrong_label);
            return;
        }
        p = sb.toString();

        mLogin.setText(u);
        if (!TextUtils.isEmpty(p)) {
            mPassword.setText(p);
            onSubmit();
        }
    }

    @Override
    public boolean onScanned(String code) {

        // Work is posted to the UI thread because it shows dialogs and edits views; with no
        // activity the code is ignored. The super result returns immediately, before the posted
        // work has run.
        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(new Runnable() {

                // Editor callback for an imported address: selects it, persists and refreshes the
                // button.
                private void addImportedServer(ServerSettings settings) {
                    EspiroApplication.getInstance().getSettings().setLastServerSelected(settings.getName());
                    EspiroApplication.getInstance().getSettings().saveSettings();
                    updateServerButton();
                }

                // A "srv:" code holds host, application and name separated by '|', for example
                // "srv:h|a|n"; missing trailing fields stay unset, and the result opens in the
                // editor for confirmation rather than being saved directly.
                private void importServerAddress(String code, boolean ok) {
                    if (ok) {
                        code = code.substring("srv:".length());
                        // split takes a regex, so the pipe is escaped; it also drops trailing
                        // empty fields, so "h||" yields only the host.
                        String [] parms = code.split("\\|");
                        ServerSettings settings = new ServerSettings();
                        if (parms.length > 0) {
                            settings.setHost(parms[0]);
                        }
                        if (parms.length > 1) {
                            settings.setApplication(parms[1]);
                        }
                        if (parms.length > 2) {
                            settings.setName(parms[2]);
                        }
                        ServerEditDialog.showEditServerDialog(getContext(), settings,
                                this::addImportedServer);
                    }else {
                        showSnackbar(R.string.wrong_password);
                    }
                }

                // A "server:" code carries one server as JSON; a result that fails to parse or has
                // no name is ignored without a message.
                private void importServerConfig(String code, boolean ok) {

                    if (ok) {
                        code = code.substring("server:".length());
                        ServerSettings settings = ServerSettings.fromJson(code);

                        if (settings != null && !TextUtils.isEmpty(settings.getName())) {
                            ApplicationPreferences preferences = EspiroApplication.getInstance().getSettings();
                            // A saved server with the same name is removed before the imported one
                            // is selected and saved.
                            preferences.removeServer(settings.getName());
                            preferences.setLastServerSelected(settings.getName());
                            preferences.saveServer(settings);
                            updateServerButton();
                        }
                    }else {
                        showSnackbar(R.string.wrong_password);
                    }
                }

                // A "config:" code carries whole settings as JSON; applyJson's boolean picks the
                // success or failure snackbar.
                private void importSettings(String code, boolean ok) {
                    if (ok) {
                        code = code.substring("config:".length());
                        if (EspiroApplication.getInstance().getSettings().applyJson(code)) {
                            showSnackbar(R.string.fragment_login_form_settings_imported);
                            updateServerButton();
                        }else {
                            showSnackbar(R.string.fragment_login_form_settings_not_imported);
                        }
                    }else {
                        showSnackbar(R.string.wrong_password);
                    }
                }

                // Prefixes are tested in order and none is a prefix of another, so each code takes
                // exactly one branch; every import waits for the password prompt, and any other
                // code is treated as a credential label.
                @Override
                public void run() {

                    if (code.startsWith("srv:")) {
                        TextInputDialog.showPasswordPrompt(getContext(), ok -> importServerAddress(code, ok));
                    }else if (code.startsWith("server:")) {
                        TextInputDialog.showPasswordPrompt(getContext(), ok -> importServerConfig(code, ok));
                    }else if (code.startsWith("config:")) {
                        TextInputDialog.showPasswordPrompt(getContext(), ok -> importSettings(code, ok));
                    }else {
                        fillCredentials(code);
                    }
                }
            });
        }

        return super.onScanned(code);
    }
}
