/*
 * Checks the camera scanning path from end to end. A QR picture holding BR-1 is written to the
 * files directory, the script turns the scanner on and triggers it, and the activity started for a
 * result is run. Its result is handed back to the session activity, and the code must come out as
 * SCANREADY for dialog 1.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.notbytes.barcode_reader.BarcodeReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderScannerManagerTest extends ScanInSession {

    @Test
    public void cameraCodeReachesTheSession() throws Exception {
        CameraPicture.put(EspiroApplication.getInstance().getFilesDir(), "BR-1");
        open(new BarcodeReaderScannerManager(), "ADDDIALOG 1", "SCANNER_ON", "SCANNER_TRIGGER");
        // Waits for the trigger to be reported before looking for the started activity.
        session.sent("SCANNER_TRIGGER");

        // The started intent is used to build BarcodeReaderActivity, and its result code and
        // intent are then passed to the session activity as if that activity had returned.
        Intent started = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(BarcodeReaderActivity.class, started).create().get();
        shadowOf(session.activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());

        assertEquals("SCANREADY 1,\"BR-1\"", session.sent("SCANREADY"));
    }
}
