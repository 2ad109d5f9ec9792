/*
 * Checks that Honeywell reads reach the session only while the scanner is on. A read after
 * SCANNER_ON gives SCANREADY. After SCANNER_OFF, a second read must send nothing.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class IntermecScannerTest extends ScanInSession {

    @Test
    public void barcodeReachesTheSessionOnlyWhileScannerIsOn() {
        open(new IntermecScanner(EspiroApplication.getInstance()),
                "ADDDIALOG 1", "SCANNER_ON -1", "?SCANREADY", "SCANNER_OFF -1");
        session.sent("SCANNER_ON");

        BarcodeReader.deviceScan("H-ON");
        assertEquals("SCANREADY 1,\"H-ON\"", session.sent("SCANREADY"));
        session.sent("SCANNER_OFF");
        BarcodeReader.deviceScan("H-OFF");

        // waitFor must give null because no SCANREADY follows the H-OFF read.
        assertNull(session.server.waitFor("SCANREADY", 300));
    }
}
