/*
 * Checks two things about the Cipherlab back end: a read made once the session is open arrives as
 * SCANREADY for dialog 1, and a scanner destroyed right after it is built leaves no receiver
 * registered for the service-connected broadcast, so a late connection cannot reach it.
 */
package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class CipherlabScannerTest extends ScanInSession {

    @Test
    public void readerDataReachesTheSessionOnceServiceIsConfigured() {
        open(new CipherlabScanner(EspiroApplication.getInstance()), "ADDDIALOG 1");

        h0.a.deviceScan("CL-7");

        // The expected message joins the script's dialog number 1 with the quoted text passed to
        // deviceScan above.
        assertEquals("SCANREADY 1,\"CL-7\"", session.sent("SCANREADY"));
    }

    @Test
    public void serviceConnectingAfterDestroyReachesNoReceiver() {
        EspiroApplication app = EspiroApplication.getInstance();
        new CipherlabScanner(app).destroy();

        assertTrue(shadowOf(app).getReceiversForIntent(new Intent("com.cipherlab.barcodebaseapi.SERVICE_CONNECTED")).isEmpty());
        shadowOf(getMainLooper()).idle();
    }
}
