/*
 * Holds unrelated static helpers: a color channel reorder, encrypted Base64 storage of a long, hex
 * parsing, and size conversion between a density-based scale and device pixels. The scaling pair
 * reads the screen size class and the smallest screen side once and caches them in static fields.
 * The application scale setting, by contrast, is read again on every call.
 */
package app.support;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import pl.teltenor.espiro.kolektor.EspiroApplication;

import app.crypto.AesCipher;

import app.logging.Logger;

public class ScreenUtils {

    /**
     * The input holds red in the low byte, green next, blue in the third byte and an inverted
     * alpha in the top byte. For example, 0x00FF0000 gives alpha 255 and blue 255, so opaque blue.
     */
    public static int toAndroidColor(int color) {
        // The shift is arithmetic, so a top byte of 0x80 gives -128. The subtraction then gives
        // 383, and the & 255 turns it into 127, the same as 255 minus 128.
        int a = (color & 0xFF000000) >> 24;
        a = (255 - a) & 255;
        int r = (color & 0x000000FF);
        int g = (color & 0x0000FF00) >> 8;
        int b = (color & 0x00FF0000) >> 16;
        return Color.argb(a, r, g, b);
    }

    /**
     * Reverses encodeLong: Base64 without line breaks, decryption with the application key, then
     * the first eight bytes read little-endian. Only a crypto failure is caught, and it returns 0.
     */
    public static long decodeLong(String stringValue) {
        try {
            byte[] rawValue = Base64.decode(stringValue, Base64.NO_WRAP);
            byte[] decrypted = AesCipher.decrypt(rawValue, EspiroApplication.KEY);
            return ByteBuffer.wrap(decrypted).order(ByteOrder.LITTLE_ENDIAN).getLong();
        } catch (AesCipher.CryptoException ex) {
            Logger.error("Unclassified", ex.toString(), ex);
            return 0;
        }
    }

    public static String encodeLong(long value) {
        try {
            // The byte order must match decodeLong; for example, 1 becomes a 01 byte followed by
            // seven zero bytes. A crypto failure returns the empty string.
            byte[] rawValue = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putLong(value).array();
            byte[] encrypted = AesCipher.encrypt(rawValue, EspiroApplication.KEY);
            return Base64.encodeToString(encrypted, Base64.NO_WRAP);
        } catch (AesCipher.CryptoException ex) {
            Logger.error("Unclassified", ex.toString(), ex);
            return "";
        }
    }

    /**
     * -1 marks a value not yet computed. Once read, both values are kept for the life of the
     * process, so a later configuration change is not picked up.
     */
    private static int cachedScreenSizeClass = -1;
    private static float cachedMinScreenDimension = -1;

    private static int getScreenSizeClass() {
        if (cachedScreenSizeClass < 0) {
            EspiroApplication espiroApplication = EspiroApplication.getInstance();
            Context context = espiroApplication.getApplicationContext();
            cachedScreenSizeClass = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        return cachedScreenSizeClass;
    }

    private static float getMinScreenDimension() {
        if (cachedMinScreenDimension < 0) {
            EspiroApplication espiroApplication = EspiroApplication.getInstance();
            Context context = espiroApplication.getApplicationContext();
            DisplayMetrics metrics = new DisplayMetrics();
            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(metrics);

            cachedMinScreenDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
        }
        return cachedMinScreenDimension;
    }

    /**
     * Large and extra-large screens use 480 and other sizes 240, multiplied by the application
     * scale as a percentage. For example, scale 100 on a normal screen gives 240, and scale 50 on
     * a large screen also gives 240.
     */
    private static float getDensityFactor() {
        float densityFactor;

        switch (getScreenSizeClass()) {
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                densityFactor = 480;
                break;
            default:
                densityFactor = 240;
        }

        EspiroApplication espiroApplication = EspiroApplication.getInstance();
        return espiroApplication.getSettings().getApplicationScale() / 100f * densityFactor;
    }

    /**
     * Reads two hex digits per byte, high digit first, so "a5" gives 0xA5. With an odd length,
     * charAt(i + 1) throws on the last step.
     */
    public static byte[] hexToBytes(String value) {
        byte[] bytesValue = new byte[value.length() / 2];
        for (int i = 0; i < value.length(); i += 2) {
            byte b1 = (byte) (Character.digit(value.charAt(i), 16) << 4);
            byte b2 = (byte) Character.digit(value.charAt(i + 1), 16);
            bytesValue[i / 2] = (byte) (b1 + b2);
        }
        return bytesValue;
    }

    /**
     * Example: size 100 with a density factor of 240 on a screen whose short side is 1080 pixels
     * gives 100*240/1080 = 22 after truncation.
     */
    public static int scaleToDevice(int size) {
        return (int) (size * getDensityFactor() / getMinScreenDimension());
    }

    /**
     * Inverse of scaleToDevice: 22 on the same screen gives 22*1080/240 = 99, so a round trip can
     * lose a unit to truncation.
     */
    public static int scaleFromDevice(int size) {
        return (int) (size * getMinScreenDimension() / getDensityFactor());
    }
}
