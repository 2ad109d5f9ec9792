/*
 * Picks the ScannerManager for the device from an integer preference. A nonzero value selects a
 * manager directly, while 0 matches on the device manufacturer or product. Branches are tried in a
 * fixed order, and a candidate that fails its support or initialization check lets the search go
 * on to later branches. A throwable outside the DataWedge branch aborts the search, is logged, and
 * leads to the MlBarcodeScanner default.
 */
package scanner;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import androidx.preference.PreferenceManager;

import app.logging.Logger;
import pl.teltenor.espiro.kolektor.R;

public class ScannerManagerFactory {

    // Type 0 picks the scanner from the device manufacturer.
    public static ScannerManager create(Context context) {
        int type;
        String key = context.getString(R.string.pref_scanner_implementation);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing preference reads as 0.
        type = prefs.getInt(key, 0);
        try {
            // Type 0 on Zebra Technologies or Motorola Solutions devices uses DataWedgeScanner.
            if ((type == 4)
                    || (type == 0 && (Build.MANUFACTURER.contains("Zebra Technologies") || Build.MANUFACTURER.contains("Motorola Solutions")))) {
                // This inner catch logs construction failures and lets the search continue,
                // whereas a failure in any other branch reaches the outer catch and skips straight
                // to the default.
                try {
                    BaseScanner manager = new DataWedgeScanner();
                    if (manager.isSupported()) {
                        return manager;
                    }
                } catch (Throwable e) {
                    Logger.logException("ScannerManagerFactory", e.getMessage(), e);
                }
            }

            if ((type == 5) || (type == 0 && (Build.MANUFACTURER.contains("Honeywell")))) {
                IntermecScanner manager = new IntermecScanner(context);
                if (manager.isInitialized()) {
                    return manager;
                }
            }

            // NLS-N7 products use this scanner whatever the selected type.
            if ((type == 6)
                    || (type == 0 && (Build.MANUFACTURER.contains("Newland")
                    && (Build.PRODUCT.contains("MT65") || Build.PRODUCT.contains("MT90"))))
                    || Build.PRODUCT.startsWith("NLS-N7")) {
                NlscanScannerManager manager = new NlscanScannerManager();
                if (manager.isAvailable()) {
                    return manager;
                }
            }

            // Type 3 has no manufacturer rule, so it is used only when chosen explicitly; the same
            // holds for types 8, 2, 1 and 10.
            if (type == 3) {

                EmdkScanner manager = new EmdkScanner(context);
                if (manager.isInitialized()) {
                    return manager;
                }
            }

            if ((type == 7)
                    || (type == 0 && (Build.MANUFACTURER.contains("M3Mobile")))) {
                BaseScanner manager = new M3Scanner();
                if (manager.isSupported()) {
                    return manager;
                }
            }

            if (type == 8) {
                BaseScanner manager = new CipherlabScanner(context);
                if (manager.isSupported()) {
                    return manager;
                }
            }

            if (type == 9
                    || (type == 0 && Build.MANUFACTURER.contains("Datalogic"))) {
                DataLogicScanner manager = new DataLogicScanner(context);
                if (manager.isInitialized()) {
                    return manager;
                }
            }

            // Types 2 and 1 are returned without any availability check.
            if (type == 2) {
                return new IntentScannerManager();
            }

            if (type == 1) {
                return new BarcodeReaderScannerManager();
            }

            if (type == 10) {
                return new MlBarcodeScanner();
            }

        } catch (Throwable t) {
            Logger.log("ScannerManagerFactory", t.toString());
        }
        // Reached for type 0 on unmatched devices, unknown types, failed checks and after any
        // throwable; for example, type 3 with an uninitialized EmdkScanner matches no later branch
        // and ends here.
        return new MlBarcodeScanner();
    }
}
