package scanner;

import static org.junit.Assert.assertEquals;

import com.honeywell.aidc.BarcodeReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class IntermecScannerTest {

    @Test
    public void barcodeReachesFragmentOnlyWhileScannerIsOn() {
        IntermecScanner api = new IntermecScanner(EspiroApplication.getInstance());
        ScanHostActivity activity = ScanHostActivity.open(api);

        BarcodeReader.deviceScan("H-OFF");
        api.setEnabled(true);
        BarcodeReader.deviceScan("H-ON");

        assertEquals(Collections.singletonList("H-ON"), activity.scanned());
    }
}
