/*
 * Static helpers with which tests play the system: grantPermissions before screens open,
 * prepareSession and endSession around a server session, tap for a user's click, and idleUntil as
 * the loop that runs the main looper and hands started services to the app's service.
 * startServices and idleUntil work together: every round of idleUntil delivers any new start
 * before checking the condition. endSession uses idleUntil with a never-true condition as a timed
 * wait for the app's threads.
 */
package pl.teltenor.espiro.kolektor;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.core.content.FileProvider;

import butterknife.internal.DebouncingOnClickListener;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.background.ApplicationPreferences;
import app.background.ServerSettings;

import org.robolectric.RuntimeEnvironment;

import pl.teltenor.espiro.kolektor.services.CommunicationService;
import server.StandInServer;

/**
 * The part of the system that Robolectric does not play by itself: granted permissions, the
 * app's own service started as a phone starts it, the main looper run while the app's threads
 * talk to a server. It stands in for none of the app's classes.
 */
public final class SystemPart {
    /**
     * Id counter for onStartCommand; static, so it keeps rising across tests in the same JVM.
     */
    private static int startId = 0;

    private SystemPart() {
    }

    public static void grantPermissions() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_PHONE_STATE, Manifest.permission.ACCESS_NETWORK_STATE,
                Manifest.permission.INTERNET, Manifest.permission.CAMERA, Manifest.permission.WAKE_LOCK);
    }

    /**
     * Stores a server entry and selects it, as the server dialog of the login screen does.
     */
    public static void selectServer(String name, String host, String application) {
        ApplicationPreferences settings = EspiroApplication.getInstance().getSettings();
        ServerSettings server = new ServerSettings();
        server.setName(name);
        server.setHost(host);
        server.setApplication(application);
        settings.setLastServerSelected(name);
        settings.saveServer(server);
    }

    /**
     * Calls onStartCommand of the bound CommunicationService for each startService the app made,
     * as the system would. Robolectric also lists bind intents among started services; those carry
     * no extras and are skipped.
     */
    public static void startServices() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        // Each call empties the recorded list; an intent read while the service is still null is
        // dropped, not kept for later.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            CommunicationService service = EspiroApplication.getInstance().getCommunicationService();
            if (service != null && intent.getExtras() != null) {
                // ++startId gives 1 for the first delivered start, 2 for the next.
                service.onStartCommand(intent, 0, ++startId);
            }
        }
    }

    /**
     * Grants the permissions and shortens the connect timeout, so the service's idle check of a
     * test ends within that test (endSession waits for it).
     */
    public static void prepareSession() {
        grantPermissions();
        // 1000 ms, so a connect attempt gives up within the 1500 ms wait that endSession allows.
        EspiroApplication.getInstance().getSettings().setConnectTimeout(1000);
    }

    /** Closes the stand-in server (if any) and the app's service, then lets the app's threads finish. */
    public static void endSession(StandInServer server) throws IOException {
        if (server != null) {
            server.close();
        }
        if (EspiroApplication.getInstance().getCommunicationService() != null) {
            EspiroApplication.getInstance().getCommunicationService().onDestroy();
        }
        // A never-true condition makes this a plain wait of about 1.5 s that keeps the looper and
        // services running.
        idleUntil(() -> false, 1500);
    }

    /** FileProvider keeps the roots it read first, and each test has its own storage folders. */
    public static void forgetFileProviderRoots() throws ReflectiveOperationException {
        // FileProvider's private static cache is cleared by reflection so the next lookup reads
        // the current test's roots.
        Field cache = FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((Map<?, ?>) cache.get(null)).clear();
    }

    /**
     * Taps a view as the user does, then runs the main looper. ButterKnife's click debouncer
     * re-arms itself through a post to the main looper, and Robolectric drops what a test leaves
     * posted; so it is re-armed first, as it would be between two taps on a phone.
     */
    public static void tap(View view) {
        try {
            // enabled is static, so one write re-arms every debounced listener.
            Field enabled = DebouncingOnClickListener.class.getDeclaredField("enabled");
            enabled.setAccessible(true);
            enabled.setBoolean(null, true);
        } catch (ReflectiveOperationException e) {
            // Any reflection failure stops the test here rather than tapping with the debouncer
            // still off.
            throw new IllegalStateException(e);
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Runs the main looper (and started services) until the condition holds; false after timeoutMs.
     */
    public static boolean idleUntil(BooleanSupplier condition, long timeoutMs) {
        // A timeoutMs of 0 still runs one full round, since the condition is checked before the
        // deadline.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            startServices();
            if (condition.getAsBoolean()) {
                return true;
            }
            // Strictly greater, so the last check can come up to one 20 ms sleep past the
            // deadline.
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt ends the wait with false.
                return false;
            }
        }
    }
}
