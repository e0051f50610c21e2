/*
 * Checks runtime permissions for an activity and asks the system for any that are missing.
 * requestPermissions returns true only when every listed permission is already granted. Otherwise
 * it starts one system request for just the missing ones and returns false, and the outcome
 * arrives later through the activity's permission result callback with the chosen request code.
 * hasPermission and checkPermissions forward to the check and request methods.
 */
package app.analytics.support;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;

public class PermissionUtils extends ActivityCompat {

    public static boolean requestPermissions(final Activity activity, String[] permissions) {
        boolean hasAllPermissions = false;
        List<String> permissionsToRequest = new ArrayList<>();
        List<String> rationaleNeeded = new ArrayList<>();

        // An empty array skips the loop and returns true without any request.
        for (String perm : permissions) {
            if (!isPermissionGranted(activity, perm)) {
                permissionsToRequest.add(perm);
                // add to list if the user should be shown a rationale
                boolean showRationale = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && activity.shouldShowRequestPermissionRationale(perm);

                if (showRationale) {
                    rationaleNeeded.add(perm);
                }
            }
        }

        if(permissionsToRequest.size() > 0) {
            String message = null;
            if(rationaleNeeded.isEmpty() == false) {
                String[] needTheseTooArray = rationaleNeeded.toArray(new String[rationaleNeeded.size()]);
                message = needTheseTooArray[0];
            }

            String[] requestTheseArray = permissionsToRequest.toArray(new String[permissionsToRequest.size()]);

            // figure out what the request code should be
            int requestCode = -1;
            // The code depends on how many permissions were passed in, not how many are missing:
            // passing RECORD_AUDIO and CAMERA with audio already granted requests only CAMERA but
            // uses code 3. More than two permissions, or a single one not listed below, keeps -1.
            if(permissions.length > 1) {
                if(permissions.length == 2) {
                    requestCode = 3;

                }
            } else { // just one permission being requested
                switch(permissions[0]) {
                    case Manifest.permission.RECORD_AUDIO:
                        requestCode = 2;
                        break;
                    case Manifest.permission.CAMERA:
                        requestCode = 20;
                        break;
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        requestCode = 30;
                        break;
                    case Manifest.permission.READ_PHONE_STATE:
                        requestCode = 10;
                        break;
                    case Manifest.permission.ACCESS_FINE_LOCATION:
                        requestCode = 5;
                        break;
                    case Manifest.permission.READ_CONTACTS:
                        requestCode = 4;
                        break;
                }
            }

            // we now have our final array of permissions and a request code for it, let's ask for them.
            ActivityCompat.requestPermissions(activity, requestTheseArray, requestCode);

        } else {
            // we have all the permissions we need go as normal
            hasAllPermissions = true;
        }

        return hasAllPermissions;
    }

    public static boolean hasPermission(Activity activity, String permission) {
        return isPermissionGranted(activity, permission);
    }

    public static boolean checkPermissions(Activity activity, String[] permissions) {
        return requestPermissions(activity, permissions);
    }

    public static boolean isPermissionGranted(Activity activity, String permission) {
        boolean granted = false;

        // A null activity yields false and a log entry; a null permission throws only when the
        // activity is non-null.
        if (activity != null) {

            if (permission == null) {
                throw new IllegalArgumentException("permission is null");
            }
            // Checks against this process's own pid and uid.
            granted = activity.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
        }else{
            Log.e("PermissionUtils", "IsPermissionGranted activity is null");
        }

        return granted;
    }
}
