/*
 * Wraps the ZXing IntentIntegrator so a scan is launched through an ActivityResultLauncher rather
 * than startActivityForResult, and decodes the launcher's result back into the scanned text.
 * initiateScan starts the flow. parseScanResult is then given the result code and data intent that
 * the launcher delivers to its callback.
 */
package app.support;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import pl.teltenor.espiro.kolektor.R;

import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;

import app.logging.Logger;

public class BarcodeScannerHelper {

    public static String parseScanResult(int resultCode, Intent intent) {
        // The integrator's own request code is passed so its request-code check matches; the
        // launcher callback, not a code, identifies which activity answered. The contents can be
        // null when nothing was scanned.
        IntentResult result = IntentIntegrator.parseActivityResult(IntentIntegrator.REQUEST_CODE, resultCode, intent);
        if (result == null) {
            return null;
        } else {
            return result.getContents();
        }
    }

    public static void initiateScan(Activity activity, ActivityResultLauncher<Intent> launcher) {
        try {
            IntentIntegrator integrator = new IntentIntegrator(activity) {
                // Overriding this hook sends the integrator's launch into the supplied launcher,
                // so the result reaches the launcher's callback and the integer code is dropped.
                @Override
                protected void startActivityForResult(Intent intent, int code) {
                    launcher.launch(intent);
                }
            };
            // These strings set up the dialog the integrator shows when no scanner app can handle
            // the intent.
            integrator.setTitleByID(R.string.barcode_scanner_download_title);
            integrator.setMessageByID(R.string.barcode_scanner_download_message);
            integrator.setButtonYesByID(R.string.yes);
            integrator.setButtonNoByID(R.string.no);
            integrator.initiateScan();
        } catch (Exception ex) {
            // Errors are only logged, so the caller gets no signal that the scan did not start.
            Logger.error("BarcodeScanner", ex.getMessage(), ex);
        }
    }
}
