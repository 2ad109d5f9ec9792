/*
 * Looks up the list and swipe container views in the inflated layout and assigns them to the
 * fragment's fields, and unbind sets them back to null. Unbind works once, because a second call
 * finds target null and throws.
 */
package pl.teltenor.espiro.kolektor.fragment.base;

import android.view.View;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;

public class BaseSwipeRefreshCardListFragment_ViewBinding implements Unbinder {
  private BaseSwipeRefreshCardListFragment target;

  @UiThread
  public BaseSwipeRefreshCardListFragment_ViewBinding(BaseSwipeRefreshCardListFragment target,
      View source) {
    this.target = target;

    // Each lookup throws if the id is missing from the layout or names another view type.
    target.mRecyclerView = Utils.findRequiredViewAsType(source, R.id.list, "field 'mRecyclerView'", RecyclerView.class);
    target.mSwipeRefreshLayout = Utils.findRequiredViewAsType(source, R.id.swipe_container, "field 'mSwipeRefreshLayout'", SwipeRefreshLayout.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    BaseSwipeRefreshCardListFragment target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Target is cleared before the fields, so any later unbind fails at the check above.
    this.target = null;

    target.mRecyclerView = null;
    target.mSwipeRefreshLayout = null;
  }
}
