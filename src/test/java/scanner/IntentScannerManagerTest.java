/*
 * Checks the intent-based back end against an installed scanner app. The shadow package manager
 * gets an activity answering the SCAN action. The scripted SCANNER_TRIGGER makes the session start
 * that activity for a result, and the test hands back a RESULT_OK intent whose SCAN_RESULT must
 * arrive as SCANREADY for dialog 1.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class IntentScannerManagerTest extends ScanInSession {

    @Test
    public void scannerAppResultReachesTheSession() throws Exception {
        ComponentName scannerApp = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        // Implicit activity resolution matches only filters that declare the DEFAULT category.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(EspiroApplication.getInstance().getPackageManager()).addActivityIfNotPresent(scannerApp);
        shadowOf(EspiroApplication.getInstance().getPackageManager()).addIntentFilterForActivity(scannerApp, filter);
        open(new IntentScannerManager(), "ADDDIALOG 1", "SCANNER_ON", "SCANNER_TRIGGER");
        session.sent("SCANNER_TRIGGER");

        // The same started intent goes into receiveResult, so the result is matched to that
        // request.
        Intent started = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        shadowOf(session.activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ZX-9").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));

        assertEquals("SCANREADY 1,\"ZX-9\"", session.sent("SCANREADY"));
    }
}
