/*
 * Hosts ChangeLogFragment in a BaseActivity with the helper enabled, under a fragment tag built
 * from this activity's full name.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.os.Bundle;

import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.fragment.ChangeLogFragment;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

public class ChangeLogActivity
    extends BaseActivity
{
    private static final String TAG =
        "pl.teltenor.espiro.kolektor.activity.ChangeLogActivity";

    @Override
    protected String getFragmentTag()
    {
        // The tag is the full TAG plus ".ChangeLogFragment", so it carries the activity's
        // qualified class name.
        return TAG + ".ChangeLogFragment";
    }

    @Override
    protected void onBeforeCreate(final Bundle savedInstanceState)
    {
        super.onBeforeCreate(savedInstanceState);
        setHelperEnabled(true);
    }

    @Override
    protected BaseFragment createFragment()
    {
        return new ChangeLogFragment();
    }
}
