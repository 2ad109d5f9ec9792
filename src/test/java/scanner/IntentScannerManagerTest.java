package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class IntentScannerManagerTest {

    @Test
    public void scannerAppResultReachesFragment() throws Exception {
        ComponentName scannerApp = new ComponentName("com.google.zxing.client.android", "com.google.zxing.client.android.CaptureActivity");
        IntentFilter filter = new IntentFilter("com.google.zxing.client.android.SCAN");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(EspiroApplication.getInstance().getPackageManager()).addActivityIfNotPresent(scannerApp);
        shadowOf(EspiroApplication.getInstance().getPackageManager()).addIntentFilterForActivity(scannerApp, filter);
        ScanHostActivity activity = ScanHostActivity.open(new IntentScannerManager());

        activity.getCurrentFragment().resetActivityState();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra("SCAN_RESULT", "ZX-9").putExtra("SCAN_RESULT_FORMAT", "QR_CODE"));
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("ZX-9"), activity.scanned());
    }
}
