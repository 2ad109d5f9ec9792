/*
 * Shows OpenSourceLicensesFragment under a fixed fragment tag, with the helper enabled before
 * creation; all other behaviour comes from BaseActivity.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.os.Bundle;

import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.OpenSourceLicensesFragment;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class OpenSourceLicensesActivity extends BaseActivity {
  
  @Override
  protected BaseFragment createFragment() {
    return new OpenSourceLicensesFragment();
  }
  
  @Override
  protected String getFragmentTag() {
    return "pl.teltenor.espiro.kolektor.activity.OpenSourceLicensesActivity.OpenSourceLicensesFragment";
  }
  
  @Override
  protected void onBeforeCreate(Bundle savedInstanceState) {
    super.onBeforeCreate(savedInstanceState);
    setHelperEnabled(true);
  }
  
}
