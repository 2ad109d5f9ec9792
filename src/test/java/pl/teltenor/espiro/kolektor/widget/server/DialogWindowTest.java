/*
 * Checks how a stack of dialogs appears on screen: only the top dialog's controls, title and
 * background show, and ending it brings back the dialog below. It also checks what the app sends
 * for the OK and cancel buttons, for Enter, Back and typed keys, and where a dialog's first focus
 * goes. A further test checks that keys still reach the dialog after the focused control is
 * deleted. Scripts are played through start, while some commands are given straight to the
 * fragment's handleMessage.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.widget.ValueEditLayout;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class DialogWindowTest extends SessionTest {

    @Test
    public void topDialogShownUntilEnded() {
        start("ADDDIALOG 1", "SETWINDOWTEXT 1,\"One\"", "ADDSTATIC 2,1,0,0,100,20,\"first\"",
                "ADDDIALOG 5", "SETWINDOWTEXT 5,\"Five\"", "SETBGCOLOR 5,255", "ADDSTATIC 6,5,0,0,100,20,\"second\"");
        View second = session.view(6);

        // Dialog 5 was added last, so the container holds only its control 6; the message text
        // only reports the parent, top id and widget view if the count is wrong.
        assertEquals("parent " + second.getParent() + " top " + session.stack().topId() + " view " + session.stack().findWidget(6).getView(), 1, session.fragment().getContainer().getChildCount());
        assertEquals(second, session.fragment().getContainer().getChildAt(0));
        // The activity title and the scroll container's background follow the top dialog: its
        // text, Five, and its SETBGCOLOR 255, expected as red.
        assertEquals("Five", session.activity.getTitle().toString());
        assertEquals(Color.RED, ((ColorDrawable) session.fragment().getScrollContainer().getBackground()).getColor());

        // ENDDIALOG is handed straight to the fragment, after which dialog 1 must come back with
        // its control 2 and its title.
        session.fragment().handleMessage(new app.background.Command("ENDDIALOG 5"));
        View first = session.view(2);

        assertEquals(first, session.fragment().getContainer().getChildAt(0));
        assertEquals(1, session.fragment().getContainer().getChildCount());
        assertEquals("One", session.activity.getTitle().toString());
    }

    @Test
    public void okCancelButtonsSendWhatEnterAndBackSend() {
        start("ADDDIALOG 1", "DLGHIDECANCEL 1", "ADDSTATIC 2,1,0,0,100,20,\"x\"");
        session.view(2);
        View ok = session.activity.findViewById(R.id.desktop_ok);
        View cancel = session.activity.findViewById(R.id.desktop_cancel);

        // DLGHIDECANCEL hides the cancel button as GONE.
        assertEquals(View.GONE, cancel.getVisibility());
        ok.performClick();
        // The OK button sends DIALOGOKPRESSED and also the same DIALOGKEY 10 that Enter sends.
        assertEquals("DIALOGOKPRESSED 1", session.sent("DIALOGOKPRESSED"));
        assertEquals("DIALOGKEY 1,10", session.sent("DIALOGKEY"));

        // Back sends DIALOGKEY with 27, the Escape character code, but no DIALOGNOPRESSED arrives
        // within the 300 wait.
        session.activity.onBackPressed();
        assertEquals("DIALOGKEY 1,27", session.sent("DIALOGKEY"));
        assertNull(session.server.waitFor("DIALOGNOPRESSED", 300));
    }

    @Test
    public void keysAreSentAsDialogKeys() {
        start("ADDDIALOG 1", "ADDSTATIC 2,1,0,0,100,20,\"x\"");
        session.view(2);

        press(KeyEvent.KEYCODE_A);
        // Keys arrive as character codes, so A gives 97, a lowercase a.
        assertEquals("DIALOGKEY 1,97", session.sent("DIALOGKEY"));
        press(KeyEvent.KEYCODE_ENTER);
        // Enter gives both DIALOGOKPRESSED and DIALOGKEY 10, the newline code.
        assertEquals("DIALOGOKPRESSED 1", session.sent("DIALOGOKPRESSED"));
        assertEquals("DIALOGKEY 1,10", session.sent("DIALOGKEY"));
    }

    @Test
    public void firstControlFocusGoesToTheTopLeftFocusable() {
        // Edit 3 is added first and focused by SETFOCUS, but edit 2 sits higher (y 10 against 50),
        // so SETFIRSTCTLFOCUS 1 must move focus to edit 2.
        start("ADDDIALOG 1", "ADDEDIT 3,1,0,50,100,30,\"b\"", "ADDEDIT 2,1,0,10,100,30,\"a\"",
                "SETFOCUS 3", "SETFIRSTCTLFOCUS 1");
        ValueEditLayout upper = session.view(2);
        EditText lower = ((ValueEditLayout) session.view(3)).getEditText();

        session.await(() -> upper.getEditText().isFocused());
        // Earlier FOCUS messages, such as the one for edit 3, are skipped; only the last one sent
        // must name 2.
        assertEquals("FOCUS 2", lastFocus());
        assertTrue(!lower.isFocused());
    }

    @Test
    public void removingTheFocusedControlLeavesKeysWorking() {
        // Edit 2 is deleted after being created, and keys pressed afterwards must still reach
        // dialog 1, with B giving 98.
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,100,30,\"a\"", "ADDSTATIC 3,1,0,40,100,20,\"x\"", "DELCONTROL 2");
        session.view(3);
        session.await(() -> session.stack().findWidget(2) == null);

        press(KeyEvent.KEYCODE_B);
        assertEquals("DIALOGKEY 1,98", session.sent("DIALOGKEY"));
    }

    /**
     * Takes the first FOCUS message, then keeps taking more until waitFor gives null after 300,
     * and returns the last one, so a chain of focus moves is judged by where it ended.
     */
    private String lastFocus() {
        String last = session.sent("FOCUS");
        String next;
        while ((next = session.server.waitFor("FOCUS", 300)) != null) {
            last = next;
        }
        return last;
    }

    /**
     * Sends a down and then an up event for the key through the activity, making one full press.
     */
    private void press(int keyCode) {
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
