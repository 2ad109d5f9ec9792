/*
 * Exposes one int resource id, assigned once in a static initializer.
 */
package app.resources;

public final class ResourceIds {
    public static final int iconResId;

    static {
        iconResId = 2131230876;
    }
}
