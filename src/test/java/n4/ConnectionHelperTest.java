package n4;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.teltenor.espiro.kolektor.activity.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {
    /** The app binds its own service at start; Robolectric binds the real one only when asked. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    @Test
    public void screenAboveTheLauncherClosesOnLogout() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();

        LocalBroadcastManager.getInstance(about.get()).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT"));
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(about.get().isFinishing());
        about.pause().stop().destroy();
    }
}
