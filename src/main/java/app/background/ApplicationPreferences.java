/*
 * Holds the program's settings in memory, loaded from the app's private SharedPreferences file
 * named after the package, with fallbacks from the first line of asset files, from string
 * resources or from literals. The constructor loads everything and then turns a configured single
 * server address into an entry of the server list. Numeric setters and the server methods write
 * straight back with a partial save, while most boolean flags are written only by a full save,
 * which the JSON import performs. Export goes through toJsonString and import through applyJson,
 * both using the same short keys. Export, server changes and reloadSettings reload state from
 * storage, so values set but not yet saved are replaced by stored ones.
 */
package app.background;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

import app.util.ArrayUtils;

/**
 * Klasa nadzorująca ustawienia programu.
 */
public class ApplicationPreferences {
    @NonNull private static final String APPLICATION_PREFERENCES_TAG = "ApplicationPreferences";
    @NonNull private final Context context;
    /**
     * A non-empty value is moved into the server list by addDefaultServer and then stored as "",
     * so later loads read that stored "" rather than the asset line.
     */
    @Nullable private String pdaServerAddress = null;
    @Nullable private String momServerAddress = null;
    /**
     * Paired with pdaServerAddress to build the default server and cleared together with it.
     */
    @Nullable private String pdaApplication = null;
    /**
     * Replaced by a new list on every restoreSettings; stored as the string from
     * ServerSettings.toJsonArray and read back with ServerSettings.parseList.
     */
    @Nullable private List<ServerSettings> servers;
    /**
     * Name of the chosen server, matched against entry names by findServer.
     */
    @Nullable private String lastServerSelected = null;
    @Nullable private String settingsPassword = null;
    @Nullable private String autoUpdateAddress = null;
    /**
     * Null only until the constructor's restoreSettings sets it to the stored value or 100;
     * saveSettings and getApplicationScale unbox it.
     */
    private Integer applicationScale = null;
    /**
     * The initial values of this and every field below except passwordChangePending are replaced
     * by restoreSettings in the constructor, e.g. this 33 becomes the stored value, or 25 when
     * nothing is stored.
     */
    private Integer hideButtonsPercent = 33;
    private Integer autoReconnectThreshold = 180;
    private Integer autoReconnectNoConfirmThreshold = 10;
    /**
     * 10 * 1000 = 10000, the same as the fallback in restoreSettings.
     */
    private Integer connectTimeout = 10 * 1000;
    /**
     * Unlike the flags below, written by every saveSettings call.
     */
    private boolean alwaysSendScannerData = false;
    /**
     * This flag and those below, except passwordChangePending, reach storage only through
     * saveSettingsWith(true); autoUpdateEnabled is also written by its own setter.
     */
    private boolean expandLastColumn = true;
    private boolean showEditButtons = true;
    private boolean sendLogsOnError = true;
    private boolean rotate180 = false;
    private boolean verifyKeyPresses = true;
    private boolean tryFocusIntercept = true;
    private boolean interceptArrowKeys = false;
    private boolean enablePing = true;
    private boolean autoUpdateEnabled = false;
    private boolean preventSleep = false;
    private boolean autoReconnect = false;
    private boolean autoReconnectInactivity = false;
    private boolean autoReconnectNoConfirm = false;
    private boolean rememberLastLogin = true;
    /**
     * Kept only in memory: never read from or written to SharedPreferences, so it is false again
     * after a restart; applyJson clears it when it imports a password.
     */
    private boolean passwordChangePending = false;
    private boolean showConnectAnimation = true;
    private boolean logCommunication = false;

    /**
     * Konstruktor.
     * @param context Kontekst aplikacji.
     */
    public ApplicationPreferences(@NonNull Context context) {
        this.context = context;
        // Must come before addDefaultServer, which reads pdaServerAddress and adds to the loaded
        // servers list.
        restoreSettings();
        // Uses the freshly loaded address; when it is empty nothing happens.
        addDefaultServer();
    }

    /**
     * Zwraca trimowaną linię tekstu z assetu lub pusty string.
     */
    @NonNull public static String readAssetLine(@NonNull String assetFileName) {
        String result = "";

        try {
            // Static, so it reaches assets through the application singleton's context instead of
            // this.context.
            InputStream inputStream = EspiroApplication.getInstance().getApplicationContext().getAssets().open(assetFileName);
            BufferedReader file = new BufferedReader(new InputStreamReader(inputStream));
            // Only the first line is read; anything after it in the asset is ignored.
            String line = file.readLine();
            file.close();

            // An empty asset gives null here and so "" is returned; a missing asset throws
            // IOException, which also yields "".
            if (line != null)
                result = line.trim();

        } catch (IOException ignored) {
        }
        return result;
    }

