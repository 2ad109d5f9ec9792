/*
 * Assigns OpenSourceLicensesFragment's WebView and progress bar fields from the inflated layout,
 * failing when either is missing or of the wrong type, and nulls both again on unbind.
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

public class OpenSourceLicensesFragment_ViewBinding implements Unbinder {
  private OpenSourceLicensesFragment target;

  @UiThread
  public OpenSourceLicensesFragment_ViewBinding(OpenSourceLicensesFragment target, View source) {
    this.target = target;

    target.mWebView = Utils.findRequiredViewAsType(source, R.id.licensesFragmentWebView, "field 'mWebView'", WebView.class);
    target.mIndeterminateProgress = Utils.findRequiredViewAsType(source, R.id.licensesFragmentIndeterminateProgress, "field 'mIndeterminateProgress'", ProgressBar.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    OpenSourceLicensesFragment target = this.target;
    // A second unbind throws; the null target marks the bindings as already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mWebView = null;
    target.mIndeterminateProgress = null;
  }
}
