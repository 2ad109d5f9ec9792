/*
 * Sends two Nlscan result broadcasts: first a failed read of NL-43, then an ok read of NL-42. The
 * first SCANREADY must carry NL-42, so a read whose SCAN_STATE is fail must not reach the session.
 */
package scanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NlscanScannerManagerTest extends ScanInSession {

    @Test
    public void okResultReachesTheSessionAndFailedReadDoesNot() {
        open(new NlscanScannerManager(), "ADDDIALOG 1");

        session.activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "NL-43").putExtra("SCAN_STATE", "fail"));
        session.activity.sendBroadcast(new Intent("nlscan.action.SCANNER_RESULT")
                .putExtra("SCAN_BARCODE1", "NL-42").putExtra("SCAN_STATE", "ok"));

        assertEquals("SCANREADY 1,\"NL-42\"", session.sent("SCANREADY"));
    }
}
