/*
 * Wraps the Datalogic BarcodeManager through listener callbacks rather than broadcasts. Enabling
 * records the device's display-notification and keyboard-wedge settings, turns both off, and adds
 * this object as read, start, stop and timeout listener; disabling writes the recorded values back
 * and removes the listeners. setEnabled() stores the requested state, register() replays it, and
 * unregister() stops decoding and disables. Each read goes to the callback, or to the current
 * fragment and then the activity. If the manager cannot be created, available is false and every
 * step guarded by isInitialized() does nothing.
 */
package scanner;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.DecodeException;
import com.datalogic.decode.DecodeResult;
import com.datalogic.decode.ReadListener;
import com.datalogic.decode.StartListener;
import com.datalogic.decode.StopListener;
import com.datalogic.decode.TimeoutListener;
import com.datalogic.decode.configuration.DisplayNotification;
import com.datalogic.decode.configuration.ScannerProperties;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;
import pl.teltenor.espiro.kolektor.activity.datalogic.ScannerPreferencesActivity;

public class DataLogicScanner implements ScannerManager, ReadListener, StartListener, TimeoutListener, StopListener {

    private BarcodeManager barcodeManager;
    private BaseActivity activity;
    private ScannerCallback callback;
    /**
     * Sole source of isEnabled(); set only after all four listeners were added.
     */
    private boolean listening;

    private boolean destroyed = false;
    /**
     * Null until the first successful enable records the device value.
     */
    private Boolean savedNotificationEnabled;
    private Boolean savedKeyboardWedge = false;
    /**
     * Cleared by every enableListeners() call, so after the first enable register() depends on
     * scanRequested instead.
     */
    private boolean wantsEnabled;
    /**
     * Keeps the last setEnabled() value, so a later register() re-enables the listeners after
     * unregister() removed them.
     */
    private boolean scanRequested = false;
    private boolean available;

    public DataLogicScanner(Context context) {
        // Any failure here leaves available false and barcodeManager null.
        try {
            barcodeManager = new BarcodeManager();
            available = true;
        } catch (Exception e) {
            Log.e("DataLogicScanner", "Error while creating BarcodeManager");
            available = false;
        }
    }

    private void enableListeners() {
        wantsEnabled = false;
        // Guarding on !isEnabled() keeps listeners from being added twice and keeps the recorded
        // settings from being overwritten: a second capture would record the already-disabled
        // false values and the restore would then leave wedge and notifications off.
        if (isInitialized() && !isEnabled()) {
            try {
                DisplayNotification display = new DisplayNotification(barcodeManager);
                ScannerProperties sp = ScannerProperties.edit(barcodeManager);
                savedKeyboardWedge = sp.keyboardWedge.enable.get();
                savedNotificationEnabled = display.enable.get();
                display.enable.set(false);
                sp.keyboardWedge.enable.set(false);
                try {
                    // A failed store is only logged; the listeners are still added.
                    display.store(barcodeManager, false);
                    sp.store(barcodeManager, true);
                } catch (Exception e) {
                    Log.e("DataLogicScanner", "Cannot disable Display Notification", e);
                }
                barcodeManager.addReadListener(this);
                barcodeManager.addStartListener(this);
                barcodeManager.addStopListener(this);
                barcodeManager.addTimeoutListener(this);
                listening = true;
            } catch (Exception e) {
                Log.e("DataLogicScanner", "Cannot add listener, the app won't work", e);
                listening = false;
            }
        }
    }

    private void disableListeners() {
        // Runs only while listening, so each recorded pair of values is written back once per
        // enable.
        if (isInitialized() && isEnabled()) {
            // Cleared before the restore so a failure below still leaves the state marked as not
            // listening.
            listening = false;
            try {
                DisplayNotification display = new DisplayNotification(barcodeManager);
                display.enable.set(savedNotificationEnabled);
                display.store(barcodeManager, false);
                ScannerProperties sp = ScannerProperties.edit(barcodeManager);
                sp.keyboardWedge.enable.set(savedKeyboardWedge);
                sp.store(barcodeManager, true);
                barcodeManager.removeReadListener(this);
                barcodeManager.removeStartListener(this);
                barcodeManager.removeStopListener(this);
                barcodeManager.removeTimeoutListener(this);
            } catch (DecodeException e) {
                Log.e("DataLogicScanner", "Cannot remove listeners, the app won't work", e);
            }
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        try {
            // When the manager was never created this throws, is caught, and startScan() returns
            // false.
            barcodeManager.startDecode();
            return true;
        } catch (Exception e) {
            Log.e("DataLogicScanner", "Error triggering scan.", e);
            return false;
        }
    }

    @Override
    public int getScannerType() {
        return 9;
    }

    @Override
    public void init(Context context) {
        // Prefers the attached activity, then the callback's activity; with neither, the supplied
        // context is used and needs FLAG_ACTIVITY_NEW_TASK because it is not an activity.
        Context c = activity;
        if (c == null && callback != null) {
            c = callback.getActivity();
        }
        try {
            Intent i = new Intent(Intent.ACTION_MAIN);
            i.setClassName("com.datalogic.dlsettings", "com.datalogic.dlsettings.MainActivity");
            if (c == null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                c.startActivity(i);
            }
        } catch (Throwable e) {
            Log.e("DataLogicScanner", e.toString(), e);
            Intent i = new Intent(context, ScannerPreferencesActivity.class);
            if (c == null) {
                i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(i);
            } else {
                c.startActivity(i);
            }
        }
    }

    @Override
    public void destroy() {
        destroyed = true;
        if (isInitialized()) {
            // Listeners are removed and settings restored before release() while the manager is
            // still usable.
            disableListeners();
            barcodeManager.release();
        }
    }

    @Override
    public boolean requiresPermission(Context context) {
        return true;
    }

    @Override
    public String getName(Context context) {
        return null;
    }

    @Override
    public void setEnabled(boolean enabled) {
        this.wantsEnabled = enabled;
        this.scanRequested = enabled;
        if (enabled) {
            enableListeners();
        } else if (!EspiroApplication.getInstance().getSettings().isAlwaysSendScannerData()) {
            disableListeners();
        }
        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback callback, ActivityResultLauncher<Intent> launcher) {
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
        return this.destroyed;
    }

    @Override
    public boolean isEnabled() {
        return listening;
    }

    @Override
    public void unregister() {
        if (isInitialized()) {
            // Decoding is stopped before the listeners are removed.
            barcodeManager.stopDecode();
            disableListeners();
        }
    }

    @Override
    public void register() {
        // Both enabling branches do the same thing; because wantsEnabled is cleared on enable, the
        // scanRequested branch is the one that normally re-enables after a setEnabled(true).
        if (wantsEnabled) {
            enableListeners();
        } else if (scanRequested) {
            enableListeners();
        } else {
            disableListeners();
        }
    }

    @Override
    public void attach(BaseActivity activity, ActivityResultLauncher<Intent> launcher) {
        this.activity = activity;
    }

    public boolean isInitialized() {
        return available;
    }

    @Override
    public void onRead(DecodeResult decodeResult) {
        final String contents = decodeResult.getText();
        if (!TextUtils.isEmpty(contents)) {
            if (callback != null) {
                callback.onScanned(contents);
            } else if (activity.getCurrentFragment() != null && !activity.getCurrentFragment().onScanned(contents)) {
                activity.onMessage(contents);
            }
        }
    }

    @Override
    public void onScanStarted() {

    }

    @Override
    public void onScanStopped() {

    }

    @Override
    public void onScanTimeout() {

    }

}