    private static boolean serverHasName(@NonNull String name, @NonNull ServerSettings server) {
        // A null name matches no entry whose name is non-null, since String.equals(null) is false;
        // findServer and getLastSelectedServer then return null.
        return server.getName().equals(name);
    }


    private static boolean serverHasNameForRemoval(@NonNull String name, @NonNull ServerSettings check) {
        // Same name test as serverHasName, used by removeServer.
        return check.getName().equals(name);
    }

    private static boolean sameServerName(@NonNull ServerSettings s1, @NonNull ServerSettings s2) {
        // Compares the names of two entries; saveServer uses it to find the stored entry for an
        // incoming one.
        return s2.getName().equals(s1.getName());
    }

    private void restoreSettings() {
        // Locks on this, as saveSettingsWith does, so a load and a save on different threads do
        // not interleave their field updates.
        synchronized (this) {

            Log.i(APPLICATION_PREFERENCES_TAG, "Try to restore info...");
            // Same file name and mode as saveSettingsWith and setAutoUpdateEnabled, so each reads
            // what the others write.
            @NonNull SharedPreferences sharedPref = (context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE));
            // A stored value wins even when it is ""; the asset line is used only when the key was
            // never written.
            pdaServerAddress = sharedPref.getString(context.getString(R.string.pref_main_pda_server_address), readAssetLine("pda_server_address"));
            pdaApplication = sharedPref.getString(context.getString(R.string.pref_main_pda_application), readAssetLine("pda_application"));
            momServerAddress = sharedPref.getString(context.getString(R.string.pref_main_mom_server_address), readAssetLine("mom_server_address"));

            // The "servers" asset gives the initial list in the string form parseList expects; the
            // result is a fresh list object, so a list obtained earlier from getServers is no
            // longer the one that gets saved.
            servers = ServerSettings.parseList(sharedPref.getString(context.getString(R.string.pref_main_servers), readAssetLine("servers")));

            // No fallback: stays null until a selection has been saved.
            lastServerSelected = sharedPref.getString(context.getString(R.string.pref_main_last_server_selected), null);

            settingsPassword = sharedPref.getString(context.getString(R.string.pref_main_settings_password), null);

            // Integer fallbacks are literals: scale 100, reconnect thresholds 180 and 10, timeout
            // 10000, hide percent 25.
            applicationScale = sharedPref.getInt(context.getString(R.string.pref_main_application_scale), 100);

            autoReconnectThreshold = sharedPref.getInt(context.getString(R.string.pref_server_auto_reconnect_threshold), 180);
            autoReconnectNoConfirmThreshold = sharedPref.getInt(context.getString(R.string.pref_server_auto_reconnect_no_confirm_threshold), 10);

            connectTimeout = sharedPref.getInt(context.getString(R.string.pref_server_connect_timeout), 10000);

            alwaysSendScannerData = sharedPref.getBoolean(context.getString(R.string.pref_scanner_always_send_data), false);

            hideButtonsPercent = sharedPref.getInt(context.getString(R.string.pref_edit_hide_buttons_percent), 25);

            // The update address falls back to a string resource rather than an asset line.
            autoUpdateAddress = sharedPref.getString(context.getString(R.string.pref_application_auto_update_address), context.getString(R.string.pref_application_auto_update_address_default));

            // Boolean fallbacks are string resources parsed with Boolean.valueOf, so only "true"
            // in any letter case gives true and any other text gives false.
            expandLastColumn = sharedPref.getBoolean(context.getString(R.string.pref_list_expand_last_column), Boolean.valueOf(context.getString(R.string.pref_list_expand_last_column_default)));

            showEditButtons = sharedPref.getBoolean(context.getString(R.string.pref_edit_show_buttons), Boolean.valueOf(context.getString(R.string.pref_list_expand_last_column_default)));

            rotate180 = sharedPref.getBoolean(context.getString(R.string.pref_main_application_rotate_180), Boolean.valueOf(context.getString(R.string.pref_main_application_rotate_180_default)));

            verifyKeyPresses = sharedPref.getBoolean(context.getString(R.string.pref_keyboard_verify_presses), Boolean.valueOf(context.getString(R.string.pref_keyboard_verify_presses_default)));
            tryFocusIntercept = sharedPref.getBoolean(context.getString(R.string.pref_keyboard_try_focus_intercept), Boolean.valueOf(context.getString(R.string.pref_keyboard_try_focus_intercept_default)));
            interceptArrowKeys = sharedPref.getBoolean(context.getString(R.string.pref_keyboard_intercept_arrow_keys), Boolean.valueOf(context.getString(R.string.pref_keyboard_intercept_arrow_keys_default)));

            enablePing = sharedPref.getBoolean(context.getString(R.string.pref_server_enable_ping), Boolean.valueOf(context.getString(R.string.pref_server_enable_ping_default)));
            autoUpdateEnabled = sharedPref.getBoolean(context.getString(R.string.pref_application_auto_update_enable), Boolean.valueOf(context.getString(R.string.pref_application_auto_update_enable_default)));
            preventSleep = sharedPref.getBoolean(context.getString(R.string.pref_application_prevent_sleep), Boolean.valueOf(context.getString(R.string.pref_application_prevent_sleep_default)));
            autoReconnect = sharedPref.getBoolean(context.getString(R.string.pref_server_auto_reconnect), Boolean.valueOf(context.getString(R.string.pref_server_auto_reconnect_default)));
            autoReconnectInactivity = sharedPref.getBoolean(context.getString(R.string.pref_server_auto_reconnect_inactivity), Boolean.valueOf(context.getString(R.string.pref_server_auto_reconnect_inactivity_default)));
            autoReconnectNoConfirm = sharedPref.getBoolean(context.getString(R.string.pref_server_auto_reconnect_no_confirm), Boolean.valueOf(context.getString(R.string.pref_server_auto_reconnect_no_confirm_default)));
            rememberLastLogin = sharedPref.getBoolean(context.getString(R.string.pref_main_application_remember_last_login), Boolean.valueOf(context.getString(R.string.pref_main_application_remember_last_login_default)));
            showConnectAnimation = sharedPref.getBoolean(context.getString(R.string.pref_server_show_connect_animation), Boolean.valueOf(context.getString(R.string.pref_server_show_connect_animation_default)));
            logCommunication = sharedPref.getBoolean(context.getString(R.string.pref_server_log_communication), Boolean.valueOf(context.getString(R.string.pref_server_log_communication_default)));

            sendLogsOnError = sharedPref.getBoolean(context.getString(R.string.pref_application_send_logs_on_error), Boolean.valueOf(context.getString(R.string.pref_application_send_logs_on_error_default)));
        }

    }

    /**
     * Builds the export object; with full it also carries the server list under "s" and the
     * password under "p", otherwise only the update address, numbers and flags.
     */
    @NonNull private JSONObject buildJsonObject(boolean full) {
        @NonNull JSONObject jsonObject = new JSONObject();

        try {
            // Reloading first means the export reflects storage, so a password or selection set
            // but not saved is not exported and is dropped from memory too.
            restoreSettings();

            if (full) {
                // Holds the same string saveSettingsWith stores with putString; applyJson reads
                // "s" back with getString.
                jsonObject.put("s", ServerSettings.toJsonArray(servers));
            }

            try {
                // Encoded here; applyJson URL-decodes "uurl" and "p" on import.
                jsonObject.put("uurl", URLEncoder.encode(autoUpdateAddress, "UTF8"));
                if (full) {
                    // org.json's put with a null value removes the key, so with no password "p" is
                    // absent and an import leaves the target's password unchanged.
                    jsonObject.put("p", settingsPassword == null ? null : URLEncoder.encode(settingsPassword, "UTF8"));
                }
            } catch (UnsupportedEncodingException e) {
                Log.e(APPLICATION_PREFERENCES_TAG, e.toString());
            }

            // Each key below maps to one field and is read back by applyJson under the same name;
            // a new setting needs an entry here, in applyJson, in restoreSettings and in
            // saveSettingsWith.
            jsonObject.put("ascl", applicationScale);
            jsonObject.put("aehl", hideButtonsPercent);

            jsonObject.put("sart", autoReconnectThreshold);
            jsonObject.put("sant", autoReconnectNoConfirmThreshold);

            jsonObject.put("scto", connectTimeout);
            jsonObject.put("scsa", showConnectAnimation);
            jsonObject.put("selc", logCommunication);

            jsonObject.put("sasd", alwaysSendScannerData);
            jsonObject.put("alec", expandLastColumn);
            jsonObject.put("aehs", showEditButtons);
            jsonObject.put("ar18", rotate180);

            jsonObject.put("akvk", verifyKeyPresses);
            jsonObject.put("akfi", tryFocusIntercept);
            jsonObject.put("akia", interceptArrowKeys);

            jsonObject.put("sspp", enablePing);
            jsonObject.put("uaau", autoUpdateEnabled);
            jsonObject.put("apsm", preventSleep);
            jsonObject.put("sare", autoReconnect);
            jsonObject.put("sari", autoReconnectInactivity);
            jsonObject.put("sarn", autoReconnectNoConfirm);
            jsonObject.put("arll", rememberLastLogin);
            jsonObject.put("asle", sendLogsOnError);

        } catch (JSONException e) {
            Log.e(APPLICATION_PREFERENCES_TAG, e.toString());
        }
        return jsonObject;
    }

    /**
     * Runs once per stored address: it clears pdaServerAddress and pdaApplication to "",
     * saveServer's save writes that "", and the next restore reads "" so the check fails. If an
     * entry with the default name exists, saveServer overwrites its host and application instead
     * of adding one.
     */
    private void addDefaultServer() {
        if (!TextUtils.isEmpty(pdaServerAddress)) {
            @NonNull ServerSettings defaultServer = new ServerSettings();

            defaultServer.setHost(pdaServerAddress);
            defaultServer.setApplication(pdaApplication);
            defaultServer.setName(context.getString(R.string.pref_server_default_server_name));
            pdaServerAddress = "";
            pdaApplication = "";
            // Set before saveServer so that its saveSettings writes the selected name too.
            setLastServerSelected(defaultServer.getName());
            saveServer(defaultServer);
        }
    }

    public boolean isPingEnabled() {
        return enablePing;
    }

    public boolean isLogCommunication() {
        return logCommunication;
    }

    /**
     * Returns the live list; changes to it are stored only by the next saveSettings.
     */
    @NonNull
    public List<ServerSettings> getServers() {
        // The field is reassigned by each restoreSettings, so after saveServer, removeServer,
        // reloadSettings or an export, a list fetched earlier is detached.
        return servers;
    }

    @Nullable
    public String getSettingsPassword() {
        return settingsPassword;
    }

    public boolean isPasswordChangePending() {
        return passwordChangePending;
    }

    public boolean isShowConnectAnimation() {
        return showConnectAnimation;
    }

    public void saveSettings() {
        // Partial save: writes the server list, selection, password, server addresses, numeric
        // values, update address and alwaysSendScannerData, but none of the other flags.
        saveSettingsWith(false);
    }

    @SuppressLint("CommitPrefEdits")
    public void saveSettingsWith(boolean full) {
        synchronized (this) {
            Log.i(APPLICATION_PREFERENCES_TAG, "Saving session.");
            @NonNull SharedPreferences.Editor sharedPref = (context
                    .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)).edit();

            // Each save writes the current values of these fields, including a password or
            // selection that was set but not yet saved.
            sharedPref.putString(context.getString(R.string.pref_main_servers), ServerSettings.toJsonArray(servers));
            sharedPref.putString(context.getString(R.string.pref_main_last_server_selected), lastServerSelected);
            sharedPref.putString(context.getString(R.string.pref_main_settings_password), settingsPassword);

            sharedPref.putString(context.getString(R.string.pref_main_pda_server_address), pdaServerAddress);
            sharedPref.putString(context.getString(R.string.pref_main_pda_application), pdaApplication);
            sharedPref.putString(context.getString(R.string.pref_main_mom_server_address), momServerAddress);
            sharedPref.putInt(context.getString(R.string.pref_main_application_scale), applicationScale);

            sharedPref.putInt(context.getString(R.string.pref_server_auto_reconnect_threshold), autoReconnectThreshold);
            sharedPref.putInt(context.getString(R.string.pref_server_auto_reconnect_no_confirm_threshold), autoReconnectNoConfirmThreshold);

            sharedPref.putBoolean(context.getString(R.string.pref_scanner_always_send_data), alwaysSendScannerData);
            sharedPref.putInt(context.getString(R.string.pref_edit_hide_buttons_percent), hideButtonsPercent);

            sharedPref.putString(context.getString(R.string.pref_application_auto_update_address), autoUpdateAddress);

            sharedPref.putInt(context.getString(R.string.pref_server_connect_timeout), connectTimeout);

            // Only applyJson passes true; no other method changes these flags in memory except
            // setAutoUpdateEnabled, which writes its own key.
            if (full) {
                sharedPref.putBoolean(context.getString(R.string.pref_list_expand_last_column), expandLastColumn);
                sharedPref.putBoolean(context.getString(R.string.pref_edit_show_buttons), showEditButtons);
                sharedPref.putBoolean(context.getString(R.string.pref_main_application_rotate_180), rotate180);

                sharedPref.putBoolean(context.getString(R.string.pref_keyboard_verify_presses), verifyKeyPresses);
                sharedPref.putBoolean(context.getString(R.string.pref_keyboard_try_focus_intercept), tryFocusIntercept);
                sharedPref.putBoolean(context.getString(R.string.pref_keyboard_intercept_arrow_keys), interceptArrowKeys);

                sharedPref.putBoolean(context.getString(R.string.pref_server_enable_ping), enablePing);
                sharedPref.putBoolean(context.getString(R.string.pref_application_auto_update_enable), autoUpdateEnabled);
                sharedPref.putBoolean(context.getString(R.string.pref_application_prevent_sleep), preventSleep);
                sharedPref.putBoolean(context.getString(R.string.pref_server_auto_reconnect), autoReconnect);
                sharedPref.putBoolean(context.getString(R.string.pref_server_auto_reconnect_inactivity), autoReconnectInactivity);
                sharedPref.putBoolean(context.getString(R.string.pref_server_auto_reconnect_no_confirm), autoReconnectNoConfirm);
                sharedPref.putBoolean(context.getString(R.string.pref_main_application_remember_last_login), rememberLastLogin);
                sharedPref.putBoolean(context.getString(R.string.pref_server_show_connect_animation), showConnectAnimation);
                sharedPref.putBoolean(context.getString(R.string.pref_server_log_communication), logCommunication);
                sharedPref.putBoolean(context.getString(R.string.pref_application_send_logs_on_error), sendLogsOnError);
            }

            sharedPref.commit();
        }
    }

    public void reloadSettings() {
        // Drops unsaved in-memory changes such as a new password or selection and replaces the
        // server list object.
        restoreSettings();
    }

    /**
     * Returns false and changes nothing when no entry has the name, including for null. On a match
     * it removes that entry, saves and reloads, which also persists other unsaved fields.
     */
    public boolean removeServer(@Nullable String serverName) {

        ServerSettings server = ArrayUtils.findFirst(getServers(), t -> serverHasNameForRemoval(serverName, t));

        if (server != null) {
            getServers().remove(server);
            saveSettings();
            restoreSettings();
            return true;
        } else
            return false;
    }

    /**
     * Servers are matched by name. On a match only name, host and application are copied into the
     * stored entry; otherwise a new entry built from the argument is appended. The list is then
     * saved and reloaded.
     */
    public boolean saveServer(@Nullable ServerSettings serverSettings) {
        // Null returns false with no change; any other argument ends in true.
        if (serverSettings == null)
            return false;

        ServerSettings toCompare = ArrayUtils.findFirst(getServers(), t -> sameServerName(serverSettings, t));

        if (toCompare == null) {
            // A new entry is appended at the end of the list.
            ServerSettings add = new ServerSettings(serverSettings);
            getServers().add(add);
        } else {
            toCompare.setName(serverSettings.getName());
            toCompare.setHost(serverSettings.getHost());
            toCompare.setApplication(serverSettings.getApplication());
        }

        // Saving then reloading replaces the list object, so toCompare and any entry callers held
        // are no longer in getServers.
        saveSettings();
        restoreSettings();
        return true;
    }

    /**
     * Writes only its own key, because saveSettings skips this flag unless called with full.
     */
    public void setAutoUpdateEnabled(boolean enabled) {
        autoUpdateEnabled = enabled;

        @NonNull SharedPreferences.Editor sharedPref = (context
                .getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE)).edit();

        // Only this key changes on disk; other unsaved in-memory values stay unsaved.
        sharedPref.putBoolean(context.getString(R.string.pref_application_auto_update_enable), autoUpdateEnabled);
        sharedPref.commit();
    }

    public void setApplicationScale(int applicationScale) {
        // These setters save at once with a partial save, which also writes any pending password
        // or selection.
        this.applicationScale = applicationScale;
        saveSettings();
    }

    public void setAutoUpdateAddress(String autoUpdateAddress) {
        this.autoUpdateAddress = autoUpdateAddress;
        saveSettings();
    }

    public void setHideButtonsPercent(int hideButtonsPercent) {
        this.hideButtonsPercent = hideButtonsPercent;
        saveSettings();
    }

    public void setAlwaysSendScannerData(boolean alwaysSendScannerData) {
        this.alwaysSendScannerData = alwaysSendScannerData;
        saveSettings();
    }

    /**
     * Not saved here; it is persisted by the next saveSettings or saveServer/removeServer. Before
     * that, an export or reloadSettings drops it.
     */
    public void setLastServerSelected(String lastServerSelected) {
        this.lastServerSelected = lastServerSelected;
    }

    public void setAutoReconnectNoConfirmThreshold(int autoReconnectNoConfirmThreshold) {
        this.autoReconnectNoConfirmThreshold = autoReconnectNoConfirmThreshold;
        saveSettings();
    }

    public void setAutoReconnectThreshold(int autoReconnectThreshold) {
        this.autoReconnectThreshold = autoReconnectThreshold;
        saveSettings();
    }

    public void setConnectTimeout(int connectTimeout) {
        this.connectTimeout = connectTimeout;
        saveSettings();
    }

    public void setSettingsPassword(@Nullable String settingsPassword) {
        // Not saved here; like setLastServerSelected it is written by the next save and lost if a
        // reload comes first.
        this.settingsPassword = settingsPassword;
    }

    public void setPasswordChangePending(boolean passwordChangePending) {
        // In memory only; see the field.
        this.passwordChangePending = passwordChangePending;
    }

    @NonNull public String toJsonString(boolean full) {
        // toJsonString(false) omits "s" and "p", so it carries no servers or password.
        return buildJsonObject(full).toString();
    }

    public boolean isAutoUpdateEnabled() {
        return autoUpdateEnabled;
    }

    /**
     * Keys absent from the JSON leave their fields unchanged; present ones overwrite them, then a
     * full save runs and imported servers are merged by name. Returns false on malformed JSON,
     * wrong value types or bad URL escapes.
     */
    public boolean applyJson(String stringJson) {
        try {
            @NonNull JSONObject jsonObject = new JSONObject(stringJson);

            // "uurl" and "p" are URL-decoded to undo the export's encoding; a malformed % escape
            // throws IllegalArgumentException, caught below.
            if (jsonObject.has("uurl"))
                autoUpdateAddress = URLDecoder.decode(jsonObject.getString("uurl"), "UTF8");
            // getInt and getBoolean throw JSONException for values they cannot coerce; fields set
            // before that keep new values in memory but are not saved, e.g.
            // {"ascl":120,"aehl":"x"} sets scale 120, fails on "aehl", returns false, and the next
            // reload restores the stored scale.
            if (jsonObject.has("ascl"))
                applicationScale = jsonObject.getInt("ascl");
            if (jsonObject.has("aehl"))
                hideButtonsPercent = jsonObject.getInt("aehl");

            if (jsonObject.has("sart"))
                autoReconnectThreshold = jsonObject.getInt("sart");
            if (jsonObject.has("sant"))
                autoReconnectNoConfirmThreshold = jsonObject.getInt("sant");

            if (jsonObject.has("scto"))
                connectTimeout = jsonObject.getInt("scto");
            if (jsonObject.has("scsa"))
                showConnectAnimation = jsonObject.getBoolean("scsa");
            if (jsonObject.has("selc"))
                logCommunication = jsonObject.getBoolean("selc");

            if (jsonObject.has("sasd"))
                alwaysSendScannerData = jsonObject.getBoolean("sasd");
            if (jsonObject.has("alec"))
                expandLastColumn = jsonObject.getBoolean("alec");
            if (jsonObject.has("aehs"))
                showEditButtons = jsonObject.getBoolean("aehs");
            if (jsonObject.has("ar18"))
                rotate180 = jsonObject.getBoolean("ar18");

            if (jsonObject.has("akvk"))
                verifyKeyPresses = jsonObject.getBoolean("akvk");
            if (jsonObject.has("akfi"))
                tryFocusIntercept = jsonObject.getBoolean("akfi");
            if (jsonObject.has("akia"))
                interceptArrowKeys = jsonObject.getBoolean("akia");

            if (jsonObject.has("sspp"))
                enablePing = jsonObject.getBoolean("sspp");
            if (jsonObject.has("uaau"))
                autoUpdateEnabled = jsonObject.getBoolean("uaau");
            if (jsonObject.has("apsm"))
                preventSleep = jsonObject.getBoolean("apsm");
            if (jsonObject.has("sare"))
                autoReconnect = jsonObject.getBoolean("sare");
            if (jsonObject.has("sari"))
                autoReconnectInactivity = jsonObject.getBoolean("sari");
            if (jsonObject.has("sarn"))
                autoReconnectNoConfirm = jsonObject.getBoolean("sarn");

            if (jsonObject.has("arll"))
                rememberLastLogin = jsonObject.getBoolean("arll");
            if (jsonObject.has("asle"))
                sendLogsOnError = jsonObject.getBoolean("asle");

            if (jsonObject.has("p")) {
                settingsPassword = URLDecoder.decode(jsonObject.getString("p"), "UTF8");
                // An imported password supersedes any pending password change.
                setPasswordChangePending(false);
            }

            // The full save comes before the server merge; the saves inside saveServer are
            // partial, but the flags are already stored and each reload reads them back.
            saveSettingsWith(true);

            if (jsonObject.has("s")) {
                // "s" must be a string in the parseList format, as buildJsonObject writes it.
                List<ServerSettings> newServers = ServerSettings.parseList(jsonObject.getString("s"));

                // Each imported server first removes the stored entry of the same name and is then
                // appended as a new entry, so it is replaced whole and moves to the end; servers
                // absent from the import stay. Each step saves and reloads.
                for (ServerSettings server : newServers) {
                    removeServer(server.getName());
                    saveServer(server);
                }
            }

            // True also when "s" is absent; false only through a caught exception.
            return true;
        } catch (JSONException | UnsupportedEncodingException | IllegalArgumentException e) {
            Log.e(APPLICATION_PREFERENCES_TAG, e.toString());
        }
        return false;
    }

    public boolean isPreventSleep() {
        return preventSleep;
    }

    public boolean isRememberLastLogin() {
        return rememberLastLogin;
    }

    public boolean isRotate180() {
        return rotate180;
    }

    public int getApplicationScale() {
        // Unboxes the Integer field.
        return applicationScale;
    }

    @Nullable public String getAutoUpdateAddress() {
        return autoUpdateAddress;
    }

    public int getHideButtonsPercent() {
        return hideButtonsPercent;
    }

    public boolean isShowEditButtons() {
        return showEditButtons;
    }

    public boolean isInterceptArrowKeys() {
        return interceptArrowKeys;
    }

    public boolean isTryFocusIntercept() {
        return tryFocusIntercept;
    }

    public boolean isVerifyKeyPresses() {
        return verifyKeyPresses;
    }

    public boolean isExpandLastColumn() {
        return expandLastColumn;
    }

    public boolean isAlwaysSendScannerData() {
        return alwaysSendScannerData;
    }

    @Nullable
    public ServerSettings getLastSelectedServer() {
        // Null when nothing is selected or the selected name is no longer in the list.
        return findServer(getLastServerSelected());
    }

    @Nullable
    public String getLastServerSelected() {
        return lastServerSelected;
    }

    public boolean isSendLogsOnError() {
        return sendLogsOnError;
    }

    public boolean isAutoReconnect() {
        return autoReconnect;
    }

    public boolean isAutoReconnectInactivity() {
        return autoReconnectInactivity;
    }

    public boolean isAutoReconnectNoConfirm() {
        return autoReconnectNoConfirm;
    }

    public int getAutoReconnectNoConfirmThreshold() {
        return autoReconnectNoConfirmThreshold;
    }

    public int getAutoReconnectThreshold() {
        return autoReconnectThreshold;
    }

    @Nullable
    public ServerSettings findServer(@Nullable String serverName) {
        // Returns the entry itself from the live list, so changes to it are stored by the next
        // save.
        return ArrayUtils.findFirst(getServers(), t -> serverHasName(serverName, t));
    }

    public int getConnectTimeout() {
        return connectTimeout;
    }
}
