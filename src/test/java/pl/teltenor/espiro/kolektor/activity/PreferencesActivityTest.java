/*
 * Opens PreferencesActivity the way the login menu does, behind the settings password prompt, and
 * checks that values changed on its ApplicationPreferencesFragment are read back by
 * ApplicationPreferences after a reload. It also checks that the keyboard tester preference opens
 * a KeyEventDialog, which reports a pressed key in a snackbar.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.Preference;
import androidx.preference.SeekBarPreference;
import androidx.preference.TwoStatePreference;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import app.background.ApplicationPreferences;
import app.support.StringUtils;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.dialog.KeyEventDialog;
import pl.teltenor.espiro.kolektor.fragment.ApplicationPreferencesFragment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesActivityTest {

    @Rule
    public final Screens screens = new Screens();

    private static ApplicationPreferencesFragment preferences(PreferencesActivity activity) {
        // The preferences fragment is the one hosted in fragment_container.
        return (ApplicationPreferencesFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);
    }

    /** Login menu, Preferences, the settings password typed into the prompt. */
    private PreferencesActivity openFromLoginMenu() {
        // Only the SHA-1 hex of "1234" is stored while the plain "1234" is typed, so the prompt
        // must hash its input before comparing.
        EspiroApplication.getInstance().getSettings().setSettingsPassword(StringUtils.sha1Hex("1234"));
        LoginActivity login = screens.open(LoginActivity.class, null);
        shadowOf(login).clickMenuItem(R.id.menu_preferences);
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) prompt.findViewById(R.id.text1)).setText("1234");
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling lets the confirm click start the next activity before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(PreferencesActivity.class.getName(), intent.getComponent().getClassName());
        return screens.open(PreferencesActivity.class, intent);
    }

    @Test
    public void changedPreferencesAreReadBackBySettings() {
        PreferencesActivity activity = openFromLoginMenu();
        ApplicationPreferencesFragment fragment = preferences(activity);
        ApplicationPreferences settings = EspiroApplication.getInstance().getSettings();
        // The value is read before the toggle, so the final check holds whatever it was at the
        // start.
        boolean sendLogs = settings.isSendLogsOnError();

        // stored by the screen itself; the scale's handler saves the settings after it
        SeekBarPreference timeout = fragment.findPreference(activity.getString(R.string.pref_server_connect_timeout));
        // setValue stores the value through the preference itself.
        timeout.setValue(13000);
        SeekBarPreference scale = fragment.findPreference(activity.getString(R.string.pref_main_application_scale));
        // callChangeListener only runs the listener and does not store the value. So 150 reaching
        // the settings and the summary reading "150%" both come from the scale's handler.
        scale.callChangeListener(150);
        TwoStatePreference logs = fragment.findPreference(activity.getString(R.string.pref_application_send_logs_on_error));
        // A click flips the switch, so the reloaded value must be the opposite of the one saved
        // above.
        logs.performClick();

        // What the login screen does when the preferences close.
        settings.reloadSettings();
        assertEquals(150, settings.getApplicationScale());
        assertEquals(13000, settings.getConnectTimeout());
        assertEquals("150%", scale.getSummary().toString());
        assertEquals(!sendLogs, settings.isSendLogsOnError());
    }

    @Test
    public void keyboardTesterShowsPressedKey() {
        // Opened directly with no intent, so the password prompt is not involved.
        PreferencesActivity activity = screens.open(PreferencesActivity.class, null);
        Preference tester = preferences(activity).findPreference(activity.getString(R.string.pref_keyboard_tester));
        tester.performClick();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof KeyEventDialog);
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        // Moves the main looper clock on by 300 ms so the posted snackbar is shown before it is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));

        TextView snackbar = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        // The text must begin with "Key: ", the code of KEYCODE_A and a comma; anything after that
        // is not checked.
        assertTrue(snackbar.getText().toString().startsWith("Key: " + KeyEvent.KEYCODE_A + ","));
    }
}
