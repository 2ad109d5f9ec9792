package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.notbytes.barcode_reader.BarcodeReaderActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class BarcodeReaderScannerManagerTest {

    @Test
    public void cameraCodeReachesFragment() throws Exception {
        ScanHostActivity activity = ScanHostActivity.open(new BarcodeReaderScannerManager());
        CameraPicture.put(activity.getFilesDir(), "BR-1");

        activity.getCurrentFragment().resetActivityState();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(BarcodeReaderActivity.class, started).create().get();
        shadowOf(activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(getMainLooper()).idle();

        assertEquals(Collections.singletonList("BR-1"), activity.scanned());
    }
}
