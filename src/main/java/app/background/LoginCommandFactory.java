/*
 * Builds the LOGIN command, or RECLAIM when reclaim is set, which sends credentials, screen size
 * and device details to the server. The screen size comes from saved preferences. When either
 * saved value is 0, it comes instead from the display minus the theme's action bar height. The
 * size is handed to the widget server before the command is created. The twelve arguments keep a
 * fixed order that the receiver reads by position.
 */
package app.background;

import android.content.Intent;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.view.Display;

import app.support.OrientationPrefs;
import app.support.ScreenUtils;

import pl.teltenor.espiro.kolektor.EspiroApplication;

public class LoginCommandFactory {

    /**
     * Held as an Integer so that serialize writes it bare as 4 and not as a quoted string.
     */
    private static final Object protocolVersion = 4;

    public static Command createLoginCommand(Intent data, Display display, boolean reclaim) {
        int width = OrientationPrefs.getSavedWidth();
        int height = OrientationPrefs.getSavedHeight();

        // Example: a 1080 x 1920 display with a 168 px action bar gives 1080 x 1752.
        if (height == 0 || width == 0) {
            // no saved size: use the display size without the action bar
            Point point = new Point();
            display.getSize(point);

            TypedArray actionBarSizeTypedArray = EspiroApplication.
                    getInstance().
                    getApplicationContext().
                    getTheme().
                    obtainStyledAttributes(new int[] { android.R.attr.actionBarSize });
            // getDimension yields pixels, or 0 when the attribute is missing, and the typed array
            // is recycled only after that read.
            int actionbarHeight = (int)actionBarSizeTypedArray.getDimension(0, 0);
            actionBarSizeTypedArray.recycle();

            width = point.x;
            height = point.y - actionbarHeight;
        }

        // remember the screen size
        EspiroApplication.
                getInstance().
                getWidgetServer().
                setScreenSize(width, height);

        // The Intent must carry extras, since getExtras() is dereferenced directly; missing
        // credentials come back null and serialize writes them as empty quoted strings. The widget
        // server gets the unscaled size, while the command gets the values passed through
        // ScreenUtils.scaleToDevice.
        return new Command(reclaim ? CommandType.RECLAIM : CommandType.LOGIN,
                // 0. username
                data.getExtras().
                        getString("pl.teltenor.espiro.kolektor.KEY_USERNAME"),
                // 1. password
                data.getExtras().
                        getString("pl.teltenor.espiro.kolektor.KEY_PASSWORD"),
                // 2. screen width
                ScreenUtils.scaleToDevice(width),
                // 3. screen height
                ScreenUtils.scaleToDevice(height),
                // 4. device name + SDK info
                EspiroApplication.
                        getInstance().
                        getDeviceName() +
                        "; " +
                        EspiroApplication.
                                getInstance().
                                getSdkInfo(),
                // 5. protocol version
                protocolVersion,
                // 6. the server application chosen with the server (the login form requires it)
                EspiroApplication.
                        getInstance().
                        getSettings().
                        getLastSelectedServer().
                        getApplication(),
                // 7. DeviceKey
                EspiroApplication.
                        getInstance().
                        getDeviceKey().
                        toString(),
                // 8. always 0
                0,
                // 9. version code
                EspiroApplication.
                        getInstance().
                        getVersionCode(),
                // 10. PackageName
                EspiroApplication.
                        getInstance().
                        getApplicationContext().
                        getPackageName(),
                // 11. empty
        "");
    }
}
