/*
 * Checks that the login command built from a login result intent carries the user name at slot 0,
 * the saved width and height scaled to the device at slots 2 and 3, and the selected server's
 * application at slot 6. The test seeds the default preferences and the application settings
 * first, because the size and the server application are expected to come from there rather than
 * from the intent.
 */
package app.background;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.Intent;
import android.view.WindowManager;

import androidx.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.support.ScreenUtils;
import pl.teltenor.espiro.kolektor.EspiroApplication;

@RunWith(RobolectricTestRunner.class)
public class LoginCommandFactoryTest {

    @Test
    public void loginCarriesTheSavedWidthThenHeightAndTheServerApplication() {
        EspiroApplication app = EspiroApplication.getInstance();
        // commit returns only once the values are stored, so they are in place before the factory
        // runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pl.teltenor.espiro.kolektor.KEY_V_WIDTH", 480)
                .putInt("pl.teltenor.espiro.kolektor.KEY_V_HEIGHT", 800)
                .commit();
        ServerSettings server = new ServerSettings();
        server.setName("test");
        server.setHost("127.0.0.1");
        server.setApplication("magazyn");
        app.getSettings().saveServer(server);
        // The entry is selected by the same name it was saved under.
        app.getSettings().setLastServerSelected("test");
        Intent data = new Intent()
                .putExtra("pl.teltenor.espiro.kolektor.KEY_USERNAME", "user")
                .putExtra("pl.teltenor.espiro.kolektor.KEY_PASSWORD", "secret");

        Command login = LoginCommandFactory.createLoginCommand(data,
                ((WindowManager) app.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay(), false);

        assertEquals(CommandType.LOGIN, login.getType());
        assertEquals("user", login.getString(0));
        // Both sides go through ScreenUtils.scaleToDevice, so the assertion holds whatever the
        // device density turns 480 and 800 into.
        assertEquals(ScreenUtils.scaleToDevice(480), login.getInt(2));
        assertEquals(ScreenUtils.scaleToDevice(800), login.getInt(3));
        assertEquals("magazyn", login.getString(6));
    }
}
