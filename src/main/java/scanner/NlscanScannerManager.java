/*
 * Drives a hardware scanner entirely through broadcasts instead of activity results. The
 * constructor broadcasts a configuration intent, startScan broadcasts a trigger, and decoded
 * barcodes come back as result broadcasts caught by the inner receiver. The owner must call
 * register to start receiving and unregister to stop; both pick the callback's activity as host
 * when a callback is set, otherwise the attached activity. destroy broadcasts a power setting
 * change, while the launcher arguments are ignored and onActivityResult does nothing.
 */
package scanner;

import android.app.Activity;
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

public class NlscanScannerManager implements ScannerManager {
    private ScannerCallback callback;
    private BaseActivity activity;
    private boolean enabled = false;
    private boolean destroyed = false;
    /**
     * A single receiver instance is kept so unregister removes the same object that register
     * added.
     */
    private ScanResultReceiver receiver = new ScanResultReceiver(this);

    public NlscanScannerManager() {
        // Configuration is sent through the application context, so it works before any activity
        // is attached.
        configureScanner();
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        // Sent through the application context so a scan can be triggered with no activity
        // attached; true is returned whether or not anything acts on the broadcast.
        Intent intent = new Intent("nlscan.action.SCANNER_TRIG");
        EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
        return true;
    }

    @Override
    public int getScannerType() {
        return 6;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        // Unlike the other managers, the callback is kept here and only the activity is cleared;
        // unregister needs a host, so after destroy it can only work through a remaining callback.
        destroyed = true;

        if (activity != null) {
            activity = null;
        }
        disableScanner();
    }

    @Override
    public boolean requiresPermission(Context context) {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only an attached activity gets its options menu invalidated.
        this.enabled = enabled;
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher) {
        // The launcher is ignored because results arrive by broadcast.
        this.callback = callback;
    }

    @Override
    public void onActivityResult(ActivityResult result) {

    }

    @Override
    public void onResume(Context context) {
    }

    @Override
    public boolean isDestroyed() {
        return destroyed;
    }

    @Override
    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void unregister() {
        // Exceptions are swallowed because Android throws IllegalArgumentException when
        // unregistering a receiver that is not registered, such as a second unregister.
        try {
            Activity parent;
            if (callback != null) {
                parent = callback.getActivity();
            } else if (activity != null) {
                parent = activity;
            } else {
                // With no host there is nothing to unregister from.
                return;
            }
            parent.unregisterReceiver(receiver);
        } catch (Exception ignored) {
        }
    }

    @Override
    public void register() {
        IntentFilter filter = new IntentFilter("nlscan.action.SCANNER_RESULT");
        Activity parent;

        // Host choice matches unregister; if the callback changes between the two calls,
        // unregister targets a different activity than the one holding the receiver.
        if (callback != null) {
            parent = callback.getActivity();
        } else if (activity != null) {
            parent = activity;
        } else {
            return;
        }
        parent.registerReceiver(receiver, filter);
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
     * Always true, so once the factory's condition for this manager matches, this manager is
     * returned.
     */
    public boolean isAvailable() {
        return true;
    }

    private void disableScanner() {
        // Reuses the configuration action with only the power extra, set to 0 where
        // configureScanner sends 1.
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_POWER", 0);
        EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    private void configureScanner() {
        // All settings travel in one broadcast, with the values passed through as given.
        Intent intent = new Intent("ACTION_BAR_SCANCFG");
        intent.putExtra("EXTRA_SCAN_MODE", 3);
        intent.putExtra("EXTRA_SCAN_POWER", 1);
        intent.putExtra("EXTRA_TRIG_MODE", 0);
        intent.putExtra("EXTRA_SCAN_NOTY_SND", 1);
        intent.putExtra("EXTRA_SCAN_AUTOENT", 0);
        EspiroApplication.getInstance().getApplicationContext().sendBroadcast(intent);
    }

    private class ScanResultReceiver extends BroadcastReceiver {

        /**
         * The constructor receives the outer instance, so this reference and
         * NlscanScannerManager.this in the catch block point to the same manager.
         */
        private final NlscanScannerManager manager;

        public ScanResultReceiver(NlscanScannerManager manager) {
            this.manager = manager;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                // The action check filters out any other intent that reaches this receiver.
                if ("nlscan.action.SCANNER_RESULT".equals(intent.getAction())) {
                    String data = intent.getStringExtra("SCAN_BARCODE1");
                    String status = intent.getStringExtra("SCAN_STATE");

                    // Only a status of "ok" with a non-empty barcode is delivered; anything else
                    // is ignored without an error.
                    if ("ok".equals(status)
                            && !TextUtils.isEmpty(data)) {
                        // A callback takes priority over the attached activity. With no current
                        // fragment the scan is dropped. A fragment returning false from onScanned
                        // passes it to the activity's onMessage.
                        if (manager.callback != null) {
                            manager.callback.onScanned(data);
                        } else if (manager.activity != null) {
                            if (manager.activity.getCurrentFragment() != null) {
                                if (!manager.activity.getCurrentFragment().onScanned(data)) {
                                    manager.activity.onMessage(data);
                                }
                            }
                        }
                    }
                }
            } catch (Exception ignored) {
                // On failure the attached activity is preferred for the error, the reverse of the
                // callback-first order used for successful scans.
                if (NlscanScannerManager.this.activity != null) {
                    NlscanScannerManager.this.activity.showSnackbarResId(R.string.error_scanning_code);
                } else if (NlscanScannerManager.this.callback != null) {
                    NlscanScannerManager.this.callback.onError(R.string.error_scanning_code);
                }
            }
        }
    }
}
