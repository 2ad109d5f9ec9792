/*
 * open grants permissions, makes a fresh DataWedgeScanner the app's scanner, opens LoginActivity
 * and drains the main looper so its setup has run. One test sends a result broadcast whose config
 * code must set the application scale to 120. Another checks that init starts the profile settings
 * screen. A third searches every broadcast for the soft-trigger toggle sent by the scan menu item.
 */
package scanner;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;
import pl.teltenor.espiro.kolektor.activity.LoginActivity;

/** DataWedge on the login screen, the app's first screen, where scanned codes configure the app. */
@RunWith(RobolectricTestRunner.class)
public class DataWedgeScannerTest {
    @Rule
    public final Screens screens = new Screens();

    private LoginActivity open() {
        SystemPart.grantPermissions();
        // Set before the screen opens, so the screen works with this scanner and not with an
        // earlier one.
        EspiroApplication.getInstance().setScannerManager(new DataWedgeScanner());
        LoginActivity activity = screens.open(LoginActivity.class, null);
        shadowOf(getMainLooper()).idle();
        return activity;
    }

    @Test
    public void scanBroadcastReachesTheLoginScreen() {
        LoginActivity activity = open();

        activity.sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.scanner.RESULT")
                .putExtra("com.symbol.datawedge.data_string", "config:{\"ascl\":120}"));
        // The broadcast is delivered on the main looper, so the setting is read only after idling
        // it.
        shadowOf(getMainLooper()).idle();

        assertEquals(120, EspiroApplication.getInstance().getSettings().getApplicationScale());
    }

    @Test
    public void initOpensDataWedgeProfileSettings() {
        new DataWedgeScanner().init(open());

        Intent started = shadowOf(EspiroApplication.getInstance()).getNextStartedActivity();
        assertEquals("com.symbol.datawedge.dwProfileSettings", started.getComponent().getClassName());
    }

    @Test
    public void scanMenuSendsDataWedgeSoftTrigger() {
        LoginActivity activity = open();

        shadowOf(activity).clickMenuItem(R.id.menu_scan);

        // One broadcast carrying TOGGLE_SCANNING is enough; other broadcasts sent during start-up
        // are ignored.
        boolean sent = false;
        for (Intent intent : shadowOf(EspiroApplication.getInstance()).getBroadcastIntents()) {
            sent |= "TOGGLE_SCANNING".equals(intent.getStringExtra("com.symbol.datawedge.api.SOFT_SCAN_TRIGGER"));
        }
        assertTrue(sent);
    }
}
