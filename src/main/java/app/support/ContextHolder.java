/*
 * Declares one accessor through which an implementer hands out an Android Context.
 */
package app.support;

import android.content.Context;

public interface ContextHolder {
    Context getContext();
}
