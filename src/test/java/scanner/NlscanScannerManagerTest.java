package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NlscanScannerManagerTest {

    @Test
    public void okResultReachesFragmentAndFailedReadDoesNot() {
        ScanHostActivity activity = ScanHostActivity.open(new NlscanScannerManager());

        activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "NL-42").putExtra("SCAN_STATE", "ok"));
        activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "NL-43").putExtra("SCAN_STATE", "fail"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("NL-42"), activity.scanned());
    }
}
