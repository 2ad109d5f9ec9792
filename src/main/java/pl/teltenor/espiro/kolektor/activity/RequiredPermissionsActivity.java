/*
 * Blocks the app until a fixed set of runtime permissions is granted. A static check builds the
 * permission list once and reports whether any of them is missing. When the screen opens, it
 * requests the missing ones under request code 1. If the result still leaves some missing, a flag
 * is set, and the next resume shows a dialog (request code 2). A positive answer asks again; a
 * negative or neutral answer kills the process. Once everything is granted, the device key is
 * reset and the activity finishes with RESULT_OK.
 */
package pl.teltenor.espiro.kolektor.activity;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;

import app.support.PermissionUtils;

import java.util.ArrayList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.dialog.YesNoCancelDialog;
import pl.teltenor.espiro.kolektor.fragment.base.BaseFragment;
import pl.teltenor.espiro.kolektor.fragment.RequiredPermissionsFragment;

import app.util.ArrayUtils;

public class RequiredPermissionsActivity extends BaseActivity implements YesNoCancelDialog.ResultListener {
    /**
     * Built lazily by hasMissingPermissions and cached for the whole process. onCreateContent and
     * onPositive read it, so the check has to have run before this screen opens.
     */
    private static String[] permissions;
    /**
     * Set when a permission result still leaves gaps. onBeforeResume consumes it, showing the
     * dialog once and then clearing it.
     */
    private boolean permissionDenied = false;

    public static boolean hasMissingPermissions(Context context) {
        if (RequiredPermissionsActivity.permissions == null) {
            List<String> permissions = new ArrayList<>();

            permissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

            // READ_PHONE_STATE is only requested below Android 10 (Q), so from Q on the list has
            // five entries instead of six.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                permissions.add(Manifest.permission.READ_PHONE_STATE);
            }

            permissions.add(Manifest.permission.ACCESS_NETWORK_STATE);
            permissions.add(Manifest.permission.INTERNET);
            permissions.add(Manifest.permission.CAMERA);
            permissions.add(Manifest.permission.WAKE_LOCK);

            RequiredPermissionsActivity.permissions = ArrayUtils.toArray(permissions, String.class);
        }

        // Returns true at the first permission not held; an empty array would mean nothing is
        // missing.
        for (String permission : RequiredPermissionsActivity.permissions) {
            if (!PermissionUtils.hasPermission(context, permission)) {
                return true;
            }
        }

        return false;
    }

    @Override
    protected BaseFragment createFragment() {
        return new RequiredPermissionsFragment();
    }

    @Override
    public void onPositive(int requestCode, String dialogTag) {
        // Code 2 is the denied-permissions dialog shown in onBeforeResume; any other dialog result
        // is ignored here.
        if (requestCode == 2) {
            PermissionUtils.requestMissingPermissions(this, permissions, 1, true);
        }
    }

    @Override
    public void onNegative(int requestCode, String dialogTag) {

    }

    @Override
    public void onNegativeOrNeutral(int requestCode, String dialogTag) {
        // Refusing permissions leaves no way to continue: the task is sent to the background and
        // the process is killed.
        moveTaskToBack(true);
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(1);
        finish();
    }

    @Override
    protected void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);

        PermissionUtils.requestMissingPermissions(this, permissions, 1, true);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == 1) {
            // Re-checks every permission instead of reading grantResults, so a grant made outside
            // this request also counts.
            if (!hasMissingPermissions(this)) {
                final EspiroApplication app = EspiroApplication.getInstance();

                app.resetDeviceKey();

                finishWithResult(Activity.RESULT_OK);
            } else {
                this.permissionDenied = true;
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onBeforeCreate(Bundle savedInstanceState) {
        super.onBeforeCreate(savedInstanceState);

        setHelperEnabled(true);
    }

    @Override
    protected void onBeforeResume() {
        super.onBeforeResume();

        // The dialog is raised here rather than in the result callback, so it appears when the
        // activity resumes after the system prompt. Clearing the flag limits it to one showing per
        // denial.
        if (this.permissionDenied) {
            YesNoCancelDialog.newInstanceFromResources(this, 2, R.string.activity_required_permissions_permissions_denied_title, R.string.activity_required_permissions_permissions_denied_text, 5, null, null, null)
                    .showFrom(this);
            this.permissionDenied = false;
        }
    }
}
