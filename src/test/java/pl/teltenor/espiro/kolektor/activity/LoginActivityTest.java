/*
 * Checks LoginActivity's start-up. Without granted permissions it first starts the permission
 * screen. With permissions granted and auto-update on, it asks a local UpdateServer for an update
 * once, and does not ask again when the activity is recreated. Requests are observed through the
 * server's request log, captured in memory.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.SystemPart;
import standin.UpdateServer;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void missingPermissionsOpenThePermissionScreenFirst() {
        // setup() runs create, start and resume, and the first activity started must be the
        // permission screen.
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(RequiredPermissionsActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        login.pause().stop().destroy();
    }

    @Test
    public void updateCheckIsNotRepeatedAfterRotation() throws Exception {
        SystemPart.grantPermissions();
        EspiroApplication app = EspiroApplication.getInstance();
        File folder = new File(app.getFilesDir(), "update");
        folder.mkdirs();
        Files.write(new File(folder, "version.json").toPath(), "{\"version\":\"0\",\"file\":\"k.apk\"}".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream requests = new ByteArrayOutputStream();
        // Port 0 lets the system pick a free port, read back with getPort; the auto-flushing
        // PrintStream makes each logged request visible in requests at once.
        UpdateServer server = new UpdateServer(0, folder, new PrintStream(requests, true));
        server.start();
        app.getSettings().setAutoUpdateEnabled(true);
        app.getSettings().setAutoUpdateAddress("http://127.0.0.1:" + server.getPort() + "/");
        try {
            ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();
            assertTrue(SystemPart.idleUntil(() -> requests.toString().contains("GET"), 5000));
            login.recreate();

            // Splitting on "GET" gives two parts for one request line and three once a second line
            // is logged. More than two parts within 1500 ms after recreate would mean the check
            // ran again.
            assertFalse(SystemPart.idleUntil(() -> requests.toString().split("GET").length > 2, 1500));
            login.pause().stop().destroy();
        } finally {
            server.stop();
        }
    }
}
