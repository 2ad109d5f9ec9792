/*
 * Owned by one BaseActivity and read back through activity.getHelper(). The disabled flag decides
 * how a session ends: while disabled, which is the default, endSession launches LoginActivity
 * through the launcher registered in the constructor; once enabled, it finishes the activity. Both
 * the logout receiver and handleServiceError lead into endSession. The login result either returns
 * to the activity through onIntentReceived or finishes it.
 */
package pl.teltenor.espiro.kolektor.activity.base;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;

import pl.teltenor.espiro.kolektor.activity.LoginActivity;

/**
 * Joins an activity to the login screen. The launcher (helper left disabled) answers a logout by
 * starting LoginActivity and takes its result through onIntentReceived; an activity with the
 * helper enabled closes instead, so the task unwinds back to the launcher.
 */
public class ConnectionHelper {
    private final BaseActivity activity;
    /**
     * Read by endSession through getHelper, so the activity has to return this same helper.
     */
    private boolean disabled = true;

    /**
     * Registered while the activity is constructed, as the activity result API requires.
     */
    private final ActivityResultLauncher<Intent> loginLauncher;

    public ConnectionHelper(BaseActivity activity) {
        this.activity = activity;
        this.loginLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> onLoginResult(result));
    }

    /**
     * Activities that close on logout enable the helper before BaseActivity.onCreate runs.
     */
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }

    public void logout() {
        loginLauncher.launch(new Intent(activity, LoginActivity.class));
    }

    /**
     * A login left without a result (Back on the login screen) closes the activity, so the user can
     * leave the app instead of being sent to the login screen again.
     */
    private void onLoginResult(ActivityResult result) {
        // RESULT_OK without data also finishes the activity.
        if (result.getResultCode() == Activity.RESULT_OK && result.getData() != null) {
            activity.onIntentReceived(result.getData());
        } else {
            activity.finish();
        }
    }

    private static void endSession(BaseActivity activity) {
        // The launcher, left disabled, answers a logout broadcast by showing the login screen,
        // while a screen that enabled the helper simply closes.
        if (activity.getHelper().disabled) {
            activity.getHelper().logout();
        } else {
            activity.finish();
        }
    }

    /**
     * Receiver for BROADCAST_LOGOUT; BaseActivity registers it between resume and pause.
     */
    public static BroadcastReceiver createLogoutReceiver(final BaseActivity activity) {
        return new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                endSession(activity);
            }
        };
    }

    /**
     * A socket error the service met while the activity was not listening ends the session the
     * same way a logout does.
     */
    public static void handleServiceError(BaseActivity activity) {
        endSession(activity);
    }
}
