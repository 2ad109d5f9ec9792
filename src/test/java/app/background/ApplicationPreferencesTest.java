/*
 * Robolectric tests of ApplicationPreferences against the test application context. The first test
 * checks the server list that a fresh instance builds from its asset, and the second exports the
 * settings to JSON and imports them back.
 */
package app.background;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApplicationPreferencesTest {
    @Test
    public void firstStartTakesServersFromAsset() {
        ApplicationPreferences settings = new ApplicationPreferences(RuntimeEnvironment.getApplication());

        List<ServerSettings> servers = settings.getServers();
        assertEquals(1, servers.size());
        assertEquals("Local", servers.get(0).getName());
        assertEquals("127.0.0.1:4484", servers.get(0).getHost());
        // nothing is selected until the user picks a server
        assertNull(settings.getLastSelectedServer());
    }

    @Test
    public void exportedPasswordComesBackOnImport() {
        ApplicationPreferences settings = new ApplicationPreferences(RuntimeEnvironment.getApplication());
        // Plus and percent signs are special in URL encoding, so this password has to come back
        // unchanged through export and import.
        settings.setSettingsPassword("a+b%c");
        settings.saveSettings();
        String exported = settings.toJsonString(true);
        // Cleared before the import, so the asserted value can only come from the JSON.
        settings.setSettingsPassword(null);

        assertTrue(settings.applyJson(exported));
        assertEquals("a+b%c", settings.getSettingsPassword());
    }
}
