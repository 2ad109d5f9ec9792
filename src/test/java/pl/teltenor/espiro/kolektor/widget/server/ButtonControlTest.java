/*
 * Checks that a button gets a normal and a pressed background colour from the script, and that
 * tapping it sends LCLICK with its id. The expected colours show 65280 arriving as Color.GREEN and
 * 255 as Color.RED.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class ButtonControlTest extends SessionTest {

    @Test
    public void pressColourAndPressSent() {
        start("ADDDIALOG 1", "ADDBUTTON 2,1,0,0,100,40,\"Go\"", "SETBGCOLOR 2,65280", "BUTTONSETBGPRESSCOLOR 2,255");
        Button button = session.view(2);
        // Waiting until the background is a StateListDrawable means the press colour command has
        // taken effect before the states are read.
        session.await(() -> button.getBackground() instanceof StateListDrawable);

        StateListDrawable states = (StateListDrawable) button.getBackground();
        // Setting the drawable's state by hand picks the pressed colour, red, and an empty state
        // falls back to the normal one, green, without touching the button itself.
        states.setState(new int[]{android.R.attr.state_pressed});
        assertEquals(Color.RED, ((ColorDrawable) states.getCurrent()).getColor());
        states.setState(new int[]{});
        assertEquals(Color.GREEN, ((ColorDrawable) states.getCurrent()).getColor());
        assertEquals("Go", button.getText().toString());
        button.performClick();
        assertEquals("LCLICK 2", session.sent("LCLICK"));
    }
}
