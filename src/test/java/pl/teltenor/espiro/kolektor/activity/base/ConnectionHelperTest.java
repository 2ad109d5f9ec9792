/*
 * Checks that an open AboutActivity finishes when the logout action is sent through
 * LocalBroadcastManager.
 */
package pl.teltenor.espiro.kolektor.activity.base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import pl.teltenor.espiro.kolektor.activity.AboutActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectionHelperTest {
    @Test
    public void screenAboveTheLauncherClosesOnLogout() {
        ActivityController<AboutActivity> about = Robolectric.buildActivity(AboutActivity.class).setup();

        LocalBroadcastManager.getInstance(about.get()).sendBroadcast(new Intent("pl.teltenor.espiro.kolektor.BROADCAST_LOGOUT"));
        // LocalBroadcastManager.sendBroadcast delivers through a main-thread handler, so the
        // looper must run before the activity can react.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(about.get().isFinishing());
        // The activity is driven through pause, stop and destroy so its lifecycle ends before the
        // next test starts.
        about.pause().stop().destroy();
    }
}
