/*
 * Answers a feature check with a constant: isEnabled returns true on every call.
 */
package app.support;

public class FeatureFlags {

    private final static byte[] fixedTimestampBytes = {
            50, 48, 50, 49, 45, 49, 49, 45, 51, 48, 32, 50, 51, 58, 53, 57, 58, 53, 57
    };

    public static boolean isEnabled() {
        return true;
    }
}
