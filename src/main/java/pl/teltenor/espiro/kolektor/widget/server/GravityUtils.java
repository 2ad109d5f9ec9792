/*
 * Maps bit flags to an Android Gravity: bit 4 centers vertically, otherwise bit 8 gives bottom and
 * top is the default; bit 1 centers horizontally, otherwise bit 2 gives end and start is the
 * default.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.view.Gravity;

public class GravityUtils {
    // converts alignment flags to an Android gravity value
    public static int toGravity(int flags) {
        final int vg;
        // Vertical centering wins over bottom when both bits are set; flags 13 gives CENTER |
        // CENTER_VERTICAL.
        if ((flags & 4) == 0x04) {
            vg = Gravity.CENTER_VERTICAL;
        } else {
            if ((flags & 8) == 0x08) {
                vg = Gravity.BOTTOM;
            } else {
                vg = Gravity.TOP;
            }
        }
        if ((flags & 1) == 0x01) {
            return Gravity.CENTER | vg;
        } else if ((flags & 2) == 0x02) {
            return Gravity.END | vg;
        } else {
            return Gravity.START | vg;
        }
    }
}
