/*
 * Pins how ScannerManagerFactory.create picks a back end; the helper create writes the
 * scanner-implementation preference, then calls the factory. Types 1 to 10 must each give a
 * manager reporting that type. Type 0 chooses by manufacturer, and Newland with product MT6550
 * gives Nlscan. An NLS-N7 product wins even over type 10. A back end whose receiver registration
 * throws falls back to the ML camera scanner.
 */
package scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ReceiverCallNotAllowedException;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;

@RunWith(RobolectricTestRunner.class)
public class ScannerManagerFactoryTest {

    private static ScannerManager create(Context context, int type) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putInt(context.getString(R.string.pref_scanner_implementation), type).commit();
        return ScannerManagerFactory.create(context);
    }

    @Test
    public void settingPicksThatBackEnd() {
        for (int type = 1; type <= 10; type++) {
            assertEquals(type, create(EspiroApplication.getInstance(), type).getScannerType());
        }
    }

    @Test
    public void automaticChoiceFollowsDeviceMaker() {
        Context context = EspiroApplication.getInstance();
        String[][] makers = {
                {"Zebra Technologies", "DataWedgeScanner"}, {"Motorola Solutions", "DataWedgeScanner"},
                {"Honeywell", "IntermecScanner"}, {"M3Mobile", "M3Scanner"}, {"Datalogic", "DataLogicScanner"},
                {"Samsung", "MlBarcodeScanner"}};
        for (String[] maker : makers) {
            ShadowBuild.setManufacturer(maker[0]);
            // maker[0] is the assertion message, so a failure names the manufacturer that picked
            // the wrong class.
            assertEquals(maker[0], maker[1], create(context, 0).getClass().getSimpleName());
        }
        ShadowBuild.setManufacturer("Newland");
        ShadowBuild.setProduct("MT6550");
        assertTrue(create(context, 0) instanceof NlscanScannerManager);
    }

    @Test
    public void nlsN7ProductTakesNlscanOverCameraSetting() {
        ShadowBuild.setProduct("NLS-N7");

        assertTrue(create(EspiroApplication.getInstance(), 10) instanceof NlscanScannerManager);
    }

    @Test
    public void failingBackEndEndsInCameraScanner() {
        // registerReceiver on this context always throws, so any back end that registers a
        // receiver while being made fails.
        Context noReceivers = new ContextWrapper(EspiroApplication.getInstance()) {
            @Override
            public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
                throw new ReceiverCallNotAllowedException("receivers not allowed here");
            }
        };

        // Type 8 is expected to register a receiver, and its failure must leave the ML camera
        // scanner in its place.
        assertTrue(create(noReceivers, 8) instanceof MlBarcodeScanner);
    }
}
