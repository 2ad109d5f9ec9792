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
}
