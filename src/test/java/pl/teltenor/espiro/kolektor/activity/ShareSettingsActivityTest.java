package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingsActivityTest {

    /** The app binds its own service at start; let Robolectric bind the real one, as a phone does. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does; it is closed after the test, so its receivers go. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // runs what the screens posted, ButterKnife's click re-enabling among it
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void fullSettingsAreShownAsQrCode() throws Exception {
        Intent intent = new Intent(EspiroApplication.getInstance(), ShareSettingsActivity.class)
                .putExtra("key_full_settings", true);
        ShareSettingsActivity activity = open(ShareSettingsActivity.class, intent);

        assertEquals("config:" + EspiroApplication.getInstance().getSettings().toJsonString(true),
                decode(activity.findViewById(R.id.image)));
        assertEquals(View.GONE, activity.findViewById(R.id.info_top).getVisibility());
    }

    @Test
    public void loginMenuShowsPartialSettingsQrDialog() throws Exception {
        LoginActivity login = open(LoginActivity.class, null);
        shadowOf(login).clickMenuItem(R.id.menu_show_settings_qr_code);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("config:" + EspiroApplication.getInstance().getSettings().toJsonString(false),
                decode(dialog.findViewById(R.id.image)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_top).getVisibility());
    }
}
