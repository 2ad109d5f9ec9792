/*
 * Shows AboutFragment inside the activity_about layout of BaseActivity, with the helper enabled
 * and the home-as-up button turned off; each createFragment call builds a new fragment.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.os.Bundle;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.AboutFragment;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class AboutActivity
    extends BaseActivity
{
    @Override
    protected int getLayoutResId()
    {
        return R.layout.activity_about;
    }

    @Override
    protected void onBeforeCreate(final Bundle savedInstanceState)
    {
        super.onBeforeCreate(savedInstanceState);
        setHelperEnabled(true);
        setHomeAsUpEnabled(false);
    }

    @Override
    protected BaseFragment createFragment()
    {
        return new AboutFragment();
    }
}
