/*
 * Checks the ML camera back end end to end. scan has CameraPicture.put prepare a picture of the
 * given codes in the files dir, then lets the scripted trigger start the scanning screen for a
 * result. It builds that screen from the started intent and passes the screen's result code and
 * data back to the session activity. A picture holding two codes must give two SCANREADY messages,
 * in order.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.khaled.mlbarcodescanner.MLBarcodeScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class MlBarcodeScannerTest extends ScanInSession {

    private void scan(String... picture) throws Exception {
        CameraPicture.put(EspiroApplication.getInstance().getFilesDir(), picture);
        open(new MlBarcodeScanner(), "ADDDIALOG 1", "SCANNER_ON", "SCANNER_TRIGGER");
        session.sent("SCANNER_TRIGGER");

        Intent started = shadowOf(session.activity).getNextStartedActivityForResult().intent;
        // create() runs the screen's onCreate, which decodes the picture and finishes with its
        // result before get returns.
        Activity camera = Robolectric.buildActivity(MLBarcodeScannerActivity.class, started).create().get();
        shadowOf(session.activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
    }

    @Test
    public void cameraCodeReachesTheSession() throws Exception {
        scan("ML-1");

        assertEquals("SCANREADY 1,\"ML-1\"", session.sent("SCANREADY"));
    }

    @Test
    public void severalCodesInOnePictureGoAsBatch() throws Exception {
        scan("ML-A", "ML-B");

        assertEquals("SCANREADY 1,\"ML-A\"", session.sent("SCANREADY"));
        assertEquals("SCANREADY 1,\"ML-B\"", session.sent("SCANREADY"));
    }
}
