/*
 * Checks the commands that every kind of control accepts: text and name, which are queried back as
 * RET replies, position and size, colours, draw style, focus, visibility and removal. It also
 * checks font size, static text style and taps. Each test plays a script in one dialog, takes the
 * control views by id and waits until the last command shows before asserting.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.support.ScreenUtils;
import app.widget.ValueEditLayout;
import pl.teltenor.espiro.kolektor.widget.SessionTest;

@RunWith(RobolectricTestRunner.class)
public class ControlTest extends SessionTest {

    @Test
    public void everyControlTakesTheCommonCommands() {
        start("ADDDIALOG 1", "ADDSTATIC 2,1,0,0,100,20,\"a\"", "SETWINDOWTEXT 2,\"b\"", "GETWINDOWTEXT 2",
                "SETWINDOWNAME 2,\"lbl\"", "GETWINDOWNAME 2", "MOVEWINDOW 2,10,20,30,40", "SETBGCOLOR 2,65280",
                "SETFGCOLOR 2,255", "SETDRAWSTYLE 2,37", "ADDEDIT 3,1,0,50,100,30,\"\"", "SETFOCUS 3",
                "ADDSTATIC 4,1,0,90,100,20,\"gone\"", "SETVISIBLE 4,0", "ADDSTATIC 5,1,0,120,100,20,\"del\"",
                "DELCONTROL 5");

        assertEquals("RETWINDOWTEXT 2,\"b\"", session.sent("RETWINDOWTEXT"));
        assertEquals("RETWINDOWNAME 2,\"lbl\"", session.sent("RETWINDOWNAME"));
        TextView text = session.view(2);
        // DELCONTROL 5 is the script's last line, so once control 5 is gone every earlier command
        // has been applied and the plain asserts below can run.
        session.await(() -> session.stack().findWidget(5) == null);

        assertEquals("b", text.getText().toString());
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) text.getLayoutParams();
        // The four MOVEWINDOW numbers become left margin, top margin, width and height, each
        // passed through ScreenUtils.scaleFromDevice.
        assertEquals(ScreenUtils.scaleFromDevice(10), lp.leftMargin);
        assertEquals(ScreenUtils.scaleFromDevice(20), lp.topMargin);
        assertEquals(ScreenUtils.scaleFromDevice(30), lp.width);
        assertEquals(ScreenUtils.scaleFromDevice(40), lp.height);
        // 65280 is expected as Color.GREEN for the background and 255 as Color.RED for the text.
        assertEquals(Color.GREEN, ((ColorDrawable) text.getBackground()).getColor());
        assertEquals(Color.RED, text.getCurrentTextColor());
        // 37 = 0x20 single line + 4 centred vertically + 1 centred
        assertEquals(Gravity.CENTER, text.getGravity() & Gravity.CENTER);
        assertEquals(TextUtils.TruncateAt.END, text.getEllipsize());
        assertTrue(((ValueEditLayout) session.view(3)).getEditText().isFocused());
        // SETVISIBLE with 0 gives INVISIBLE rather than GONE, so the control still keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, session.view(4).getVisibility());
        // Controls 2, 3 and 4 remain in the dialog container, and the deleted control 5 has left
        // it.
        assertEquals(3, session.fragment().getContainer().getChildCount());
    }

    @Test
    public void fontSizeTakesSpWithWidthMinusTwo() {
        start("ADDDIALOG 1", "ADDSTATIC 2,1,0,0,100,20,\"a\"", "SETFONTSIZE 2,-2,30");
        TextView text = session.view(2);

        // The third SETFONTSIZE value is read as sp: 30 is expected as 30 times the display's
        // scaledDensity, in pixels.
        session.await(() -> text.getTextSize() == 30 * text.getResources().getDisplayMetrics().scaledDensity);
    }

    @Test
    public void staticStyleBitsAndTap() {
        start("ADDDIALOG 1", "ADDSTATIC 2,1,0,0,100,20,\"Hello\"", "SETSTATICSTYLE 2,3");
        TextView text = session.view(2);
        // Style 3 must give Typeface.BOLD_ITALIC, the Android value for bold plus italic, and the
        // null check covers a view whose typeface is not set yet.
        session.await(() -> text.getTypeface() != null && text.getTypeface().getStyle() == Typeface.BOLD_ITALIC);

        assertEquals("Hello", text.getText().toString());
        text.performClick();
        assertEquals("LCLICK 2", session.sent("LCLICK"));
    }

    @Test
    public void hiddenEditFieldIsHidden() {
        start("ADDDIALOG 1", "ADDEDIT 2,1,0,0,100,30,\"a\"", "SETVISIBLE 2,0");
        View edit = session.view(2);

        // The whole edit layout is hidden, again as INVISIBLE rather than GONE.
        session.await(() -> edit.getVisibility() == View.INVISIBLE);
    }
}
