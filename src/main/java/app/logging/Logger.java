/*
 * Every method forwards to one android.util.Log level: logDebug goes to debug, info and both log
 * overloads go to info, warn and warning go to warn, and all the rest go to error. String.valueOf
 * turns a null message into the text "null", so Log never receives null.
 */
package app.logging;

import android.util.Log;

/**
 * Static front of android.util.Log under the names the app calls it by.
 */
public class Logger {

    public static void logDebug(String tag, String message) {
        Log.d(tag, String.valueOf(message));
    }

    public static void info(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    /**
     * Logs at the same level as info, not debug; use logDebug for debug output.
     */
    public static void log(String tag, String message) {
        Log.i(tag, String.valueOf(message));
    }

    public static void log(String tag, String message, Throwable ex) {
        Log.i(tag, String.valueOf(message), ex);
    }

    public static void warn(String tag, String message) {
        Log.w(tag, String.valueOf(message));
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        Log.e(tag, String.valueOf(message));
    }

    public static void error(String tag, String message, Throwable ex) {
        Log.e(tag, String.valueOf(message), ex);
    }

    /**
     * Alias of error with a Throwable, like exception and the logError and logException overloads
     * below.
     */
    public static void e(String tag, String message, Throwable ex) {
        error(tag, message, ex);
    }

    public static void exception(String tag, String message, Throwable ex) {
        error(tag, message, ex);
    }

    public static void logError(String tag, String message) {
        error(tag, message);
    }

    public static void logError(String tag, String message, Throwable ex) {
        error(tag, message, ex);
    }

    public static void logException(String tag, String message, Throwable ex) {
        error(tag, message, ex);
    }
}
