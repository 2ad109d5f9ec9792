/*
 * Checks that a checked state and a bold style set by the script reach the check box, and that
 * only a change made by the user is reported back.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.graphics.Typeface;
import android.widget.CheckBox;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class CheckBoxControlTest extends SessionTest {

    @Test
    public void serverSetsTheStateAndTheUsersChangeIsSent() {
        start("ADDDIALOG 1", "ADDCHECKBOX 3,1,0,0,100,30,\"Ok?\"", "CHECKBOX_SETCHECKED 3,1", "SETCHECKBOXSTYLE 3,1");
        CheckBox box = session.view(3);
        // Style 1 is expected as Typeface.BOLD, and the typeface is null-checked because
        // getTypeface can return null before any style is set.
        session.await(() -> box.isChecked() && box.getTypeface() != null && box.getTypeface().getStyle() == Typeface.BOLD);

        // The server's own CHECKBOX_SETCHECKED must not echo a change back, so waitFor gives null
        // after 300; the click then unchecks the box and reports 0.
        assertNull(session.server.waitFor("CHECKBOX_ONCHECKCHANGE", 300));
        box.performClick();
        assertEquals("CHECKBOX_ONCHECKCHANGE 3,0", session.sent("CHECKBOX_ONCHECKCHANGE"));
    }
}
