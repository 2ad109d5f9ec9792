/*
 * Adapts the AIDC barcode reader API to the ScannerManager contract. The constructor requests an
 * AidcManager asynchronously; its callback creates the reader, registers this object for read and
 * failure events, claims it and applies properties restored from shared preferences or a default
 * set. The reader sits in a static field, shared by every instance. startScan presses a software
 * trigger that both event handlers release; onResume saves all reader properties to preferences,
 * destroy saves them once more before closing reader and manager, and register and unregister
 * claim and release the reader.
 */
package scanner;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.util.Log;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;

import com.honeywell.aidc.AidcManager;
import com.honeywell.aidc.BarcodeFailureEvent;
import com.honeywell.aidc.BarcodeReadEvent;
import com.honeywell.aidc.BarcodeReader;
import com.honeywell.aidc.ScannerNotClaimedException;
import com.honeywell.aidc.ScannerUnavailableException;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.activity.base.BaseActivity;

public class IntermecScanner implements ScannerManager, BarcodeReader.BarcodeListener {

    /**
     * Intermec scanner library reference.
     */
    private static BarcodeReader reader;

    private AidcManager aidcManager;

    /**
     * Set true as soon as AidcManager.create returns, possibly before the callback runs; the
     * callback sets it back to false if creating or claiming the reader fails, so its value
     * depends on timing.
     */
    private boolean initialized;

    /**
     * Stores if scanner might be active.
     */
    private boolean active = false;

    private BaseActivity activity = null;

    private ScannerCallback listener;

    /**
     * Creates the AIDC manager; the reader is created and claimed in its callback.
     */
    public IntermecScanner(Context context) {
        // Exceptions thrown by create itself are caught below; failures inside the callback are
        // handled within it.
        try {
            AidcManager.create(context, new AidcManager.CreatedCallback() {

                @Override
                public void onCreated(AidcManager aidcManager) {
                    IntermecScanner.this.aidcManager = aidcManager;

                    try {
                        reader = IntermecScanner.this.aidcManager.createBarcodeReader();

                        Log.i("IntermecDataCScanner", "manager.createBarcodeReader() done");

                        if (reader != null) {
                            reader.addBarcodeListener(IntermecScanner.this);

                            Log.i("IntermecDataCScanner", "barcodereader not claimed in OnCreate()");

                            // Settings are applied only after a successful claim, since a claim
                            // failure jumps straight to the catch.
                            reader.claim();

                            Log.i("IntermecDataCScanner", "barcodeReader.claim() done");

                            loadSettings();
                        }
                    } catch (ScannerUnavailableException e) {
                        if (activity != null) {
                            activity.showSnackbar(e.getMessage());
                        }

                        initialized = false;

                        Log.e("IntermecDataCScanner", "FAILED to claim scanner after createBarcodeReader()", e);
                    } catch (Throwable e) {
                        if (activity != null) {
                            activity.showSnackbar(e.getMessage());
                        }

                        initialized = false;

                        Log.e("IntermecDataCScanner", "FAILED to initialize scanner.", e);
                    }
                }

            });

            initialized = true;
        } catch (Exception e) {
            initialized = false;

            Log.e("IntermecDataCScanner", "Unable to initialize IntermecDataCollectionScanner.");

            if (activity != null) {
                activity.showSnackbar(e.getMessage());
            }
        }
    }

