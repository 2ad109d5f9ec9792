/*
 * Settings screen: before creation it enables the connection helper, and onCreateContent places
 * the preferences fragment in fragment_container on first creation only.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.os.Bundle;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.ApplicationPreferencesFragment;

/**
 * Hosts ApplicationPreferencesFragment. The caller reloads the settings when this activity ends.
 */
public class PreferencesActivity extends BaseActivity {

    /**
     * Tag under which the fragment is added, so it can be found again by tag.
     */
    private static final String TAG =
            "pl.teltenor.espiro.kolektor.activity.PreferencesActivity.ApplicationPreferencesFragment";

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);
        setHelperEnabled(true);
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        // After recreation the fragment manager restores the fragment itself.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, new ApplicationPreferencesFragment(), TAG)
                    .commit();
        }
    }
}
