/*
 * Checks and requests four permissions for a Context. isGranted uses Settings.System.canWrite for
 * WRITE_SETTING on API 23 and later, and a package-manager check for everything else. A request is
 * made only on API 23 and later, and only for a permission that is not yet granted. WRITE_SETTING
 * opens the system settings screen, and the others open the activity's permission dialog, whose
 * result comes back to the activity with the request code.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

public class PermissionHelper {
    private Context context = null;

    public enum Permission {
        CAMERA,
        PHONE_STATE,
        WRITE_FILE,
        WRITE_SETTING;

        private String permissionName() {

            if (this == CAMERA)
                return Manifest.permission.CAMERA;

            if (this == PHONE_STATE)
                return Manifest.permission.READ_PHONE_STATE;

            if (this == WRITE_FILE)
                return Manifest.permission.WRITE_EXTERNAL_STORAGE;

            if (this == WRITE_SETTING) {
                return Manifest.permission.WRITE_SETTINGS;
            }

            return null;
        }

        public int requestCode() {
            // Maps CAMERA to 2000000000, PHONE_STATE to 2000000001, WRITE_FILE to 2000000002 and
            // WRITE_SETTING to 2000000003, so reordering the constants changes the codes an
            // activity must match.
            return ordinal() + 2000000000;
        }
    }

    public PermissionHelper(Context context) {
        this.context = context;
    }

    private boolean hasPermission(String permission) {

        // checkSelfPermission exists only from API 23; earlier versions check this process's own
        // pid and uid instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return (context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED);
        }

        return (context.checkPermission(
                permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED);
    }

    private void openWriteSettings() {
        Intent i = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
        i.setData(Uri.fromParts("package", context.getPackageName(), null));
        // The package URI opens this app's own page. NEW_TASK allows the start from a Context that
        // is not an Activity, and NO_HISTORY and EXCLUDE_FROM_RECENTS keep the screen out of the
        // back stack and recents.
        i.addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK |
                Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
        context.startActivity(i);
    }

    public boolean isGranted(Permission permission) {

        if (permission == Permission.WRITE_SETTING && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(context);
        }

        return hasPermission(permission.permissionName());
    }

    public boolean requestPermission(Activity activity, Permission permission) {
        return requestPermissionWithCode(activity, permission, null);
    }

    public boolean requestPermissionWithCode(Activity activity, Permission permission, Integer requestCode) {

        // Returns true only when a request was started, and that does not mean it was granted.
        // False means the permission is already held or the device is below API 23.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && !isGranted(permission)) {

            if (requestCode == null) {
                requestCode = permission.requestCode();
            }

            if (permission == Permission.WRITE_SETTING) {
                // The settings route uses the helper's context, not the activity, and carries no
                // request code, so the outcome must be rechecked with isGranted when the user
                // returns.
                openWriteSettings();
            } else {
                activity.requestPermissions(new String[] { permission.permissionName() }, requestCode);
            }
            return true;
        }

        return false;
    }
}
