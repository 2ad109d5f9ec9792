/*
 * Implements ScannerManager by launching a barcode-capture activity from the library through an
 * ActivityResultLauncher and turning its result into scans. attach or setCallback supply the
 * launcher; startScan launches the activity with the callback's activity as context when a
 * callback is set, else the attached activity. The result returns through onActivityResult, which
 * hands either a batch or a single code to the callback, or otherwise to the current fragment and
 * then the activity.
 */
package scanner;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.khaled.mlbarcodescanner.MLBarcodeScannerActivity;

import java.util.ArrayList;

import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public class MlBarcodeScanner implements ScannerManager {

    private boolean active = false;

    private boolean destroyed = false;

    private BaseActivity activity = null;

    private ScannerCallback listener;

    private ActivityResultLauncher<Intent> launcher;

    /**
     * The callback takes precedence as context; null when neither is set.
     */
    private Context getContext() {
        if (listener != null) {
            return listener.getActivity();
        } else {
            return activity;
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        // Without a launcher nothing can start, so false is returned; true only means the activity
        // was launched, not that a code was read.
        if (launcher != null) {
            launcher.launch(MLBarcodeScannerActivity.h.a(getContext()));

            return true;
        } else {
            return false;
        }
    }

    @Override
    public int getScannerType() {
        return 10;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        // Only flags destroyed and drops references; the launcher is kept.
        destroyed = true;

        if (listener != null) {
            listener = null;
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
        active = enabled;

        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback listener, ActivityResultLauncher<Intent> launcher) {
        // setCallback and attach each overwrite the launcher, so whichever ran last decides what
        // startScan uses.
        this.listener = listener;
        this.launcher = launcher;
    }

    @Override
    public void onActivityResult(ActivityResult result) {
        // The batch path is taken only for more than one entry; a one-element list falls through
        // to the single-code extra, delivered only if non-empty. For example three codes go to
        // onBatchScanned, while a list of one uses key_captured_barcode. A result without a data
        // intent does nothing.
        if (result.getData() != null) {
            String barcode = result.getData().getStringExtra("key_captured_barcode");
            /** string arraylist of barcode codes aquired from a single scan*/
            ArrayList<String> barcodes = result.getData().getStringArrayListExtra("key_captured_barcode_all");

            if (barcodes != null && barcodes.size() > 1) {
                if (listener != null) {
                    listener.onBatchScanned(barcodes);
                } else if (activity != null) {
                    if (activity.getCurrentFragment() != null) {
                        if (!activity.getCurrentFragment().onBatchScanned(barcodes)) {
                            activity.onMessages(barcodes);
                        }
                    }
                }
            } else if (!TextUtils.isEmpty(barcode)) {
                if (listener != null) {
                    listener.onScanned(barcode);
                } else if (activity != null) {
                    if (activity.getCurrentFragment() != null) {
                        if (!activity.getCurrentFragment().onScanned(barcode)) {
                            activity.onMessage(barcode);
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
        // Only the stored flag; nothing is started or stopped by it.
        return active;
    }

    @Override
    public void unregister() {

    }

    @Override
    public void register() {

    }

    @Override
    public void attach(BaseActivity activity, ActivityResultLauncher<Intent> launcher) {
        this.activity = activity;
        this.launcher = launcher;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

}
