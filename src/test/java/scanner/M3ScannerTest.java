/*
 * Sends a scanner-service broadcast with the code in m3scannerdata and expects it as SCANREADY for
 * dialog 1, with no SCANNER_ON scripted first.
 */
package scanner;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class M3ScannerTest extends ScanInSession {

    @Test
    public void scanBroadcastReachesTheSession() {
        open(new M3Scanner(), "ADDDIALOG 1");

        session.activity.sendBroadcast(new Intent("com.android.server.scannerservice.broadcast")
                .putExtra("m3scannerdata", "M3-0001"));

        assertEquals("SCANREADY 1,\"M3-0001\"", session.sent("SCANREADY"));
    }
}
