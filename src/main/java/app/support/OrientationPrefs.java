/*
 * Stores in the default shared preferences the largest root-view width and height recorded for
 * each screen setup, and reads them back. saveLayoutSize first stores the current orientation
 * constant and display rotation. getWidthKey and getHeightKey then read those two stored values to
 * choose a key: fixed portrait and fixed landscape get one key each, and any other orientation
 * gets a key per rotation. The getters therefore answer for the setup last saved, not the live
 * screen, and return 0 before anything is stored or after clearSavedSizes.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class OrientationPrefs {

    /**
     * The key depends on the orientation and rotation last written by saveLayoutSize; before any
     * save, the defaults select the portrait key.
     */
    public static int getSavedHeight() {
        String key = getHeightKey();
        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    /**
     * Worked case: a stored SENSOR_LANDSCAPE with ROTATION_90 matches neither fixed case and
     * yields the R90 key, while a stored LANDSCAPE yields the H key whatever the rotation.
     */
    private static String getHeightKey() {
        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Missing entries default to PORTRAIT and ROTATION_0, so an empty store maps to the V key.
        int orientation = preferences.getInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int rotation = preferences.getInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ROTATION", Surface.ROTATION_0);

        // The reverse, sensor and USER constants are not matched here and fall through to the
        // rotation switch.
        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "pl.teltenor.espiro.kolektor.KEY_V_HEIGHT";

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "pl.teltenor.espiro.kolektor.KEY_H_HEIGHT";

            default:
                switch (rotation) {
                    case Surface.ROTATION_0:
                        return "pl.teltenor.espiro.kolektor.KEY_R0_HEIGHT";

                    case Surface.ROTATION_90:
                        return "pl.teltenor.espiro.kolektor.KEY_R90_HEIGHT";

                    case Surface.ROTATION_180:
                        return "pl.teltenor.espiro.kolektor.KEY_R180_HEIGHT";

                    case Surface.ROTATION_270:
                        return "pl.teltenor.espiro.kolektor.KEY_R270_HEIGHT";

                    // The U key is reached only when the stored rotation is none of the four
                    // Surface values.
                    default:
                        return "pl.teltenor.espiro.kolektor.KEY_U_HEIGHT";
                }
        }
    }

    /**
     * Mirrors getHeightKey case for case; the two must stay in step so a width and height saved
     * together land in matching keys.
     */
    private static String getWidthKey() {
        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        int orientation = preferences.getInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ORIENTATION", ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        int rotation = preferences.getInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ROTATION", Surface.ROTATION_0);

        switch (orientation) {
            case ActivityInfo.SCREEN_ORIENTATION_PORTRAIT:
                return "pl.teltenor.espiro.kolektor.KEY_V_WIDTH";

            case ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE:
                return "pl.teltenor.espiro.kolektor.KEY_H_WIDTH";

            default:
                switch (rotation) {
                    case Surface.ROTATION_0:
                        return "pl.teltenor.espiro.kolektor.KEY_R0_WIDTH";

                    case Surface.ROTATION_90:
                        return "pl.teltenor.espiro.kolektor.KEY_R90_WIDTH";

                    case Surface.ROTATION_180:
                        return "pl.teltenor.espiro.kolektor.KEY_R180_WIDTH";

                    case Surface.ROTATION_270:
                        return "pl.teltenor.espiro.kolektor.KEY_R270_WIDTH";

                    default:
                        return "pl.teltenor.espiro.kolektor.KEY_U_WIDTH";
                }
        }
    }

    public static int getSavedWidth() {
        String key = getWidthKey();
        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        return preferences.getInt(key, 0);
    }

    /**
     * Zeroes all fourteen keys that getWidthKey and getHeightKey can return, so both getters
     * report 0 again. The stored orientation and rotation are left as they are.
     */
    public static void clearSavedSizes() {
        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_V_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_V_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_H_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_H_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_U_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_U_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R0_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R0_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R90_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R90_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R180_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R180_HEIGHT", 0);

        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R270_WIDTH", 0);
        editor.putInt("pl.teltenor.espiro.kolektor.KEY_R270_HEIGHT", 0);

        // commit writes synchronously and blocks until the write completes, unlike apply.
        editor.commit();
    }

    public static void saveLayoutSize(Activity activity, View rootView) {
        EspiroApplication espiroApplication = EspiroApplication.getInstance();

        // The isRotate180 setting is passed as useSensor. With it on, the stored orientation is a
        // sensor variant, so the size keys come from the rotation switch.
        int orientation = OrientationHelper.getScreenOrientation(activity, espiroApplication.getSettings().isRotate180());
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
        int rotation = windowManager.getDefaultDisplay().getRotation();

        Context context = espiroApplication.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ORIENTATION", orientation);
        editor.putInt("pl.teltenor.espiro.kolektor.utils.OrientationUtils.ROTATION", rotation);

        // This write must happen before the key lookups below, because they read the orientation
        // and rotation back from preferences rather than taking them as arguments.
        editor.commit();

        String widthKey = getWidthKey();
        String heightKey = getHeightKey();
        int savedWidth = preferences.getInt(widthKey, 0);
        int savedHeight = preferences.getInt(heightKey, 0);

        editor = preferences.edit();

        // The stored width is replaced only when it is below the view's right edge, and the height
        // only when it is below the bottom edge. For example, with 0 stored and the right edge at
        // 720, the view width (720 when its left is 0) is written; a later layout whose right edge
        // is 600 leaves 720 in place.
        if (savedWidth < rootView.getRight()) {
            editor.putInt(widthKey, rootView.getWidth());
        }

        if (savedHeight < rootView.getBottom()) {
            editor.putInt(heightKey, rootView.getHeight());
        }

        editor.commit();
    }
}
