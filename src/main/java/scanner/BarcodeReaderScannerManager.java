/*
 * Starts a camera scan by launching an intent from BarcodeReaderActivity through a stored
 * ActivityResultLauncher, and routes the value that comes back to whichever listener is set. The
 * launcher is stored only by setCallback or attach, so one of them must run before startScan,
 * which otherwise returns false. The owner of the launcher has to pass its ActivityResult to
 * onActivityResult, where delivery happens. A callback, when set, wins over the attached
 * BaseActivity both as the launch context and as the receiver of results.
 */
package scanner;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.notbytes.barcode_reader.BarcodeReaderActivity;

import a2.a;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public class BarcodeReaderScannerManager implements ScannerManager {
    private ScannerCallback callback;
    private BaseActivity activity;
    private ActivityResultLauncher<Intent> launcher;
    private boolean enabled = false;
    private boolean destroyed = false;

    /**
     * Prefers the callback's activity; once destroy has cleared both fields this returns null.
     */
    private Context getContext() {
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
            Intent intent = BarcodeReaderActivity.m(getContext(), true, false);
            launcher.launch(intent);
            return true;
        }
        return false;
    }

    @Override
    public int getScannerType() {
        return 1;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        // Only the listeners are cleared and the launcher is kept, so startScan still takes the
        // launch path, but onActivityResult then has nobody to deliver to.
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
        // Only an attached activity gets its options menu invalidated; a manager set up through
        // setCallback alone just stores the flag.
        this.enabled = enabled;
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher) {
        // Overwrites any launcher passed to attach; the attached activity stays but loses delivery
        // priority to this callback.
        this.callback = callback;
        this.launcher = launcher;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // Delivery goes to the callback first, otherwise to the attached activity's current
        // fragment, falling back to onMessage when the fragment returns false; a null result
        // intent, a missing extra or no current fragment drops the scan.
        if (result.getData() != null) {
            a resultSingle = result.getData().getParcelableExtra(BarcodeReaderActivity.e);
            if (resultSingle != null) {
                if (callback != null) {
                    callback.onScanned(resultSingle.c);
                } else if (this.activity != null) {
                    if (this.activity.getCurrentFragment() != null) {
                        if (!this.activity.getCurrentFragment().onScanned(resultSingle.c)) {
                            this.activity.onMessage(resultSingle.c);
                        }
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
        // Replaces any launcher set by setCallback, so whichever of the two ran last decides what
        // startScan uses.
        this.activity = activity;
        this.launcher = launcher;
    }

    @Override
    public String getName(Context context) {
        return null;
    }
}