    /**
     * Properties come from a JSON object stored under a fixed key in the package-named preferences
     * file, an empty object when absent, and each pair is copied unconverted. If that yields
     * nothing, five defaults turn on check-digit transmission and four symbologies. A parse
     * failure is only printed and also skips the defaults, leaving the map empty so nothing is
     * applied.
     */
    private void loadSettings() {
        if (reader == null) {
            return;
        }

        // create a map that will hold the key-value pairs of the scanner properties
        Map<String, Object> propertiesMap = new HashMap<>();

        try {
            Context context = EspiroApplication.getInstance().getApplicationContext();

            SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

            if (preferences != null) {
                String json = preferences.getString("pl.teltenor.espiro.kolektor.scanner.IntermecDataCScanner.Settings", new JSONObject().toString());

                JSONObject jsonObject = new JSONObject(json);

                Iterator<?> keys = jsonObject.keys();

                while (keys.hasNext()) {
                    String key = (String) keys.next();
                    propertiesMap.put(key, jsonObject.get(key));
                }
            }

            if (propertiesMap.isEmpty()) {
                // general properties
                propertiesMap.put("DEC_EAN13_CHECK_DIGIT_TRANSMIT", true);

                // symbology specific properties
                propertiesMap.put("DEC_CODE39_ENABLED", true);
                propertiesMap.put("DEC_DATAMATRIX_ENABLED", true);
                propertiesMap.put("DEC_EAN13_ENABLED", true);
                propertiesMap.put("DEC_AZTEC_ENABLED", true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // set scanning options
        if (!propertiesMap.isEmpty()) {
            reader.setProperties(propertiesMap);
        }
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public boolean startScan() {
        // Starts the read by calling 'softwareTrigger(true)'.
        if (reader != null) {
            // The read stays triggered until onBarcodeEvent or onFailureEvent calls
            // softwareTrigger(false). Returns false without a reader or when it is unclaimed or
            // unavailable.
            try {
                reader.softwareTrigger(true);

                return true;
            } catch (ScannerNotClaimedException e) {
                Log.e("IntermecDataCScanner", e.getMessage());

                if (activity != null) {
                    activity.showSnackbar(e.getMessage());
                }
            } catch (ScannerUnavailableException e) {
                Log.e("IntermecDataCScanner", e.getMessage());

                if (activity != null) {
                    activity.showSnackbar(e.getMessage());
                }
            }
        }

        return false;
    }

    @Override
    public int getScannerType() {
        return 5;
    }

    @Override
    public void init(Context context) {
        // displays the property editor
        if (reader != null) {
            // Changes made in the editor are persisted the next time onResume runs.
            reader.startPropertyEditor(context);
        }
    }

    @Override
    public void destroy() {
        // Closes the reader.
        if (reader != null) {
            // Saves the current reader properties before closing; clearing the static field then
            // affects every instance.
            onResume(EspiroApplication.getInstance().getApplicationContext());

            reader.close();

            reader = null;
        }

        if (listener != null) {
            listener = null;
        }

        if (activity != null) {
            activity = null;
        }

        if (aidcManager != null) {
            aidcManager.close();
        }
    }

    @Override
    public boolean requiresPermission(Context context) {
        return true;
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Only records the flag and refreshes the menu; the reader is not claimed or released
        // here, and the flag is checked per read in onBarcodeEvent.
        active = enabled;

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

    /**
     * Saves rather than restores: all reader properties are serialised into a JSON object and
     * written synchronously with commit() under the key loadSettings reads. Does nothing without a
     * reader.
     */
    @Override
    public void onResume(Context context) {
        if (reader == null) {
            return;
        }

        // get all the properties from the barcode reader
        Map<String, Object> propertiesMap = reader.getAllProperties();

        // store them as json in the shared preferences
        SharedPreferences preferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

        JSONObject jsonObject = new JSONObject(propertiesMap);

        SharedPreferences.Editor editor = preferences.edit();

        editor.putString("pl.teltenor.espiro.kolektor.scanner.IntermecDataCScanner.Settings", jsonObject.toString());

        editor.commit();
    }

    @Override
    public boolean isEnabled() {
        // True only when a reader exists and setEnabled(true) was called; the claim state is not
        // considered.
        return reader != null && active;
    }

    @Override
    public void unregister() {
        if (reader != null) {
            // release the scanner claim so we don't get any scanner
            // notifications while paused.
            reader.release();
        }
    }

    @Override
    public void register() {
        // Re-claims the reader released by unregister; on failure the reader stays unclaimed and
        // only a snackbar and log report it.
        if (reader != null) {
            try {
                reader.claim();
            } catch (ScannerUnavailableException e) {
                if (activity != null) {
                    activity.showSnackbar(e.getMessage());
                }

                Log.e("IntermecDataCScanner", e.getMessage());
            }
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
    public void onBarcodeEvent(BarcodeReadEvent barcodeReadEvent) {
        // The trigger is released for every read, even one that is then discarded. Reads are
        // dropped while inactive unless the always-send setting is on. Delivery prefers the
        // callback, else the current fragment, with the activity handling it when the fragment
        // returns false; with no current fragment the code is dropped.
        try {
            reader.softwareTrigger(false);
        } catch (ScannerNotClaimedException | ScannerUnavailableException e) {
            Log.e("IntermecDataCScanner", e.toString());
        }

        if (!active && !EspiroApplication.getInstance().getSettings().isAlwaysSendScannerData()) {
            return;
        }

        final String barcodeData = barcodeReadEvent.getBarcodeData();

        if (listener != null) {
            listener.onScanned(barcodeData);
        } else if (activity != null) {
            if (activity.getCurrentFragment() != null) {
                if (!activity.getCurrentFragment().onScanned(barcodeData)) {
                    activity.onMessage(barcodeData);
                }
            }
        }
    }

    @Override
    public void onFailureEvent(BarcodeFailureEvent barcodeFailureEvent) {
        Log.i("IntermecDataCScanner", "onFailureEvent()...");

        // A failed decode only releases the software trigger started by startScan; nothing is
        // delivered.
        try {
            reader.softwareTrigger(false);
        } catch (ScannerNotClaimedException e) {
            if (activity != null) {
                activity.showSnackbar(e.getMessage());
            }

            Log.e("IntermecDataCScanner", e.getMessage());
        } catch (ScannerUnavailableException e) {
            if (activity != null) {
                activity.showSnackbar(e.getMessage());
            }

            Log.e("IntermecDataCScanner", e.getMessage());
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

}
