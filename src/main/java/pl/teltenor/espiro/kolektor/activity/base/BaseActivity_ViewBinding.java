/*
 * Connects BaseActivity's coordinator field to the layout view with id coordinator through
 * ButterKnife, and clears it again on unbind.
 */
package pl.teltenor.espiro.kolektor.activity.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;

public class BaseActivity_ViewBinding implements Unbinder {
    private BaseActivity target;

    @UiThread
    public BaseActivity_ViewBinding(BaseActivity target, View source) {
        this.target = target;

        // The view is required: ButterKnife throws if the source has no coordinator view or it is
        // not a CoordinatorLayout, naming the field in the message.
        target.mCoordinatorLayout = Utils.findRequiredViewAsType(source, R.id.coordinator, "field 'mCoordinatorLayout'", CoordinatorLayout.class);
    }

    @CallSuper
    @Override
    public void unbind() {
        BaseActivity target = this.target;

        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        }

        // Clearing target first makes a second unbind fail with IllegalStateException instead of
        // running twice.
        this.target = null;

        target.mCoordinatorLayout = null;
    }
}
