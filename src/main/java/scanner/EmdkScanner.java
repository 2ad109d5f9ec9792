/*
 * Adapts the EMDK barcode API to the app's ScannerManager contract. The constructor only requests
 * the EMDK manager; onOpened later obtains the barcode manager, listens for connection changes and
 * connects the default scanner, enabling it if setEnabled(true) was already called. The scanner
 * and active fields tie the paths together: enableScanner and startRead arm a hardware-triggered
 * read, startScan issues a software-triggered one, and onStatus re-arms a read each time the
 * device reports IDLE. Decoded data flows through onData to the callback if set, otherwise to the
 * attached activity's current fragment and then the activity, and shutdown releases the scanner
 * before the EMDK manager.
 */
package scanner;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.symbol.emdk.EMDKManager;
import com.symbol.emdk.EMDKResults;
import com.symbol.emdk.barcode.BarcodeManager;
import com.symbol.emdk.barcode.ScanDataCollection;
import com.symbol.emdk.barcode.Scanner;
import com.symbol.emdk.barcode.ScannerConfig;
import com.symbol.emdk.barcode.ScannerException;
import com.symbol.emdk.barcode.ScannerInfo;
import com.symbol.emdk.barcode.ScannerResults;
import com.symbol.emdk.barcode.StatusData;

import java.util.ArrayList;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

/**
 * Moduł obsługi skanera w urządzeniach Zebra.
 * Do sterowania skanerem zostało wykorzystane EMDK Manager.
 */
