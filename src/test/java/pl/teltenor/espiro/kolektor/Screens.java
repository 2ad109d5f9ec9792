/*
 * JUnit rule that keeps every ActivityController opened through it and, after each test, runs what
 * is left on the main looper and tears each one down through pause, stop and destroy in the order
 * they were opened. open is for tests that need only the activity, start for those that drive its
 * lifecycle.
 */
package pl.teltenor.espiro.kolektor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * The screens a test opens, closed after it: LocalBroadcastManager outlives a test, so their
 * receivers must go.
 */
public class Screens extends ExternalResource {
    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does. */
    public <T extends Activity> T open(Class<T> screen, Intent intent) {
        return start(screen, intent).get();
    }

    /** Starts a screen and gives its controller, for a test that pauses and resumes it. */
    public <T extends Activity> ActivityController<T> start(Class<T> screen, Intent intent) {
        // setup takes the activity through create, start and resume and makes it visible, so each
        // kept controller is in the resumed state.
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller;
    }

    public void closeAll() {
        // runs what the screens posted, ButterKnife's click re-enabling among it
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
        // Clearing the list lets closeAll run again without destroying the same screens twice.
        opened.clear();
    }

    @Override
    protected void after() {
        closeAll();
    }
}
