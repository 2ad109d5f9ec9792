/*
 * Computes an ActivityInfo screen-orientation constant that locks the activity to the way it is
 * shown right now. It combines the display's current rotation with the configuration's portrait or
 * landscape orientation.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.view.Surface;
import android.view.WindowManager;

public class OrientationHelper {

    /**
     * Returns the screen orientation that keeps the current orientation,
     * taking the current rotation of the display into account.
     * <p>
     * With useSensor set, the sensor variant of portrait or landscape is returned.
     */
    public static int getScreenOrientation(Activity activity, boolean useSensor) {
        Configuration config = activity.getResources().getConfiguration();
        WindowManager windowManager = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);

        int rotation = windowManager.getDefaultDisplay().getRotation();
        int currentOrientation = config.orientation;

        int result;
        // At rotation 0 or 90 the plain constants are used. For example, landscape at ROTATION_90
        // gives SCREEN_ORIENTATION_LANDSCAPE, or SCREEN_ORIENTATION_SENSOR_LANDSCAPE when
        // useSensor is set.
        if (rotation == Surface.ROTATION_0 || rotation == Surface.ROTATION_90) {
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                result = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                result = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE;
            } else {
                // An undefined or square configuration orientation falls back to USER.
                result = ActivityInfo.SCREEN_ORIENTATION_USER;
            }
        } else if (rotation == Surface.ROTATION_180 || rotation == Surface.ROTATION_270) {
            // Rotations 180 and 270 are treated as reversed, so without the sensor flag the
            // reverse constants are chosen; for example, portrait at ROTATION_180 gives
            // SCREEN_ORIENTATION_REVERSE_PORTRAIT.
            if (currentOrientation == Configuration.ORIENTATION_PORTRAIT) {
                result = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT;
            } else if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE) {
                result = useSensor ? ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE;
            } else {
                result = ActivityInfo.SCREEN_ORIENTATION_USER;
            }
        } else {
            // A rotation outside the four Surface constants also yields USER.
            result = ActivityInfo.SCREEN_ORIENTATION_USER;
        }

        return result;
    }
}
