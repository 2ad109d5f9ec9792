/*
 * Checks the EMDK back end through Scanner.deviceScan. Two reads in a row must each arrive as
 * SCANREADY, which shows the trigger stays armed after a read. A read made after unregister and
 * then register must still arrive.
 */
package scanner;

import static org.junit.Assert.assertEquals;

import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class EmdkScannerTest extends ScanInSession {

    @Test
    public void hardwareReadsReachTheSessionAndTriggerStaysArmed() {
        open(new EmdkScanner(EspiroApplication.getInstance()), "ADDDIALOG 1", "SCANNER_ON -1");
        session.sent("SCANNER_ON");

        Scanner.deviceScan("Z-1");
        Scanner.deviceScan("Z-2");

        assertEquals("SCANREADY 1,\"Z-1\"", session.sent("SCANREADY"));
        assertEquals("SCANREADY 1,\"Z-2\"", session.sent("SCANREADY"));
    }

    /** What a screen's pause and resume do to the scanner; MainActivity then switches it on again itself. */
    @Test
    public void registerAfterUnregisterKeepsReading() {
        EmdkScanner api = new EmdkScanner(EspiroApplication.getInstance());
        open(api, "ADDDIALOG 1", "SCANNER_ON -1");
        session.sent("SCANNER_ON");

        // No second SCANNER_ON is scripted after register, so the read must come through on the
        // new registration alone.
        api.unregister();
        api.register();
        Scanner.deviceScan("Z-3");

        assertEquals("SCANREADY 1,\"Z-3\"", session.sent("SCANREADY"));
    }
}
