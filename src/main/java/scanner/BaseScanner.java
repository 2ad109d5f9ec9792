/*
 * Runs a barcode scanner driven entirely by broadcast intents: subclasses supply the intents that
 * initialise, trigger and stop the hardware, and results come back as broadcasts whose action is
 * in a fixed list. Construction immediately broadcasts the init intent. register() attaches an
 * inner receiver to the callback's activity, or else to the attached activity, and unregister()
 * detaches it from the same place. The receiver takes the first non-empty string extra among the
 * listed keys and hands it to the callback, or else to the current fragment and then the activity.
 * destroy() marks the instance destroyed, drops the activity and broadcasts the stop intent.
 */
package scanner;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public abstract class BaseScanner implements ScannerManager {

    private BaseActivity activity;
    private ScannerCallback callback;
    /**
     * Actions accepted as scan results; the same list builds the filter in register(), so a result
     * broadcast with any other action never reaches the receiver.
     */
    private final String[] actions;
    /**
     * Extra keys tried in array order; the first one holding a non-empty string supplies the
     * scanned value.
     */
    private final String[] extraKeys;
    private ScanReceiver receiver;
    /**
     * Only reported back by isEnabled(); the receiver delivers results whether or not this is set.
     */
    private boolean enabled = false;
    private boolean destroyed = false;

    /**
     * Wraps the single action and key in one-element arrays.
     */
    public BaseScanner(String action, String extraKey) {
        this(new String[] {action}, new String[] {extraKey});
    }

    public BaseScanner(String[] actions, String[] extraKeys) {
        this.actions = actions;
        this.extraKeys = extraKeys;
        this.receiver = new ScanReceiver(this);

        // This runs inside the superclass constructor, before the subclass constructor body and
        // its field initialisers, so a getInitIntent override sees subclass fields at their
        // default values.
        sendInitIntent();
    }

    private void sendStopIntent() {
        // A null intent means the subclass has nothing to send; the application context is used so
        // stopping works after the activity has been dropped.
        final Intent intent = getStopIntent();
        if (intent != null) {
            EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    private void sendInitIntent() {
        final Intent intent = getInitIntent();
        if (intent != null) {
            EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    public boolean isSupported() {
        return true;
    }

    @Override
    public boolean startScan() {
        // Returns true once the broadcast is sent, not once a code is read; false when the
        // subclass has no scan intent.
        final Intent intent = getScanIntent();
        if (intent != null) {
            EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        destroyed = true;
        if (this.activity != null) {
            activity = null;
        }
        // The receiver stays registered here; callers must still call unregister() to detach it.
        sendStopIntent();
    }

    @Override
    public boolean requiresPermission(Context context) {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
        if (this.activity != null) {
            // Rebuilding the options menu lets the activity show the new enabled state.
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher) {
        this.callback = callback;
    }

    @Override
    public void onActivityResult(ActivityResult activityResult) {

    }

    @Override
    public void onResume(Context context) {

    }

    @Override
    public boolean isDestroyed() {
        return this.destroyed;
    }

    @Override
    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public void unregister() {
        try {
            // Checks the callback's activity before the attached activity, in the same order as
            // register(), so the receiver is removed from the context it was added to.
            if (callback != null) {
                this.callback.getActivity().unregisterReceiver(receiver);
            } else if (activity != null) {
                activity.unregisterReceiver(receiver);
            }
        } catch (Exception e) {
            // ignore
        }
    }

    @Override
    public void register() {
        final IntentFilter intentFilter = new IntentFilter();
        for (String action : actions) {
            intentFilter.addAction(action);
        }
        // If neither a callback nor an activity is set, nothing is registered and no results
        // arrive.
        if (callback != null) {
            this.callback.getActivity().registerReceiver(receiver, intentFilter);
        } else if (activity != null) {
            activity.registerReceiver(receiver, intentFilter);
        }
    }

    @Override
    public void attach(BaseActivity activity, ActivityResultLauncher<Intent> launcher) {
        this.activity = activity;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    /**
     * Each of these may return null, in which case the matching broadcast is skipped and
     * startScan() returns false.
     */
    protected abstract Intent getStopIntent();
    protected abstract Intent getInitIntent();
    protected abstract Intent getScanIntent();

    /**
     * Reads the owner's callback and activity at delivery time, so setCallback() or attach() after
     * register() still changes where results go.
     */
    private class ScanReceiver extends BroadcastReceiver {

        private final BaseScanner owner;

        public ScanReceiver(BaseScanner owner) {
            this.owner = owner;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Actions are compared against the list first; for each match every key is tried, e.g.
            // an intent with a matching action, an empty first key and a filled second key is
            // delivered with the second key's value.
            if (intent == null) {return;}
            try {
                final String action = intent.getAction();
                for (final String actionInList : actions) {
                    if (actionInList.equals(action)) {
                        for (String extraKey : extraKeys) {
                            if (intent.hasExtra(extraKey)) {
                                final String contents = intent.getStringExtra(extraKey);
                                // Null or empty values are skipped and the next key is tried.
                                if (!TextUtils.isEmpty(contents)) {
                                    if (owner.callback != null) {
                                        owner.callback.onScanned(contents);
                                        return;
                                    } else if (owner.activity != null && owner.activity.getCurrentFragment() != null &&
                                            (!owner.activity.getCurrentFragment().onScanned(contents))) {
                                        owner.activity.onMessage(contents);
                                        return;
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                // Errors go to the activity first, the reverse of the delivery order above, and
                // are otherwise not propagated.
                if (activity != null) {
                    activity.showSnackbarResId(R.string.error_scanning_code);
                } else if (callback != null) {
                    callback.onError(R.string.error_scanning_code);
                }
            }
        }

    }

}
