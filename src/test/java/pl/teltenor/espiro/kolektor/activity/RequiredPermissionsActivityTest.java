package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.SystemPart;

@RunWith(RobolectricTestRunner.class)
public class RequiredPermissionsActivityTest {

    /** The app binds its own service at start; let Robolectric bind the real one, as a phone does. */
    @BeforeClass
    public static void bindRealServices() {
        System.setProperty("robolectric.bindRealServices", "true");
    }

    @AfterClass
    public static void stopBindingRealServices() {
        System.clearProperty("robolectric.bindRealServices");
    }

    private final List<ActivityController<?>> opened = new ArrayList<>();

    /** Starts a screen as the system does; it is closed after the test, so its receivers go. */
    private <T extends Activity> T open(Class<T> screen, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(screen, intent).setup();
        opened.add(controller);
        return controller.get();
    }

    @After
    public void closeScreens() {
        // runs what the screens posted, ButterKnife's click re-enabling among it
        shadowOf(Looper.getMainLooper()).idle();
        for (ActivityController<?> controller : opened) {
            controller.pause().stop().destroy();
        }
    }

    @Test
    public void missingPermissionsAreAskedForUntilGranted() {
        LoginActivity login = open(LoginActivity.class, null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RequiredPermissionsActivity.class.getName(), intent.getComponent().getClassName());

        RequiredPermissionsActivity activity = open(RequiredPermissionsActivity.class, intent);
        assertEquals(activity.getString(R.string.required_permissions_info),
                ((TextView) activity.findViewById(R.id.required_permissions_info)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        SystemPart.grantPermissions();
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
