package app.support;

import android.app.Activity;
import android.content.Intent;

import androidx.activity.result.ActivityResultLauncher;

import pl.teltenor.espiro.kolektor.R;

import v3.a;
import v3.b_2;

import logging.Logger;

public class BarcodeScannerHelper {

    /**
     * Returns null when there is no scan result. Otherwise returns the text from the result
     * object.
     */
    public static String parseScanResult(int resultCode, Intent intent) {
        b_2 result = a.d(resultCode, intent);
        if (result == null) {
            return null;
        } else {
            return result.a();
        }
    }

    public static void requestScannerDownload(Activity activity, ActivityResultLauncher<Intent> launcher) {
        try {
            a.a(activity,
                    launcher,
                    R.string.barcode_scanner_download_title,
                    R.string.barcode_scanner_download_message,
                    R.string.yes,
                    R.string.no);
        } catch (Exception ex) {
            Logger.error("BarcodeScanner", ex.getMessage(), ex);
        }
    }
}
