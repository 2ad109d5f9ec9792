package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import com.symbol.emdk.barcode.Scanner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class EmdkScannerTest {

    @Test
    public void hardwareReadsReachFragmentAndTriggerStaysArmed() {
        EmdkScanner api = new EmdkScanner(EspiroApplication.getInstance());
        ScanHostActivity activity = ScanHostActivity.open(api);
        api.setEnabled(true);

        Scanner.deviceScan("Z-1");
        Scanner.deviceScan("Z-2");
        shadowOf(getMainLooper()).idle();

        assertEquals(Arrays.asList("Z-1", "Z-2"), activity.scanned());
    }
}
