/*
 * The constructor sets up the server, the stored settings and the service before it opens
 * MainActivity and starts the service, so a test can read replies from the first scripted command
 * on. await, view and sent all poll by idling the main looper between checks. close must run at
 * the end of each test to release the activity, the service and the server.
 */
package pl.teltenor.espiro.kolektor.widget;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import androidx.test.platform.app.InstrumentationRegistry;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import app.background.ServerSettings;
import pl.teltenor.espiro.kolektor.EspiroApplication;
import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.activity.MainActivity;
import pl.teltenor.espiro.kolektor.fragment.DesktopFragment;
import pl.teltenor.espiro.kolektor.services.CommunicationService;
import pl.teltenor.espiro.kolektor.widget.server.WidgetStack;
import server.StandInServer;

/**
 * A session as the app runs it: MainActivity logged in to the stand-in server on loopback, whose
 * script drives the screen. Commands reach DesktopFragment through the service and MainActivity;
 * what the app sends back is read from the server. The build sets "robolectric.bindRealServices" so
 * the application's bind creates the real CommunicationService.
 */
public class DesktopSession {
    /**
     * Upper bound in milliseconds for each await; a condition that never holds fails with "timed
     * out" after it.
     */
    private static final long TIMEOUT = 10000;
    /**
     * Stored as the connect timeout preference, and close sleeps 200 ms past it.
     */
    private static final int IDLE_CHECK_MS = 300;

    public final StandInServer server;
    public final MainActivity activity;
    public final CommunicationService service;
    private final ActivityController<MainActivity> controller;

    public DesktopSession(String... script) {
        // Every script is preceded by ?LOGIN and BEGINSESSION "s1", so test scripts start in a
        // logged-in session whose host is s1.
        List<String> lines = new ArrayList<>(Arrays.asList("?LOGIN", "BEGINSESSION \"s1\""));
        lines.addAll(Arrays.asList(script));
        try {
            // The server is built with port 0, and its actual port is read back through getPort
            // for the saved host.
            server = new StandInServer(0, lines, false, System.out);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        server.start();
        EspiroApplication app = EspiroApplication.getInstance();
        // the service's idle check runs this long after connecting; close() lets it finish
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE).edit()
                .putInt(app.getString(R.string.pref_server_connect_timeout), IDLE_CHECK_MS).commit();
        // Reloading makes the shared ApplicationPreferences read the timeout just written.
        app.getSettings().reloadSettings();
        ServerSettings settings = new ServerSettings();
        settings.setName("test");
        settings.setHost("127.0.0.1:" + server.getPort());
        settings.setApplication("");
        app.getSettings().saveServer(settings);
        app.getSettings().setLastServerSelected("test");
        // Idling lets the application's service bind complete, so getCommunicationService returns
        // the created service.
        shadowOf(Looper.getMainLooper()).idle();
        service = app.getCommunicationService();
        assertNotNull(service);
        // a finger, not keys, works the screen until a test presses a key
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        // what LoginActivity's result does, then the start the system gives the service
        activity.onIntentReceived(new Intent()
                .putExtra("pl.teltenor.espiro.kolektor.KEY_USERNAME", "user")
                .putExtra("pl.teltenor.espiro.kolektor.KEY_PASSWORD", "secret"));
        service.onStartCommand(new Intent(app, CommunicationService.class), 0, 1);
    }

    /**
     * A boolean setting, stored where the preferences screen stores it.
     */
    public static void setPref(int keyRes, boolean value) {
        EspiroApplication app = EspiroApplication.getInstance();
        app.getSharedPreferences(app.getPackageName(), Context.MODE_PRIVATE)
                .edit().putBoolean(app.getString(keyRes), value).commit();
        // Reloading makes the cached settings pick up the value just written.
        app.getSettings().reloadSettings();
    }

    public DesktopFragment fragment() {
        return (DesktopFragment) activity.getCurrentFragment();
    }

    public WidgetStack stack() {
        return EspiroApplication.getInstance().getWidgetServer();
    }

    /**
     * Runs the main looper until the condition holds.
     */
    public void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + TIMEOUT;
        while (true) {
            // Each pass idles the main looper first, so posted UI work runs before the condition
            // is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            try {
                // The short sleep gives the server's thread time to move on between checks.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the control with this window id is on screen and gives its view.
     */
    @SuppressWarnings("unchecked")
    public <T extends View> T view(long windowId) {
        await(() -> stack().findWidget(windowId) != null && stack().findWidget(windowId).getView() != null);
        // The cast is unchecked, so asking for the wrong view type fails at the caller with
        // ClassCastException.
        return (T) stack().findWidget(windowId).getView();
    }

    /**
     * The next line the app sent that starts with prefix (without "#id#").
     */
    public String sent(String prefix) {
        String[] line = new String[1];
        // Each pass stores whatever waitFor returns, and the loop ends on the first non-null line,
        // which is also the value returned.
        await(() -> (line[0] = server.waitFor(prefix, 0)) != null);
        return line[0];
    }

    public void close() {
        try {
            // 500 ms covers the 300 ms check with 200 ms to spare.
            Thread.sleep(IDLE_CHECK_MS + 200);
        } catch (InterruptedException ignored) {
        }
        shadowOf(Looper.getMainLooper()).idle();
        // a live activity would go on taking the next test's messages
        controller.pause().stop().destroy();
        service.onError(null);
        try {
            // Failures while closing the server are ignored so teardown reaches its end.
            server.close();
        } catch (Exception ignored) {
        }
    }
}
