/*
 * Runs the application preference screen, which is stored in shared preferences named after the
 * package. Each time the fragment resumes, `onResume` finds the preferences by key, sets their
 * ranges and summaries and attaches listeners. Those listeners write the application scale, the
 * hide-buttons percentage and the auto-update address straight into the application settings.
 * Clicks open the update check, reset saved screen sizes, or open a key tester that reports key
 * codes in delayed snackbars.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;

import androidx.activity.result.ActivityResultLauncher;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.SeekBarPreference;

import app.support.ContextHolder;
import app.support.OrientationPrefs;
import app.support.AppUpdater;

import com.google.android.material.snackbar.Snackbar;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.dialog.KeyEventDialog;

public class ApplicationPreferencesFragment extends PreferenceFragmentCompat implements ContextHolder {

    /**
     * The launcher is registered at construction, which the activity-result API requires before
     * the fragment is created; it is handed to the update check in `onUpdateCheckClick`.
     */
    private final ActivityResultLauncher<Intent> updateLauncher = AppUpdater.registerUpdateLauncher(this, this);

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // The file ApplicationPreferences reads and writes.
        getPreferenceManager().setSharedPreferencesName(requireContext().getPackageName());
        setPreferencesFromResource(R.xml.fragment_application_preference, rootKey);
    }

    private boolean onKeyboardTesterClick(Preference preference) {
        // Every key event from the tester dialog goes to `onKeyTesterEvent`.
        KeyEventDialog keyEventDialog = new KeyEventDialog(getContext(), this::onKeyTesterEvent, R.string.pref_keyboard_tester_dialog_title);
        keyEventDialog.show();
        return true;
    }

    /**
     * Returns true for every event so the dialog consumes all keys, but only reports on key-up, so
     * one press gives one snackbar.
     */
    private boolean onKeyTesterEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            showSnackbarTextDelayed(String.format("Key: %d, Unicode: %d", event.getKeyCode(), event.getUnicodeChar()));
        }
        return true;
    }

    private boolean onScreenDimResetClick(Preference preference) {
        OrientationPrefs.clearSavedSizes();
        showSnackbarDelayed(R.string.pref_application_screen_dim_message);
        return true;
    }

    /**
     * Keeps the seek bar and the application settings in step. The seek bar gets the new value
     * first, then settings are reloaded and written, and the summary is built from what settings
     * return. Returning false stops the preference framework from applying `newValue` again, since
     * the value has already been set here.
     */
    private boolean onScaleChanged(SeekBarPreference seekBar, Preference preference, Object newValue) {
        Integer progress = (Integer) newValue;
        seekBar.setValue(progress);

        EspiroApplication.getInstance().getSettings().reloadSettings();
        EspiroApplication.getInstance().getSettings().setApplicationScale(progress);
        seekBar.setSummary(String.format(getString(R.string.pref_main_application_scale_summary), EspiroApplication.getInstance().getSettings().getApplicationScale()));

        return false;
    }

    private boolean onUpdateCheckClick(Preference preference) {
        // The update check is forced (second argument true) and its result comes back through
        // `updateLauncher`.
        AppUpdater.requestUpdateCheck(getActivity(), true, updateLauncher);
        return true;
    }

    private void showSnackbar(int resource) {
        // A null root view, meaning the view is already gone, just skips the snackbar.
        View rootView = getView();

        if (rootView != null) {
            Snackbar
                    .make(rootView, resource, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    private void showSnackbarText(String text) {
        View rootView = getView();

        if (rootView != null) {
            Snackbar
                    .make(rootView, text, Snackbar.LENGTH_LONG)
                    .show();
        }
    }

    public void showSnackbarDelayed(int resource) {
        // The snackbar is posted 300 ms later on the calling thread's looper; if the view is gone
        // by then, `showSnackbar` does nothing.
        new Handler().postDelayed(() -> showSnackbar(resource), 300);
    }

    public void showSnackbarTextDelayed(String text) {
        new Handler().postDelayed(() -> showSnackbarText(text), 300);
    }

    /**
     * Range 0–100. A stored value of 0 is taken as unset and replaced by the percentage from
     * settings, so a real 0 also gets overwritten with whatever settings hold. The listener is set
     * again on every resume.
     */
    private void setupHideButtonsPreference() {
        SeekBarPreference seekBar = findPreference(getString(R.string.pref_edit_hide_buttons_percent));

        seekBar.setMin(0);
        seekBar.setMax(100);
        seekBar.setDefaultValue(getResources().getInteger(R.integer.pref_edit_hide_buttons_percent_default));
        if (seekBar.getValue() == 0) {
            seekBar.setValue(EspiroApplication.getInstance().getSettings().getHideButtonsPercent());
        }

        seekBar.setSummary(String.format(getString(R.string.pref_edit_hide_buttons_percent_summary), EspiroApplication.getInstance().getSettings().getHideButtonsPercent()));

        seekBar.setOnPreferenceChangeListener((preference, newValue) -> ApplicationPreferencesFragment.this.onHideButtonsPercentChanged(seekBar, preference, newValue));
    }

    private void setupKeyboardTesterPreference() {
        Preference preference = findPreference(getString(R.string.pref_keyboard_tester));

        preference.setOnPreferenceClickListener(p -> this.onKeyboardTesterClick(p));
    }

    private void setupScreenDimResetPreference() {
        Preference preference = findPreference(getString(R.string.pref_application_screen_dim_reset));

        preference.setOnPreferenceClickListener(p -> this.onScreenDimResetClick(p));
    }

    /**
     * Range 25–200 with default 85. Since 25 is the minimum, a value of 0 can only mean nothing is
     * stored, so it is filled from the application scale in settings.
     */
    private void setupScalePreference() {
        SeekBarPreference seekBar = findPreference(getString(R.string.pref_main_application_scale));

        seekBar.setMin(25);
        seekBar.setMax(200);
        seekBar.setDefaultValue(85);
        if (seekBar.getValue() == 0) {
            seekBar.setValue(EspiroApplication.getInstance().getSettings().getApplicationScale());
        }

        seekBar.setSummary(String.format(getString(R.string.pref_main_application_scale_summary), EspiroApplication.getInstance().getSettings().getApplicationScale()));

        seekBar.setOnPreferenceChangeListener((preference, newValue) -> ApplicationPreferencesFragment.this.onScaleChanged(seekBar, preference, newValue));

    }

    private void setupUpdateCheckPreference() {
        Preference preference = findPreference(getString(R.string.pref_application_update_check));
        preference.setDefaultValue(0);
        preference.setOnPreferenceClickListener(p -> this.onUpdateCheckClick(p));
    }

    private void setupAutoUpdatePreference() {
        EditTextPreference autoUpdatePreference = findPreference(getString(R.string.pref_application_auto_update_address));

        autoUpdatePreference.setText(EspiroApplication.getInstance().getSettings().getAutoUpdateAddress());

        // Sets the text shown in the field and writes the same address to settings; returning
        // false leaves the stored preference to `setText`, not to the framework.
        autoUpdatePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference p, Object newValue) {
                autoUpdatePreference.setText(newValue.toString());
                EspiroApplication.getInstance().getSettings().reloadSettings();
                EspiroApplication.getInstance().getSettings().setAutoUpdateAddress(newValue.toString());
                return false;
            }
        });
    }

    /**
     * Same flow as `onScaleChanged`, for the hide-buttons percentage.
     */
    private boolean onHideButtonsPercentChanged(SeekBarPreference seekBar, Preference preference, Object newValue) {
        Integer progress = (Integer) newValue;
        seekBar.setValue(progress);

        EspiroApplication.getInstance().getSettings().reloadSettings();
        EspiroApplication.getInstance().getSettings().setHideButtonsPercent(progress);
        seekBar.setSummary(String.format(getString(R.string.pref_edit_hide_buttons_percent_summary), EspiroApplication.getInstance().getSettings().getHideButtonsPercent()));

        return false;
    }

    @Override
    public void onResume() {
        super.onResume();
        setupScalePreference();
        setupHideButtonsPreference();
        setupAutoUpdatePreference();

        setupUpdateCheckPreference();
        setupScreenDimResetPreference();

        setupKeyboardTesterPreference();
    }
}
