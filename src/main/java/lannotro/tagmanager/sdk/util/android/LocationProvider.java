package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;

import java.util.List;

public class LocationProvider {



    private LocationManager locationManager;
    private LocationListener listener;
    private PermissionChecker permissionChecker;


    /**
     * location manager will fire listener at most once per MIN_TIME... ms or moved at leas MIN_DISTANCE meters
     */
    private static final int MIN_TIME = 1000 * 60 * 5;  // 5 minutes
    private static final float MIN_DISTANCE = 1000.0f;  // 1 km

    public LocationProvider(Context context, LocationListener listener) {
        this.locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        this.listener = listener;
        this.permissionChecker = PermissionChecker.getPermissionChecker(context);
    }

    /**
     * Triggers location update through location manager via listener
     */
    public void requestLocationUpdate() {
        // Registers on every provider, enabled or not; the calling thread needs a Looper and
        // location permission, or requestLocationUpdates throws.
        List<String> providers = locationManager.getAllProviders();
        for (String p : providers) {
            locationManager.requestLocationUpdates(
                    p,
                    MIN_TIME,
                    MIN_DISTANCE,
                    listener
            );
        }
    }

    /**
     * Ends the updates that requestLocationUpdate asked for, on every provider.
     */
    public void removeLocationUpdate() {
        locationManager.removeUpdates(listener);
    }

    public Location getLastKnownLocation() {
        // GPS first, when the fine permission that it needs is held; the network provider is used
        // only when GPS is not allowed, disabled or has no fix.
        Location location = null;
        if (permissionChecker.hasPermission(PermissionChecker.DevicePermission.ACCESS_FINE_LOCATION)) {
            location = getLocationBy(LocationManager.GPS_PROVIDER);
        }
        if (location == null) {
            location = getLocationBy(LocationManager.NETWORK_PROVIDER);
        }
        return location;
    }

    /**
     * Returns null when the provider is disabled.
     */
    private Location getLocationBy(String locationProvider) {
        Location lastKnownLocation = null;
        // getting provider status
        boolean isProviderEnabled = locationManager
                .isProviderEnabled(locationProvider);

        // if the provider is enabled get its last known location
        if (isProviderEnabled) {
            lastKnownLocation = locationManager
                    .getLastKnownLocation(locationProvider);
        }
        return lastKnownLocation;
    }
}
