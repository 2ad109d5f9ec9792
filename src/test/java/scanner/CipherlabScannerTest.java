package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class CipherlabScannerTest {

    @Test
    public void readerDataReachesFragmentOnceServiceIsConfigured() {
        ScanHostActivity activity = ScanHostActivity.open(new CipherlabScanner(EspiroApplication.getInstance()));

        h0.a.deviceScan("CL-7");
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("CL-7"), activity.scanned());
    }
}
