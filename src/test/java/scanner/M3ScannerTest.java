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
public class M3ScannerTest {

    @Test
    public void scanBroadcastReachesFragment() {
        ScanHostActivity activity = ScanHostActivity.open(new M3Scanner());

        activity.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast")
                .putExtra("m3scannerdata", "M3-0001"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("M3-0001"), activity.scanned());
    }
}
