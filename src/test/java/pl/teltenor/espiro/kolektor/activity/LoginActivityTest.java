package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {
    @Test
    public void missingPermissionsOpenThePermissionScreenFirst() {
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class).setup();

        assertEquals(RequiredPermissionsActivity.class.getName(),
                shadowOf(login.get()).getNextStartedActivity().getComponent().getClassName());
        login.pause().stop().destroy();
    }
}
