package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingsActivityTest {

    @Rule
    public final Screens screens = new Screens();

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
        ShareSettingsActivity activity = screens.open(ShareSettingsActivity.class, intent);

        assertEquals("config:" + EspiroApplication.getInstance().getSettings().toJsonString(true),
                decode(activity.findViewById(R.id.image)));
        assertEquals(View.GONE, activity.findViewById(R.id.info_top).getVisibility());
    }

    @Test
    public void loginMenuShowsPartialSettingsQrDialog() throws Exception {
        LoginActivity login = screens.open(LoginActivity.class, null);
        shadowOf(login).clickMenuItem(R.id.menu_show_settings_qr_code);
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("config:" + EspiroApplication.getInstance().getSettings().toJsonString(false),
                decode(dialog.findViewById(R.id.image)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_top).getVisibility());
    }
}
