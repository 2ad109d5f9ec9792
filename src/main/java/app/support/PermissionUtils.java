/*
 * Checks runtime permissions and asks the system for those not yet granted.
 * requestMissingPermissions puts each missing permission either into one request batch or into a
 * held-back group, depending on whether a rationale should be shown and on ignoreRationale. It
 * sends one request for the batch and reports through its return value whether anything was held
 * back.
 */
package app.support;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.LinkedList;
import java.util.List;

public class PermissionUtils {

    public static boolean requestMissingPermissions(Activity activity, String[] requestedPermissions, int requestCode, boolean ignoreRationale) {
        List<String> permissionsToRequest = new LinkedList<>();
        // Stays true unless some missing permission was held back for a rationale. It does not
        // mean the permissions are granted, because the user's answer arrives later in
        // onRequestPermissionsResult.
        boolean allShouldBeGranted = true;
        for (String permission : requestedPermissions) {
            if (ContextCompat.checkSelfPermission(activity, permission) !=
                    PackageManager.PERMISSION_GRANTED) {
                // A permission whose rationale should be shown is left out so the caller can
                // explain it first, and ignoreRationale forces it in. For example, with CAMERA
                // missing and a rationale due, nothing is requested and false is returned.
                if (ignoreRationale || !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    permissionsToRequest.add(permission);
                } else {
                    allShouldBeGranted = false;
                }
            }
        }

        // No request is sent when every permission is already granted or all missing ones were
        // held back.
        if (permissionsToRequest.size() > 0) {
            String[] permissionsArray = new String[permissionsToRequest.size()];
            for (int i = 0; i < permissionsToRequest.size(); i++) {
                permissionsArray[i] = permissionsToRequest.get(i);
            }
            ActivityCompat.requestPermissions(activity, permissionsArray, requestCode);
        }

        return allShouldBeGranted;
    }

    public static boolean hasPermission(Context context, String permission) {
        int permissionCheck = ContextCompat.checkSelfPermission(context, permission);
        return permissionCheck == PackageManager.PERMISSION_GRANTED;
    }
}
