/*
 * Base for the app's fragments that wraps each lifecycle step in subclass hooks, inflates and
 * binds the subclass layout, and sends scanned codes to overridable handlers. On attach it
 * registers with an activity that implements ActivityListenerRegistry, and onDetach unregisters
 * it, with the host field linking the two calls. On recreation it reconnects a leftover "task"
 * result listener and "dialog" fragment, and it routes scans, results and messages to a
 * BaseActivity host.
 */
package pl.teltenor.espiro.kolektor.fragment.base;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import butterknife.ButterKnife;

import com.google.android.material.snackbar.Snackbar;

import java.util.List;

import pl.teltenor.espiro.kolektor.activity.base.ActivityListenerRegistry;
import pl.teltenor.espiro.kolektor.activity.base.BackHandler;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;

abstract public class BaseFragment extends Fragment implements BackHandler {
    /**
     * Set only in onAttach, when the activity implements the registry, and otherwise null;
     * onDetach and sendResult read it.
     */
    private ActivityListenerRegistry host;

    /**
     * By default returns false for every code, so subclasses override it to consume scans, and
     * onBatchScanned combines these per-code results.
     */
    public boolean onScanned(final String code) {
        return false;
    }

    /**
     * An empty list yields true. Every code is passed on, with no early exit.
     */
    public boolean onBatchScanned(final List<String> codes) {
        boolean allHandled = true;

        for (String code : codes) {
            if (!this.onScanned(code)) {
                allHandled = false;
            }
        }

        return allHandled;
    }

    /**
     * Shows a long Snackbar when a BaseActivity host supplies a coordinator layout, and otherwise
     * a short Toast on the activity, for example under a host that is not a BaseActivity.
     */
    protected void showSnackbar(final int messageId) {
        CoordinatorLayout coordinatorLayout = findCoordinatorLayout();
        if (coordinatorLayout != null) {
            Snackbar.make(coordinatorLayout, messageId, Snackbar.LENGTH_LONG).show();
        } else {
            Toast.makeText(getActivity(), messageId, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Matches the fragment result listener signature; the request key is dropped and only the
     * bundle reaches onTaskResult.
     */
    private void handleTaskResult(String requestKey, Bundle data) {
        onTaskResult(data);
    }

    @Override
    public boolean onBackPressed() {
        return true;
    }

    protected void onAttachContext(final Context context) {}
    protected void onPreAttach(final Context context) {}
    protected void onPreCreate(Bundle savedInstanceState) {}
    protected void onPostCreate(Bundle savedInstanceState) {}
    protected void onPreCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {}
    protected void onPreDetach() {}
    protected void onPostDetach() {}
    protected abstract int getLayoutRes();
    protected View setupContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, View contentView) { return contentView; }
    private void beforeDestroyView() {}
    private void afterDestroyView() {}

    protected void onPreDestroy() {}
    protected void onPostDestroy() {}

    protected void onTaskResult(final Bundle data) {}

    @Override
    public void onAttach(@NonNull Context context) {
        // The pre-hook runs before super.onAttach, while onAttachContext runs last, after host
        // registration and attachFragment.
        this.onPreAttach(context);

        super.onAttach(context);

        Activity activity;

        if (context instanceof Activity) {
            activity = (Activity) context;
        } else {
            activity = this.getActivity();
        }

        if (activity != null && activity instanceof ActivityListenerRegistry) {
            this.host = (ActivityListenerRegistry) activity;
            this.host.addListener(this);
        }

        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity) getActivity()).attachFragment(this);
        }

        this.onAttachContext(context);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        this.onPreCreate(savedInstanceState);

        // The listener is registered only when a fragment tagged "task" already exists in the
        // parent manager, so that task's result still reaches onTaskResult after this fragment is
        // recreated.
        if (getParentFragmentManager().findFragmentByTag("task") != null) {
            getParentFragmentManager().setFragmentResultListener("task", this, this::handleTaskResult);
        }

        // A dialog that outlived the old instance is relinked here: a YesNoCancelDialog gets this
        // fragment as direct listener if it implements ResultListener, and any other dialog gets
        // it as target.
        Fragment dialog = getParentFragmentManager().findFragmentByTag("dialog");

        if (dialog != null) {
            if (dialog instanceof YesNoCancelDialog && this instanceof YesNoCancelDialog.ResultListener) {
                ((YesNoCancelDialog)dialog).setResultListener((YesNoCancelDialog.ResultListener)this);
            } else {
                dialog.setTargetFragment(this, 29);
            }
        }

        super.onCreate(savedInstanceState);

        this.onPostCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        this.onPreCreateView(inflater, container, savedInstanceState);
        int layoutRes = this.getLayoutRes();

        View contentView = null;

        // A layout id of zero or less skips inflation, leaving contentView null and unbound, so
        // setupContentView must then supply the view.
        if (layoutRes > 0) {
            contentView = inflater.inflate(layoutRes, container, false);
        }

        if (contentView != null) {
            ButterKnife.bind(this, contentView);
        }

        return this.setupContentView(inflater, container, savedInstanceState, contentView);
    }

    @Override
    public void onDestroy() {
        this.onPreDestroy();

        super.onDestroy();

        this.onPostDestroy();
    }

    @Override
    public void onDestroyView() {
        this.beforeDestroyView();

        super.onDestroyView();

        this.afterDestroyView();
    }

    @Override
    public void onDetach() {
        this.onPreDetach();

        // Mirrors addListener in onAttach and is skipped when no registry host was found.
        if (this.host != null) {
            this.host.removeListener(this);
        }

        super.onDetach();

        this.onPostDetach();
    }

    public void startScan() {
        // Does nothing outside a BaseActivity; the from-fragment flag is set before the scan
        // starts.
        if (getActivity() instanceof BaseActivity) {
            ((BaseActivity)getActivity()).setScanFromFragment(true);
            ((BaseActivity)getActivity()).startScan();
        }
    }

    public void sendResult(final int resultCode, final Intent data) {
        this.host.finishWithResultIntent(resultCode, data);
    }

    /**
     * Returns null when the host is not a BaseActivity, which sends showSnackbar to its Toast
     * branch.
     */
    public CoordinatorLayout findCoordinatorLayout() {
        if (getActivity() instanceof BaseActivity) {
            return ((BaseActivity) getActivity()).getCoordinatorLayout();
        } else {
            return null;
        }
    }
}
