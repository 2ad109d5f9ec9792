package scanner;

import static org.junit.Assert.assertEquals;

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

        assertEquals("SCANREADY 1,\"CL-7\"", session.sent("SCANREADY"));
    }
}
