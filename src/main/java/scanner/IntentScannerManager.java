/*
 * Starts an external scan through BarcodeScannerHelper.initiateScan with a stored
 * ActivityResultLauncher, then turns the returned result into a barcode with
 * BarcodeScannerHelper.parseScanResult. The launcher arrives through setCallback or attach, so
 * startScan returns false until one of them has run. The owner of the launcher must hand its
 * ActivityResult to onActivityResult. Parsed barcodes go to the callback when one is set,
 * otherwise through the attached activity's fragment chain; register, unregister, init and
 * onResume do nothing because results come back through the launcher.
 */
package scanner;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import app.support.BarcodeScannerHelper;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public class IntentScannerManager implements ScannerManager {
    private ScannerCallback callback;
    private BaseActivity activity;
    private ActivityResultLauncher<Intent> launcher;
    private boolean enabled = false;
    private boolean destroyed = false;

    /**
     * The callback's activity wins; after destroy both are null and this returns null.
     */
    private Activity getHostActivity() {
        if (callback != null) {
            return callback.getActivity();
        }
        return activity;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        if (launcher != null) {
            // The helper launches through the given launcher, so the result returns to the
            // launcher's owner rather than to this class.
            BarcodeScannerHelper.initiateScan(getHostActivity(), launcher);
            return true;
        }
        return false;
    }

    @Override
    public int getScannerType() {
        return 2;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        // Only the listeners are cleared; the launcher survives, so startScan still returns true
        // after destroy.
        destroyed = true;
        if (callback != null) {
            callback = null;
        }
        if (activity != null) {
            activity = null;
        }
    }

    @Override
    public boolean requiresPermission(Context context) {
        return false;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only an attached activity sees a menu refresh; a callback-only setup just stores the
        // flag.
        this.enabled = enabled;
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher) {
        this.callback = callback;
        this.launcher = launcher;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Both the result code and the data go to the helper; a null return is dropped in every
        // branch below.
        String scannedBarcode = BarcodeScannerHelper.parseScanResult(result.getResultCode(), result.getData());
        // A set callback takes the whole result, so a null barcode here never falls back to the
        // activity.
        if (callback != null) {
            if (scannedBarcode != null) {
                callback.onScanned(scannedBarcode);
            }
        } else if (activity != null) {
            if (scannedBarcode != null) {
                // With no current fragment the barcode is discarded; a fragment returning false
                // sends it to the activity's onMessage.
                if (activity.getCurrentFragment() != null) {
                    if (!activity.getCurrentFragment().onScanned(scannedBarcode)) {
                        activity.onMessage(scannedBarcode);
                    }
                }
            }
        }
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

    }

    @Override
    public void register() {

    }

    @Override
    public void attach(BaseActivity activity, ActivityResultLauncher<Intent> launcher) {
        // Overwrites a launcher set through setCallback; the later of the two calls decides which
        // launcher startScan uses.
        this.activity = activity;
        this.launcher = launcher;
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
