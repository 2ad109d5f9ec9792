package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class DataWedgeScannerTest {

    @Test
    public void scanBroadcastReachesFragment() {
        ScanHostActivity activity = ScanHostActivity.open(new DataWedgeScanner());

        activity.sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.scanner.RESULT")
                .putExtra("com.symbol.datawedge.data_string", "5901234123457"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("5901234123457"), activity.scanned());
    }

    @Test
    public void softTriggerSendsDataWedgeToggle() {
        ScanHostActivity activity = ScanHostActivity.open(new DataWedgeScanner());

        activity.getCurrentFragment().resetActivityState();

        boolean sent = false;
        for (Intent intent : shadowOf(EspiroApplication.getInstance()).getBroadcastIntents()) {
            sent |= "TOGGLE_SCANNING".equals(intent.getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));
        }
        assertTrue(sent);
    }
}
