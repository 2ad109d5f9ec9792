/*
 * Checks that LoginActivity, when the permissions are missing, starts RequiredPermissionsActivity.
 * That activity shows its info text, asks under request code 1 for a set that includes CAMERA, and
 * finishes with RESULT_OK once the result arrives after the permissions were granted. The intent
 * LoginActivity started is the one used to open the activity, as the system would.
 */
package pl.teltenor.espiro.kolektor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

import pl.teltenor.espiro.kolektor.R;
import pl.teltenor.espiro.kolektor.Screens;
import pl.teltenor.espiro.kolektor.SystemPart;

@RunWith(RobolectricTestRunner.class)
public class RequiredPermissionsActivityTest {

    @Rule
    public final Screens screens = new Screens();

    @Test
    public void missingPermissionsAreAskedForUntilGranted() {
        LoginActivity login = screens.open(LoginActivity.class, null);
        Intent intent = shadowOf(login).getNextStartedActivity();
        assertEquals(RequiredPermissionsActivity.class.getName(), intent.getComponent().getClassName());

        RequiredPermissionsActivity activity = screens.open(RequiredPermissionsActivity.class, intent);
        assertEquals(activity.getString(R.string.required_permissions_info),
                ((TextView) activity.findViewById(R.id.required_permissions_info)).getText().toString());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(Manifest.permission.CAMERA));

        // Granting comes before the result callback, so any check the activity makes of the app's
        // real permissions finds them granted.
        SystemPart.grantPermissions();
        // A fresh int array is all zeros, which is PackageManager.PERMISSION_GRANTED, so every
        // requested permission is reported as granted.
        activity.onRequestPermissionsResult(1, request.requestedPermissions, new int[request.requestedPermissions.length]);
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
