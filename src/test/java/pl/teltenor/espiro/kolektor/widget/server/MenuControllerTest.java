/*
 * Checks the menu that the script builds with THINKMENUSTART, THINKMENUADD and THINKMENUADDN and
 * shows with THINKMENURUN. It covers the menu's title, items and background colour, and what is
 * sent when an item is chosen by tap, number key, letter key, Enter or Back. It also checks
 * closing the menu and that the next THINKMENUSTART empties the shown list. shownMenu waits until
 * the menu is visible with its three items before a test acts.
 */
package pl.teltenor.espiro.kolektor.widget.server;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.background.Command;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.widget.SessionTest;
import pl.teltenor.espiro.kolektor.widget.custom.CustomMenu;

@RunWith(RobolectricTestRunner.class)
public class MenuControllerTest extends SessionTest {
    /**
     * The items are A (Alpha), the numbered 53 (Five) and ESC (Back). The dialog background is set
     * after THINKMENURUN, and 65280 is expected as green on the list.
     */
    private static final String[] MENU = {"ADDDIALOG 1", "THINKMENUSTART \"Pick\",-1", "THINKMENUADD \"A\",\"Alpha\"",
            "THINKMENUADDN 53,\"Five\"", "THINKMENUADD \"ESC\",\"Back\"", "THINKMENURUN", "SETBGCOLOR 1,65280"};

    @Test
    public void tapKeyAndBackChooseItems() {
        start(MENU);
        ListView list = shownMenu();

        assertEquals("Pick", ((TextView) session.fragment().getMenu().findViewById(R.id.menu_title)).getText().toString());
        assertEquals(3, list.getAdapter().getCount());
        session.await(() -> ((ColorDrawable) list.getBackground()).getColor() == Color.GREEN);
        list.performItemClick(null, 0, 0);
        // Items added by key are chosen with THINKMENUCHOOSE and the quoted key, while numbered
        // items are chosen with THINKMENUCHOOSEN and their number.
        assertEquals("THINKMENUCHOOSE \"A\"", session.sent("THINKMENUCHOOSE"));
        // Key 5 chooses item 53, which is the character code of 5.
        press(KeyEvent.KEYCODE_5);
        assertEquals("THINKMENUCHOOSEN 53", session.sent("THINKMENUCHOOSEN"));
        // Back chooses the ESC item.
        session.activity.onBackPressed();
        assertEquals("THINKMENUCHOOSE \"ESC\"", session.sent("THINKMENUCHOOSE"));

        session.fragment().handleMessage(new Command("THINKMENUCLOSE"));
        // THINKMENUCLOSE hides the menu as INVISIBLE.
        session.await(() -> session.fragment().getMenu().getVisibility() == View.INVISIBLE);
    }

    @Test
    public void hotKeyMatchesAnyLetterOfTheItemIgnoringCase() {
        start(MENU);
        shownMenu();

        // Only the ESC item contains an s, in its key, so pressing S picks it even though the
        // letter is upper case there.
        press(KeyEvent.KEYCODE_S);
        assertEquals("THINKMENUCHOOSE \"ESC\"", session.sent("THINKMENUCHOOSE"));
    }

    @Test
    public void enterChoosesTheHighlightedItem() {
        start(MENU);
        shownMenu();
        // Position 1 is the numbered item 53.
        session.fragment().getMenu().setSelectedItemPosition(1);

        press(KeyEvent.KEYCODE_ENTER);
        assertEquals("THINKMENUCHOOSEN 53", session.sent("THINKMENUCHOOSEN"));
    }

    @Test
    public void nextMenuStartEmptiesTheShownList() {
        String[] script = Arrays.copyOf(MENU, MENU.length + 2);
        // ?THINKMENUCHOOSE holds the next THINKMENUSTART back until a choice is sent, so the tap
        // below is what brings in the empty new list.
        script[MENU.length] = "?THINKMENUCHOOSE";
        script[MENU.length + 1] = "THINKMENUSTART \"Next\",-1";
        start(script);
        ListView list = shownMenu();

        list.performItemClick(null, 0, 0);
        session.await(() -> list.getCount() == 0);
    }

    /**
     * Waits until the menu is visible and its list adapter holds the three items, then returns
     * that list.
     */
    private ListView shownMenu() {
        CustomMenu menu = session.fragment().getMenu();
        ListView list = menu.findViewById(R.id.menu_list);
        session.await(() -> menu.getVisibility() == View.VISIBLE && list.getAdapter() != null && list.getAdapter().getCount() == 3);
        return list;
    }

    private void press(int keyCode) {
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        session.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
    }
}
