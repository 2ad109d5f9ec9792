/*
 * Login screen that hosts LoginFragment and opens RequiredPermissionsActivity when permissions are
 * missing. It records the fragment container size at creation and again on every later layout
 * pass. Each onServiceReady enables the scanner, and onAfterPause disables it again. The automatic
 * update check runs at most once per screen: updateChecked tracks it and is saved and restored, so
 * a recreated screen does not repeat it.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.FrameLayout;

import androidx.activity.result.ActivityResultLauncher;

import app.support.AppUpdater;
import app.support.ContextHolder;
import app.support.OrientationPrefs;

import butterknife.BindView;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.LoginFragment;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class LoginActivity extends BaseActivity implements ContextHolder {
  
  @BindView(R.id.fragment_container) FrameLayout mFragmentContainer;
  
  /**
   * Stays false while permissions are missing, so the next onServiceReady tries the check again.
   */
  private boolean updateChecked = false;
  /**
   * Registered during construction, as activity result launchers must be before the activity
   * starts; it is handed to the update check in onServiceReady.
   */
  private ActivityResultLauncher<Intent> updateLauncher = AppUpdater.registerUpdateLauncher(this, this);
  
  private void refreshContainer() {
    OrientationPrefs.saveLayoutSize(this, mFragmentContainer);
  }
  
  @Override
  protected BaseFragment createFragment() {
    return new LoginFragment();
  }
  
  @Override
  protected int getLayoutResId() {
    return R.layout.activity_base_flat;
  }
  
  @Override
  public Context getContext() {
    return this;
  }
  
  @Override
  protected void onCreateContent(Bundle savedInstanceState) {
    super.onCreateContent(savedInstanceState);
    if (RequiredPermissionsActivity.hasMissingPermissions(this)) {
      startActivity(new Intent(LoginActivity.this, RequiredPermissionsActivity.class));
    }
  
    OrientationPrefs.saveLayoutSize(this, mFragmentContainer);
    // The listener stays registered for the activity's lifetime, so the stored size follows every
    // later layout pass.
    mFragmentContainer.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
      refreshContainer();
    });
  }
  
  @Override
  protected void onAfterPause() {
    super.onAfterPause();
    // The scanner manager may be absent, so both the enable and the disable step check it for null
    // first.
    if (EspiroApplication.getInstance().getScannerManager() != null) {
      EspiroApplication.getInstance().getScannerManager().setEnabled(false);
    }
  }
  
  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putBoolean("pl.teltenor.espiro.kolektor.KEY_UPDATE_CHECKED", updateChecked);
  }
  
  @Override
  protected void onServiceReady() {
    super.onServiceReady();
    // The check needs auto-update enabled in settings, no earlier check on this screen, and no
    // missing permissions.
    if (EspiroApplication.getInstance().getSettings().isAutoUpdateEnabled() && !updateChecked) {
      if (!RequiredPermissionsActivity.hasMissingPermissions(this)) {
        AppUpdater.checkForUpdate(this, updateLauncher);
        updateChecked = true;
      }
    }
    
    if (EspiroApplication.getInstance().getScannerManager() != null) {
      EspiroApplication.getInstance().getScannerManager().setEnabled(true);
    }
  }
  
  @Override
  protected void onBeforeCreate(Bundle savedInstanceState) {
    super.onBeforeCreate(savedInstanceState);
    setHelperEnabled(true);
    setHomeAsUpEnabled(false);
    if (savedInstanceState != null) {
      // Restored before creation so a recreated screen skips a check that already ran; a missing
      // key reads as false.
      updateChecked = savedInstanceState.getBoolean("pl.teltenor.espiro.kolektor.KEY_UPDATE_CHECKED");
    }
  }
  
}
