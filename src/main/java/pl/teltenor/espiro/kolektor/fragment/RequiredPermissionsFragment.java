/*
 * Supplies only the layout resource for the permissions explanation screen; inflating it and the
 * rest of the fragment life cycle come from BaseFragment.
 */
package pl.teltenor.espiro.kolektor.fragment;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;

/**
 * Content of RequiredPermissionsActivity: tells the user why the permissions are asked for while
 * the activity requests them.
 */
public class RequiredPermissionsFragment extends BaseFragment {

    @Override
    protected int getLayoutRes() {
        return R.layout.fragment_required_permissions;
    }
}
