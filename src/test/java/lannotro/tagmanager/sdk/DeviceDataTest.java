package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.LocationProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.Test;

/** The advertising id and the device data that the server receives. */
public class DeviceDataTest extends HostAppTestCase {
    /**
     * A copy-on-write list, so the test can read it safely while location callbacks may still be
     * adding to it.
     */
    private final List<Location> updates = new CopyOnWriteArrayList<Location>();
    /** A field: the SDK holds its listeners weakly. */
    private final DeviceInfoManager.LocationListener listener = updates::add;

    /**
     * Builds a fix at the given latitude with a fixed longitude of 2.35, an accuracy of 20 m and a
     * time of 0. That time of 0 is what the expected timestamp string in the device data stands
     * for.
     */
    private static Location location(double latitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(2.35);
        location.setAccuracy(20);
        location.setTime(0);
        return location;
    }

    @Test
    public void deviceDataAndAdvertisingIdReachTheServer() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // With the coarse permission alone, the GPS fix is not read.
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.GPS_PROVIDER, location(10));
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        shadowOf(locations).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location(48.85));
        // A null listener is enough to read the last fix. With only the coarse permission, the
        // result is the network fix at 48.85, not the GPS fix at 10.
        assertEquals(48.85, new LocationProvider(app, null).getLastKnownLocation().getLatitude(), 0);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperatorName("Carrier One");
        startServer();
        startSdk().fireEvent(event("purchase"));
        waitFor(() -> server.received().size() == 1);

        JSONObject device = server.received().get(0).getJSONObject("deviceData");
        // The id is compared against what AdvertisingIdClient returns in the test environment, not
        // against a fixed value.
        assertEquals(AdvertisingIdClient.getAdvertisingIdInfo(app).getId(), device.getString("id"));
        assertEquals(false, device.getBoolean("dnt"));
        assertEquals("mobile", device.getString("connectionType"));
        assertEquals("Carrier One", device.getString("carrier"));
        assertEquals("Android-15", device.getString("os"));
        assertEquals(android.os.Build.MANUFACTURER + " " + android.os.Build.MODEL, device.getString("hardware"));
        assertEquals("en", device.getString("lang"));
        // The location sent is the network fix, and the time of 0 set in location() appears as the
        // timestamp string.
        assertEquals("{\"latitude\":48.85,\"longitude\":2.35,\"accuracy\":20,\"timestamp\":\"19700101000000\"}",
                device.getJSONObject("location").toString());
        JSONObject appInfo = server.received().get(0).getJSONObject("appInfo");
        assertEquals("1.0.5", appInfo.getString("sdkVersion"));
        // appInstallTime uses the same 14-digit timestamp format as the location time.
        assertEquals("19700101000000", appInfo.getString("appInstallTime"));
    }

    @Test
    public void locationUpdatesReachTheListeners() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        DeviceInfoManager.addLocationListener(listener);
        DeviceInfoManager.getDeviceInfoManager(app);
        // The listener is added before the manager is created. waitFor(() -> true) idles the main
        // looper once so that start-up work posted there finishes before a fix is simulated.
        waitFor(() -> true);

        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        // The GPS provider is enabled before the fix is simulated, so the SDK's update request for
        // that provider can be served.
        shadowOf(locations).simulateLocation(location(40.7));
        waitFor(() -> !updates.isEmpty());
        assertEquals(40.7, updates.get(0).getLatitude(), 0);
    }

    @Test
    public void locationProviderEndsItsUpdates() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        List<Location> heard = new CopyOnWriteArrayList<Location>();
        LocationProvider provider = new LocationProvider(app, heard::add);
        provider.requestLocationUpdate();
        // Requesting updates and then removing them at once must leave nothing registered, so the
        // fix simulated afterwards must not reach heard.
        provider.removeLocationUpdate();
        LocationManager locations = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(locations).simulateLocation(location(40.7));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, heard.size());
    }
}
