/*
 * Applies text sizing to TextViews from a font width and height pair, either as an explicit sp
 * size or as the platform Small, Medium or Large text appearance. It also searches a view tree
 * depth-first for the first view of a given class.
 */
package app.support;

import android.content.Context;
import android.os.Build;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import pl.teltenor.espiro.kolektor.widget.server.Control;

public class TextAppearanceUtils {

    public static void applyTextStyle(Context context, int fontWidth, int fontHeight, TextView textView) {
        // A width of -2 means the height is used as a size in sp; any other width selects a style
        // and the height is ignored.
        if (fontWidth == -2) {
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontHeight);
        } else {
            int textAppearanceStyle = -1;

            // Widths 0 and -1 share the Small appearance.
            switch (fontWidth) {
                case 1:
                    textAppearanceStyle = android.R.style.TextAppearance_Medium;
                    break;
                case 2:
                    textAppearanceStyle = android.R.style.TextAppearance_Large;
                    break;
                case 0:
                case -1:
                    textAppearanceStyle = android.R.style.TextAppearance_Small;
                    break;
            }

            // The single-argument setTextAppearance exists from API 23, and older releases need
            // the Context overload.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                textView.setTextAppearance(textAppearanceStyle);
            } else {
                textView.setTextAppearance(context, textAppearanceStyle);
            }
        }
    }

    /**
     * Reads the font width and height from the control spec and applies them through
     * applyTextStyle.
     */
    public static void applyTextStyleFromSpec(Context context, Control<?> control, TextView textView) {
        TextAppearanceUtils.applyTextStyle(context, control.getFontWidth(), control.getFontHeight(), textView);
    }

    /**
     * Pre-order depth-first search: the view itself is tested first, then each child subtree in
     * index order. The first match wins, and null is returned when nothing matches.
     */
    public static View findChildOfType(View view, Class<? extends View> viewClass) {
        if (viewClass.isInstance(view)) {
            return view;

        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;

            View result = null;
            for (int i = 0, count = group.getChildCount(); i < count; i++) {
                result = findChildOfType(group.getChildAt(i), viewClass);
                if (result != null) {
                    break;
                }
            }

            return result;
        } else {
            return null;
        }
    }
}
