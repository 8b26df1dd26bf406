/*
 * Answers whether the app holds an Android permission, building the full name by prefixing
 * "android.permission." to the given name; for example, ACCESS_FINE_LOCATION becomes
 * android.permission.ACCESS_FINE_LOCATION. One shared instance from getPermissionChecker keeps the
 * application context, and checkIfNotThrow turns a missing permission into an unchecked exception.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.content.pm.PackageManager;

import lannotro.tagmanager.sdk.exception.MissingRequiredPermissionException;

public class PermissionChecker {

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
        WRITE_EXTERNAL_STORAGE
    }

    public static PermissionChecker singleton;

    private PermissionChecker() {
        throw new AssertionError("PermissionChecker can't be instantiated!");
    }

    private PermissionChecker(Context context) {
        // The application context is kept, so the activity or service passed to the first call is
        // not retained.
        this.appContext = context.getApplicationContext();
    }

    public static PermissionChecker getPermissionChecker(Context context) {
        // Only the first call's context is used; contexts passed to later calls are ignored.
        if (singleton == null) {
            singleton = new PermissionChecker(context);
        }
        return singleton;
    }

    public void checkIfNotThrow(DevicePermission permission) {
        // An enum's toString equals its name here, so this matches the enum overload of
        // hasPermission.
        if (!hasPermission(permission.toString())) {
            throw new MissingRequiredPermissionException("Permission " + permission.toString() + " is required by the CNVRTagManager SDK.");
        }
    }

    /**
     * Takes the bare suffix, for example "CAMERA", not the full permission name.
     */
    public boolean hasPermission(String permission) {
        return appContext.checkCallingOrSelfPermission(PERMISSION_PREFIX + permission) == PackageManager.PERMISSION_GRANTED;
    }

    public boolean hasPermission(DevicePermission permission) {
        return appContext.checkCallingOrSelfPermission(PERMISSION_PREFIX + permission.name()) == PackageManager.PERMISSION_GRANTED;
    }
}
