/*
 * Runs the base binding, then looks up the required fragment_container view in the given source
 * and stores it in LoginActivity.mFragmentContainer. unbind clears that field and then the base
 * bindings. A second unbind throws IllegalStateException, because target is already null.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.view.View;
import android.widget.FrameLayout;

import androidx.annotation.UiThread;

import butterknife.internal.Utils;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity_ViewBinding;

public class LoginActivity_ViewBinding extends BaseActivity_ViewBinding {
  private LoginActivity target;
  
  @UiThread
  public LoginActivity_ViewBinding(LoginActivity target, View source) {
    super(target, source);
    
    this.target = target;
    
    target.mFragmentContainer = Utils.findRequiredViewAsType(source, R.id.fragment_container, "field 'mFragmentContainer'", FrameLayout.class);
  }
  
  @Override
  public void unbind() {
    LoginActivity target = this.target;
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;
    
    target.mFragmentContainer = null;
    
    super.unbind();
  }
  
}
