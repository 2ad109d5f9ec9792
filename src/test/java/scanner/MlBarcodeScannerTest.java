package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.khaled.mlbarcodescanner.MLBarcodeScannerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class MlBarcodeScannerTest {

    private static ScanHostActivity scan(String... picture) throws Exception {
        ScanHostActivity activity = ScanHostActivity.open(new MlBarcodeScanner());
        CameraPicture.put(activity.getFilesDir(), picture);

        activity.getCurrentFragment().resetActivityState();
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        Activity camera = Robolectric.buildActivity(MLBarcodeScannerActivity.class, started).create().get();
        shadowOf(activity).receiveResult(started, shadowOf(camera).getResultCode(), shadowOf(camera).getResultIntent());
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void cameraCodeReachesFragment() throws Exception {
        assertEquals(Collections.singletonList("ML-1"), scan("ML-1").scanned());
    }

    @Test
    public void severalCodesInOnePictureGoAsBatch() throws Exception {
        assertEquals(Arrays.asList("ML-A", "ML-B"), scan("ML-A", "ML-B").scanned());
    }
}
