/*
 * Connects LoginFragment's four view fields to views found in the inflated layout and routes
 * clicks on the login and server buttons to onSubmit and onSelectServer. The constructor fails
 * when a required view is missing or has the wrong type; unbind undoes every assignment and
 * listener and may run only once.
 */
package pl.teltenor.espiro.kolektor.fragment;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.annotation.CallSuper;
import androidx.annotation.UiThread;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;

public class LoginFragment_ViewBinding implements Unbinder {
  /**
   * Holds the fragment until unbind; null marks the bindings as cleared.
   */
  private LoginFragment target;

  /**
   * The button views are kept so unbind can remove their listeners after the target's fields have
   * been nulled.
   */
  private View loginButtonView;

  private View serverButtonView;

  @UiThread
  public LoginFragment_ViewBinding(final LoginFragment target, View source) {
    this.target = target;

    View view;
    target.mLogin = Utils.findRequiredViewAsType(source, R.id.login, "field 'mLogin'", EditText.class);
    target.mPassword = Utils.findRequiredViewAsType(source, R.id.password, "field 'mPassword'", EditText.class);
    view = Utils.findRequiredView(source, R.id.buttonLogin, "field 'mLoginButton' and method 'onSubmit'");
    target.mLoginButton = Utils.castView(view, R.id.buttonLogin, "field 'mLoginButton'", Button.class);
    loginButtonView = view;
    // The debouncing listener coalesces rapid repeated taps, so a double tap does not start two
    // submits.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSubmit();
      }
    });
    view = Utils.findRequiredView(source, R.id.buttonServer, "field 'mServerButton' and method 'onSelectServer'");
    target.mServerButton = Utils.castView(view, R.id.buttonServer, "field 'mServerButton'", Button.class);
    serverButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onSelectServer();
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    LoginFragment target = this.target;
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mLogin = null;
    target.mPassword = null;
    target.mLoginButton = null;
    target.mServerButton = null;

    loginButtonView.setOnClickListener(null);
    loginButtonView = null;
    serverButtonView.setOnClickListener(null);
    serverButtonView = null;
  }
}
