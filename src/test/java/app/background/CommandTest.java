/*
 * Robolectric tests of Command's text form. serialize and the string constructor must round-trip
 * the arguments, the id prefixes and the confirmations, and must map wire names to types.
 */
package app.background;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class CommandTest {

    @Test
    public void argumentsSurviveTheTextBothWays() {
        // Covers quotes, a comma, a newline, a tab, null, a float and a long in one command.
        Command command = new Command(CommandType.SETWINDOWTEXT, 5, "a \"b\",c\n\td", null, 2.46f, 7L);

        String text = command.serialize(true);
        Command parsed = new Command(text);

        // Quotes are doubled, the newline and tab become backslash escapes, null becomes an empty
        // quoted string, and 2.46f is written with one decimal as 2.5.
        assertEquals("#" + command.getId() + "#SETWINDOWTEXT 5,\"a \"\"b\"\",c\\n\\td\",\"\",2.5,7", text);
        assertEquals(CommandType.SETWINDOWTEXT, parsed.getType());
        assertEquals(command.getId(), parsed.getId());
        assertEquals(5, parsed.getInt(0));
        assertEquals("a \"b\",c\n\td", parsed.getString(1));
        assertEquals("", parsed.getString(2));
        assertEquals("2.5", parsed.getString(3));
        assertEquals(7L, parsed.getLong(4));
    }

    @Test
    public void backslashesSurviveTheTextBothWays() {
        // Trailing and doubled backslashes check that escaping is not confused with real
        // backslashes.
        String path = "C:\\new\\tmp\\\\x\\";

        Command parsed = new Command(new Command(CommandType.SETWINDOWTEXT, path).serialize(false));

        assertEquals(path, parsed.getString(0));
    }

    @Test
    public void idsStayAsciiWhereTheLocaleHasOtherDigits() {
        Locale locale = Locale.getDefault();
        // A locale whose default digits are not ASCII, so formatting the id with the locale would
        // break the wire text.
        Locale.setDefault(new Locale("ar", "EG"));
        try {
            Command command = new Command(CommandType.LCLICK, 3);
            assertEquals("#" + command.getId() + "#LCLICK 3", command.serialize(true));
            assertEquals("!" + command.getId(), new Command(command.getId()).serialize(true));
        } finally {
            Locale.setDefault(locale);
        }
    }

    @Test
    public void sessionCommandsAndConfirmationsCarryNoIdPrefix() {
        assertEquals("LOGIN \"u\"", new Command(CommandType.LOGIN, "u").serialize(true));
        assertEquals("!12", new Command(12L).serialize(true));
        Command confirm = new Command("!12");
        assertEquals(CommandType.COMM_CONFIRM, confirm.getType());
        assertEquals(12L, confirm.getId());
    }

    @Test
    public void wireNamesThatAreNotTypeNames() {
        assertEquals("K!LL", new Command(CommandType.KILL).serialize(false));
        assertEquals(CommandType.KILL, new Command("K!LL").getType());
        assertEquals(CommandType.WELCOME, new Command("xD").getType());
        // An unknown name gives UNKNOWN instead of failing.
        assertEquals(CommandType.UNKNOWN, new Command("NOSUCHTYPE 1").getType());
    }
}
