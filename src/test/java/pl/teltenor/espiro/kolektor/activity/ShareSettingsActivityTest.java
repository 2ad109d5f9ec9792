/*
 * Checks both settings QR codes by decoding them back from the shown bitmaps with ZXing. The
 * preferences path opens ShareSettingsActivity with the full settings, and the login screen then
 * imports that code to restore a removed server. The login menu path shows a dialog whose code is
 * "config:" plus the partial JSON, with its top info line visible.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.preference.PreferenceFragmentCompat;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import app.background.ApplicationPreferences;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;

@RunWith(RobolectricTestRunner.class)
public class ShareSettingsActivityTest {

    @Rule
    public final Screens screens = new Screens();

    /**
     * Copies the ImageView's bitmap into an ARGB array, row by row with the width as stride, and
     * runs ZXing's QR reader over a hybrid-binarized luminance source. It throws if no code is
     * found, which fails the test.
     */
    private static String decode(ImageView image) throws Exception {
        Bitmap bitmap = ((BitmapDrawable) image.getDrawable()).getBitmap();
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        RGBLuminanceSource source = new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels);
        return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();
    }

    @Test
    public void preferencesShowFullSettingsThatTheLoginScreenImports() throws Exception {
        ApplicationPreferences settings = EspiroApplication.getInstance().getSettings();
        SystemPart.selectServer("Magazyn", "127.0.0.1:4484", "app");
        PreferencesActivity preferences = screens.open(PreferencesActivity.class, null);
        ((PreferenceFragmentCompat) preferences.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                .findPreference(preferences.getString(R.string.pref_application_share_settings)).performClick();
        ShareSettingsActivity share = screens.open(ShareSettingsActivity.class, shadowOf(preferences).getNextStartedActivity());
        String code = decode(share.findViewById(R.id.image));
        // The top info line stays hidden for the full settings, unlike the partial dialog in the
        // other test.
        assertEquals(View.GONE, share.findViewById(R.id.info_top).getVisibility());

        // With the server removed first, the host assertion below can pass only if scanning the
        // code added it back.
        settings.removeServer("Magazyn");
        LoginActivity login = screens.open(LoginActivity.class, null);
        login.getCurrentFragment().onScanned(code);

        assertEquals("127.0.0.1:4484", settings.findServer("Magazyn").getHost());
    }

    @Test
    public void loginMenuShowsPartialSettingsQrDialog() throws Exception {
        LoginActivity login = screens.open(LoginActivity.class, null);
        shadowOf(login).clickMenuItem(R.id.menu_show_settings_qr_code);
        // Idling the main looper runs any work the menu click posted before the latest dialog is
        // looked up.
        shadowOf(Looper.getMainLooper()).idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("config:" + EspiroApplication.getInstance().getSettings().toJsonString(false),
                decode(dialog.findViewById(R.id.image)));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.info_top).getVisibility());
    }
}
