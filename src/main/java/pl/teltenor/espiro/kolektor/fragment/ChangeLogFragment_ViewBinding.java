/*
 * Connects the `ChangeLogFragment` view fields to their views in the inflated layout and clears
 * them again when unbound.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;

public class ChangeLogFragment_ViewBinding implements Unbinder {
  private ChangeLogFragment fragment;

  @UiThread
  public ChangeLogFragment_ViewBinding(ChangeLogFragment fragment, View source) {
    this.fragment = fragment;

    fragment.mWebView = Utils.findRequiredViewAsType(source, R.id.changeLogFragmentWebView, "field 'mWebView'", WebView.class);
    fragment.mIndeterminateProgress = Utils.findRequiredViewAsType(source, R.id.changeLogFragmentIndeterminateProgress, "field 'mIndeterminateProgress'", ProgressBar.class);
  }

  @CallSuper
  @Override
  public void unbind() {
    ChangeLogFragment fragment = this.fragment;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.mWebView = null;
    fragment.mIndeterminateProgress = null;
  }
}
