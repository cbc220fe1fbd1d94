/*
 * Answers whether the app holds an Android permission by prefixing the permission name with
 * "android.permission." and asking the application context. It can also throw
 * MissingRequiredPermissionException for a permission that is not granted. A single instance is
 * created lazily and shared through a static field.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.content.pm.PackageManager;

import lannotro.tagmanager.sdk.exception.MissingRequiredPermissionException;

public class PermissionChecker {

    public static PermissionChecker singleton;

    static final String PERMISSION_PREFIX = "android.permission.";
    private Context appContext;

    public enum DevicePermission {
        INTERNET,
        ACCESS_WIFI_STATE,
        ACCESS_NETWORK_STATE,
        ACCESS_COARSE_LOCATION,
        ACCESS_FINE_LOCATION,
        CAMERA,
        READ_CONTACTS,
        READ_EXTERNAL_STORAGE,
        WRITE_EXTERNAL_STORAGE,
    }

    private PermissionChecker() {
        throw new AssertionError("PermissionChecker can't be instantiated!");
    }

    private PermissionChecker(Context context) {
        this.appContext = context.getApplicationContext();
    }

    /**
     * The first caller's context fixes the instance; later calls return it and ignore their
     * context argument.
     */
    public static PermissionChecker getPermissionChecker(Context context) {
        if (singleton == null) {
            singleton = new PermissionChecker(context);
        }
        return singleton;
    }

    /**
     * Throws when the permission is not granted and returns normally otherwise. The enum's
     * toString, which is not overridden here, gives its bare name.
     */
    public void checkIfNotThrow(DevicePermission permission) {
        if (!hasPermission(permission.toString())) {
            throw new MissingRequiredPermissionException("Permission " + permission.toString() + " is required in TagManager SDK.");
        }
    }

     /**
     * Checks whether the listed permission is granted for the application
     *
     * @param permission
     *      The string representation of the permission DevicePermission
     *
     * @return
     *      @boolean
     *          True - the permission is granted
     *          False - the permission is NOT granted
     */
    public boolean hasPermission(String permission) {
        // Expects a bare name: "CAMERA" is checked as "android.permission.CAMERA".
        return appContext.checkCallingOrSelfPermission(PERMISSION_PREFIX + permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission(DevicePermission permission) {
        // Same check keyed by the enum constant's name, so ACCESS_FINE_LOCATION becomes
        // "android.permission.ACCESS_FINE_LOCATION".
        return appContext.checkCallingOrSelfPermission(PERMISSION_PREFIX + permission.name()) == PackageManager.PERMISSION_GRANTED;
    }

}
