/*
 * Drives the Datalogic back end through the Datalogic stubs. A read from BarcodeManager.deviceScan
 * must reach the session as SCANREADY. Destroying a scanner that had been enabled must leave the
 * keyboard wedge switched on again, in the configuration that every BarcodeManager shares.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.configuration.ScannerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class DataLogicScannerTest extends ScanInSession {

    @Test
    public void readReachesTheSession() {
        open(new DataLogicScanner(EspiroApplication.getInstance()), "ADDDIALOG 1", "SCANNER_ON -1");
        // Takes the app's SCANNER_ON message first, so the read below comes after the scanner was
        // switched on.
        session.sent("SCANNER_ON");

        BarcodeManager.deviceScan("DL-1");

        assertEquals("SCANREADY 1,\"DL-1\"", session.sent("SCANREADY"));
    }

    @Test
    public void destroyGivesKeyboardWedgeBack() throws Exception {
        BarcodeManager device = new BarcodeManager();
        ScannerProperties properties = ScannerProperties.edit(device);
        properties.keyboardWedge.enable.set(true);
        properties.store(device, true);
        DataLogicScanner api = new DataLogicScanner(EspiroApplication.getInstance());
        api.setEnabled(true);

        api.destroy();

        assertTrue(ScannerProperties.edit(device).keyboardWedge.enable.get());
    }
}
