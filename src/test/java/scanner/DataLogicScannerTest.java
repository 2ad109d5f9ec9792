package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.datalogic.decode.BarcodeManager;
import com.datalogic.decode.configuration.ScannerProperties;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class DataLogicScannerTest {

    @Test
    public void readReachesFragment() {
        DataLogicScanner api = new DataLogicScanner(EspiroApplication.getInstance());
        ScanHostActivity activity = ScanHostActivity.open(api);
        api.setEnabled(true);

        BarcodeManager.deviceScan("DL-1");

        assertEquals(Collections.singletonList("DL-1"), activity.scanned());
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
