/*
 * Connects `AboutFragment`'s annotated fields and click handlers to the views of its layout. The
 * constructor looks up each required view by id, stores it in the fragment's field and attaches
 * debounced click and long-click listeners that call back into the fragment. `unbind` reverses all
 * of this and may be called only once.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.view.View;
import android.widget.TextView;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;

/**
 * Keeps the fragment and the two views that got listeners, so `unbind` can detach them.
 */
public class AboutFragment_ViewBinding implements Unbinder {
  private AboutFragment fragment;

  private View authorsView;
  private View addressBoxView;

  @UiThread
  public AboutFragment_ViewBinding(final AboutFragment fragment, View source) {
    this.fragment = fragment;

    fragment.mAppVersion = Utils.findRequiredViewAsType(source, R.id.text_version, "field 'mAppVersion'", TextView.class);
    fragment.mSqlVersion = Utils.findRequiredViewAsType(source, R.id.text_sql_version, "field 'mSqlVersion'", TextView.class);
    fragment.mLicense = Utils.findRequiredViewAsType(source, R.id.licence, "field 'mLicense'", TextView.class);
    fragment.mImei = Utils.findRequiredViewAsType(source, R.id.imei, "field 'mImei'", TextView.class);
    View view;
    view = Utils.findRequiredView(source, R.id.authors, "field 'mAuthors', method 'game', and method 'showEmails'");
    fragment.mAuthors = Utils.castView(view, R.id.authors, "field 'mAuthors'", TextView.class);
    authorsView = view;
    // The debouncing listener drops a click that arrives right after another, so a quick double
    // tap does not call the handler twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.game();
      }
    });
    view.setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View p0) {
        return fragment.showEmails();
      }
    });
    fragment.mCopyrights = Utils.findRequiredViewAsType(source, R.id.copyrights, "field 'mCopyrights'", TextView.class);
    view = Utils.findRequiredView(source, R.id.address_box, "method 'showMap'");
    addressBoxView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        fragment.showMap();
      }
    });
  }

  @CallSuper
  @Override
  public void unbind() {
    AboutFragment fragment = this.fragment;
    if (fragment == null) throw new IllegalStateException("Bindings already cleared.");
    this.fragment = null;

    fragment.mAppVersion = null;
    fragment.mSqlVersion = null;
    fragment.mLicense = null;
    fragment.mImei = null;
    fragment.mAuthors = null;
    fragment.mCopyrights = null;

    authorsView.setOnClickListener(null);
    authorsView.setOnLongClickListener(null);
    authorsView = null;
    addressBoxView.setOnClickListener(null);
    addressBoxView = null;
  }
}