public class EmdkScanner implements ScannerManager,
        EMDKManager.EMDKListener, Scanner.StatusListener, Scanner.DataListener, BarcodeManager.ScannerConnectionListener {

    private EMDKManager emdkManager = null;

    private BarcodeManager barcodeManager = null;

    private Scanner scanner = null;

    /**
     * True only if getEMDKManager returned SUCCESS; set once in the constructor and read through
     * isInitialized.
     */
    private boolean initialized;

    /**
     * Whether scanning is wanted; set by setEnabled and startRead, cleared when enableScanner hits
     * a non-scanner exception, and checked by connectScanner, onOpened and register to decide
     * whether to enable the device.
     */
    private boolean active;

    /**
     * Set by shutdown and never cleared, so isDestroyed stays true from then on.
     */
    private boolean destroyed = false;

    private BaseActivity activity = null;

    private ScannerCallback listener;

    /**
     * A SUCCESS status only means the request was accepted; the manager arrives later in onOpened,
     * so until then barcodeManager is null and startScan and enableScanner return false.
     */
    public EmdkScanner(Context context) {
        Log.e("EmdkScanner", "Creating EMDK");

        // The EMDKManager object will be created and returned in the callback.
        EMDKResults results = EMDKManager.getEMDKManager(context.getApplicationContext(), this);

        // Check the return status of getEMDKManager
        initialized = (results.statusCode == EMDKResults.STATUS_CODE.SUCCESS);

        if (!initialized) {
            Log.e("EmdkScanner", "Unable to initialize EMDKManager.");
        }
    }

    /**
     * Tears down in order: disable (which cancels reads), cancel again, detach both listeners so
     * no callbacks reach this object, then release the device. Each EMDK failure is logged and the
     * next step still runs; the field is nulled last so connectScanner can attach a fresh device.
     * Does nothing when no scanner is held.
     */
    private synchronized void releaseScanner() {
        if (scanner == null) {
            return;
        }

        disableScanner();

        try {
            scanner.cancelRead();
        } catch (ScannerException e) {
            Log.e("EmdkScanner", e.toString());
        }

        scanner.removeDataListener(this);
        scanner.removeStatusListener(this);

        try {
            scanner.release();
        } catch (ScannerException e) {
            Log.e("EmdkScanner", e.toString());
        }

        scanner = null;
    }

    /**
     * Returns false when a scanner is already held or EMDK has not opened yet. When active is set
     * the result is enableScanner's; otherwise true once both listeners are attached.
     */
    private synchronized boolean connectScanner() {
        if (scanner != null) {
            return false;
        }

        if (barcodeManager == null) {
            return false;
        }

        scanner = barcodeManager.getDevice(BarcodeManager.DeviceIdentifier.DEFAULT);

        if (scanner != null) {
            scanner.addDataListener(this);
            scanner.addStatusListener(this);

            // The config is only read for logging; a failure here does not stop the connection.
            try {
                ScannerConfig config = scanner.getConfig();
                Log.e("EmdkScanner", config.toString());
            } catch (ScannerException e) {
                e.printStackTrace();
            }

            if (active) {
                return enableScanner();
            }
        } else {
            return false;
        }

        return true;
    }

    /**
     * Cancels any pending read both before and after enable() so that read() starts with none
     * outstanding, then forces active true. ScannerException propagates to enableScanner, which
     * reports it.
     */
    private synchronized boolean startRead() throws ScannerException {
        scanner.triggerType = Scanner.TriggerType.HARD;

        if (scanner.isReadPending()) {
            scanner.cancelRead();
        }

        scanner.enable();

        if (scanner.isReadPending()) {
            scanner.cancelRead();
        }

        scanner.read();

        active = true;

        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        if (scanner == null) {
            if (!connectScanner()) {
                return false;
            }
        }

        try {
            if (scanner.isReadPending()) {
                scanner.cancelRead();
            }

            scanner.triggerType = Scanner.TriggerType.SOFT_ALWAYS;

            scanner.read();

            return true;
        } catch (ScannerException e) {
            if (activity != null) {
                activity.showSnackbar(e.getMessage());
            }

            Log.e("EmdkScanner", e.toString());
        }

        return false;
    }

    @Override
    public int getScannerType() {
        return 3;
    }

    @Override
    public void init(Context context) {

    }

    @Override
    public void destroy() {
        // The device and EMDK manager are released before the callback and activity are dropped,
        // so onData finds no target for any later event.
        shutdown();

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
        // active is stored before touching the device so onOpened can still enable it if EMDK
        // opens later. Disabling is skipped while the always-send-scanner-data setting is on,
        // leaving the device reading; the options menu is refreshed either way.
        active = enabled;

        if (enabled) {
            enableScanner();
        } else if (!EspiroApplication.getInstance().getSettings().isAlwaysSendScannerData()) {
            disableScanner();
        }

        if (activity != null) {
            activity.supportInvalidateOptionsMenu();
        }
    }

    @Override
    public void setCallback(ScannerCallback listener, ActivityResultLauncher<Intent> launcher) {
        this.listener = listener;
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
        // Reflects the device's own state rather than active, so it is false while no scanner is
        // connected.
        return scanner != null && scanner.isEnabled();
    }

    @Override
    public void unregister() {
        // Disables the device but keeps active, so register can restore the earlier state.
        disableScanner();
    }

    @Override
    public void register() {
        if (active) {
            enableScanner();
        } else {
            disableScanner();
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

    @Override
    public void onData(ScanDataCollection scanDataCollection) {
        // Data is dropped when neither a callback nor an activity is attached, or the result is
        // not SUCCESS. Each code in the collection is delivered on its own: the callback wins,
        // otherwise the current fragment gets it and, if it returns false, the activity handles it
        // as a message; with no current fragment the code is dropped.
        if ((activity != null || listener != null) && scanDataCollection != null) {
            String barcode;

            if (scanDataCollection.getResult() == ScannerResults.SUCCESS) {
                ArrayList<ScanDataCollection.ScanData> sd = scanDataCollection.getScanData();

                for (ScanDataCollection.ScanData d : sd) {
                    barcode = d.getData();

                    if (listener != null) {
                        listener.onScanned(barcode);
                    } else if (activity.getCurrentFragment() != null) {
                        if (!activity.getCurrentFragment().onScanned(barcode)) {
                            activity.onMessage(barcode);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onStatus(final StatusData statusData) {
        StatusData.ScannerStates state = statusData.getState();

        switch (state) {
            case IDLE:
                scanner.triggerType = Scanner.TriggerType.HARD;

                try {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        Log.e("EmdkScanner", e.toString());
                    }

                    if (!scanner.isReadPending() && scanner.isEnabled()) {
                        scanner.read();
                    }
                } catch (ScannerException e) {
                    if (activity != null) {
                        activity.showSnackbar(e.getMessage());
                    }

                    Log.e("EmdkScanner", e.toString());
                }

                scanner.triggerType = Scanner.TriggerType.HARD;
                break;
        }
    }

    @Override
    public void onOpened(EMDKManager emdkManager) {
        this.emdkManager = emdkManager;

        this.barcodeManager = (BarcodeManager) this.emdkManager.getInstance(EMDKManager.FEATURE_TYPE.BARCODE);

        if (barcodeManager != null) {
            // Add connection listener
            barcodeManager.addConnectionListener(this);
        }

        connectScanner();

        if (active) {
            enableScanner();
        }
    }

    @Override
    public void onClosed() {
    }

    @Override
    public void onConnectionChange(ScannerInfo scannerInfo, BarcodeManager.ConnectionState connectionState) {
        // Events are acted on only for a scanner whose friendly name matches the compared literal,
        // case-insensitively; CONNECTED reattaches the default device and DISCONNECTED releases
        // it.
        if ("".equalsIgnoreCase(scannerInfo.getFriendlyName())) {
            switch (connectionState) {
                case CONNECTED:
                    connectScanner();
                    break;
                case DISCONNECTED:
                    releaseScanner();
                    break;
            }
        }
    }

    /**
     * Cancels up to three times, the first unconditionally with every Throwable swallowed, then
     * twice more only while a read is pending, before disable(). Only failures of the later steps
     * reach the snackbar and log.
     */
    public void disableScanner() {
        if (scanner != null) {
            try {
                scanner.cancelRead();
            } catch (Throwable ignored) {
            }

            try {
                if (scanner.isReadPending()) {
                    scanner.cancelRead();
                }

                if (scanner.isReadPending()) {
                    scanner.cancelRead();
                }

                scanner.disable();
            } catch (ScannerException e) {
                if (activity != null) {
                    activity.showSnackbar(e.getMessage());
                }

                Log.e("EmdkScanner", e.toString());
            }
        }
    }

    /**
     * Returns true at once if the device is already enabled, else arms a read through startRead. A
     * ScannerException is shown and returns false with active unchanged; any other exception also
     * clears active, so register and onOpened stop re-enabling.
     */
    public boolean enableScanner() {
        try {
            if (scanner == null) {
                if (!connectScanner()) {
                    return false;
                }
            }

            if (scanner.isEnabled()) {
                return true;
            }

            try {
                return startRead();
            } catch (ScannerException e) {
                if (activity != null) {
                    activity.showSnackbar(e.getMessage());
                }

                Log.e("EmdkScanner", e.toString());
            }
        } catch (Exception e) {
            Log.e("EmdkScanner", e.toString());

            active = false;
        }

        return false;
    }

    public boolean isInitialized() {
        return initialized;
    }

    /**
     * Marks the object destroyed, then releases the scanner before the EMDK manager it was
     * obtained from.
     */
    public void shutdown() {
        destroyed = true;

        releaseScanner();

        if (emdkManager != null) {
            emdkManager.release();
        }
    }
}
