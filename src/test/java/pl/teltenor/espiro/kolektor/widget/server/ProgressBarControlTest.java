/*
 * Checks that SETPROGRESSVALUE 40 on a progress bar control sets its progress to 40, waiting until
 * it shows rather than reading it once.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import android.widget.ProgressBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class ProgressBarControlTest extends SessionTest {

    @Test
    public void valueShown() {
        start("ADDDIALOG 1", "ADDPROGRESSBAR 8,1,0,0,200,10,\"\"", "SETPROGRESSVALUE 8,40");
        ProgressBar bar = session.view(8);

        session.await(() -> bar.getProgress() == 40);
    }
}
