/*
 * Gathers device, screen, network, package and location facts for the SDK, and exposes several of
 * them to WebView JavaScript through @JavascriptInterface. getDeviceInfoManager creates one shared
 * instance and, at that moment, captures the default display and the screen size class into static
 * fields that the screen methods read later. Creating the instance also starts location updates
 * when fine location is granted. Each update is stored as the last location and passed to the
 * listeners registered with addLocationListener, which are held weakly. The other lookups query
 * Android system services or Build fields on each call.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;
import android.webkit.JavascriptInterface;

import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;
import lannotro.tagmanager.sdk.util.misc.HashUtility;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.ByteOrder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Locale;

public class DeviceInfoManager {

    /**
     * Callback for location fixes; listeners are held weakly, so one that nothing else references
     * stops receiving updates once it is collected.
     */
    public interface LocationListener {
        void onLocationUpdated(Location location);
    }

    private static final String DEBUG_TAG = DeviceInfoManager.class.getSimpleName();

    private static final String EMPTY_STRING = "";

    /**
     * Set by the first getDeviceInfoManager call and kept from then on; contexts passed to later
     * calls are ignored.
     */
    private static DeviceInfoManager singleton;
    private Context context;

    /**
     * Latest fix from the update listener; reset to null when the instance is built.
     */
    private static Location lastLocation;
    /**
     * Default display captured in getDeviceInfoManager; the width, height, density and orientation
     * getters read from it on each call.
     */
    private static Display display;
    /**
     * Screen size class masked from the configuration at creation, for example
     * SCREENLAYOUT_SIZE_LARGE; it is not refreshed afterwards.
     */
    private static int screenLayout;

    /**
     * Created lazily by the first addLocationListener call; entries are never removed, and cleared
     * references are skipped when updates are fired.
     */
    private static ArrayList<WeakReference<LocationListener>> locationListeners;

    /**
     * Throws, so that only the Context constructor can build an instance.
     */
    private DeviceInfoManager() {
        throw new AssertionError("DeviceInfoManager can't be instantiated!");
    }

    private DeviceInfoManager(Context context) {
        this.context = context;
        lastLocation = null;
        // Runs inside getDeviceInfoManager, before display and screenLayout are assigned.
        startLocationUpdates();
    }

    /**
     * With the location permission that the updates need, a LocationProvider on the main looper
     * keeps lastLocation and tells the listeners of each update.
     */
    private void startLocationUpdates() {
        if (!PermissionChecker.getPermissionChecker(context).hasPermission(PermissionChecker.DevicePermission.ACCESS_FINE_LOCATION)) {
            return;
        }
        final LocationProvider provider = new LocationProvider(context, new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                lastLocation = location;
                fireLocationUpdated(location);
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        });
        // requestLocationUpdates without a Looper argument needs a Looper on the calling thread,
        // so the registration is posted to the main thread.
        UiThreadHandler.initialize();
        UiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                provider.requestLocationUpdate();
            }
        });
    }

    /**
     * Runs on the thread that delivers location callbacks; a null list means no listener was ever
     * added.
     */
    private static void fireLocationUpdated(Location location) {
        if (locationListeners == null) {
            return;
        }
        for (WeakReference<LocationListener> listenerProxy: locationListeners) {
            if (listenerProxy != null) {
                LocationListener listener = listenerProxy.get();
                if (listener != null) {
                    listener.onLocationUpdated(location);
                }
            }
        }
    }

    public static void addLocationListener(LocationListener listener) {
        if (locationListeners == null) {
            locationListeners = new ArrayList<WeakReference<LocationListener>>();
        }
        locationListeners.add(new WeakReference<LocationListener>(listener));
    }

    public static synchronized DeviceInfoManager getDeviceInfoManager(Context context) {
        if (singleton == null) {
            singleton = new DeviceInfoManager(context);
            display = ((WindowManager)context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            screenLayout = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        }
        return singleton;
    }

    /**
     * Looks the key up in the meta-data bundle of this app's own manifest entry.
     */
    public Object getMetaData(String key) throws PackageManager.NameNotFoundException {
        ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
        // Null when the app has no meta-data or the key is absent.
        return ai.metaData == null ? null : ai.metaData.get(key);
    }

    @JavascriptInterface
    public String getAndroidVersion() {
        return urlEncode("Android-" + Build.VERSION.RELEASE);
    }

    @SuppressWarnings("deprecation")
    private String getAndroidDeviceId() {
        // The ANDROID_ID is URL-encoded; a null value stays null through urlEncode.
        String deviceUDID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        return urlEncode(deviceUDID);
    }

    /**
     * Digests the platform-default bytes of id, hashing null as the empty string, and renders the
     * digest as lowercase hex.
     */
    private String hashId(final String id, final String hashMethod) {
        String finalStr = "bad_id";
        final String input = (id == null ? "" : id);
        try {
            final MessageDigest digest = MessageDigest.getInstance(hashMethod);
            byte[] hashBytes = digest.digest(input.getBytes());
            // Signum 1 keeps the value non-negative even when the first digest byte is 0x80 or
            // above.
            BigInteger hashValue = new BigInteger(1, hashBytes);
            // The width is twice the byte count so that leading zeros survive: a 16-byte MD5
            // digest gives "%032x" and a 20-byte SHA-1 digest gives "%040x".
            finalStr = String.format("%0" + (hashBytes.length << 1) + "x", hashValue);
        } catch (NoSuchAlgorithmException e) {
            // When the algorithm is unknown, the result stays "bad_id".
            Log.e(DEBUG_TAG, "Unable to generate device digest...");
        }
        return finalStr;
    }

    @JavascriptInterface
    public String getMd5HashAndroidId() {
        // The ID passes through urlEncode before hashing, so the hash covers the encoded form.
        return HashUtility.hashMd5(getAndroidDeviceId());
    }

    @JavascriptInterface
    public String getSha1HashAndroidId() {
        return HashUtility.hashSha1(getAndroidDeviceId());
    }

    @JavascriptInterface
    public String getHashedImeiId(String hashType) {
        // Returns fixed token strings and reads no device identifier: a null type, or one starting
        // with "SHA-1", gets one token, and any other type gets the other.
        if (hashType == null ) {
            return "$$GSHIID$$";
        }
        if (hashType.startsWith("SHA-1")) {
            return "$$GSHIID$$";
        }
        return "$$GSMHIID$$";
    }

    @JavascriptInterface
    public boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // skip if device does not have a telephony stack
        if (tm == null || tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
            return false;
        }
        return true;
    }

    @JavascriptInterface
    public boolean isTablet() {
        // Build.VERSION.SDK is the API level as a string, for example "12".
        int version = Integer.parseInt(Build.VERSION.SDK);
        // API levels 11 to 13 answer true whatever the screen size.
        if ( Build.VERSION_CODES.HONEYCOMB <= version && version <= Build.VERSION_CODES.HONEYCOMB_MR2 ) {
            return true;
        }

        // Read live from the current configuration, unlike getScreenSize; large and xlarge both
        // count as tablets, normal and small do not.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return screenSize >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @JavascriptInterface
    public int getWidthPixels() {
        return getUpdatedDisplayMetrics().widthPixels;
    }

    @JavascriptInterface
    public int getHeightPixels() {
        return getUpdatedDisplayMetrics().heightPixels;
    }

    @JavascriptInterface
    public float getDensity() {
        return getUpdatedDisplayMetrics().density;
    }

    @JavascriptInterface
    public int getDensityDpi() {
        return getUpdatedDisplayMetrics().densityDpi;
    }

    @JavascriptInterface
    public int getScreenSize() {
        // Returns the value captured when the singleton was built, not a fresh read of the
        // configuration.
        return screenLayout;
    }

    @JavascriptInterface
    public int getOrientation() {
        // Rotation of the default display; Display.getOrientation is the deprecated form of
        // getRotation, so a 90-degree turn gives 1.
        return display.getOrientation();
    }

    /**
     * Fills a fresh DisplayMetrics on every call, so the four metric getters reflect the display's
     * current state.
     */
    private DisplayMetrics getUpdatedDisplayMetrics() {
        DisplayMetrics displayMetrics = new DisplayMetrics();
        display.getMetrics(displayMetrics);
        return displayMetrics;
    }

    @JavascriptInterface
    public String getLanguage() {
        // Language code of the default locale, for example "en".
        return Locale.getDefault().getLanguage();
    }

    public Location getLastLocation() {
        LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Null means no permission or no provider that it allows enabled.
        boolean permission = PermissionChecker.getPermissionChecker(context).hasPermission(PermissionChecker.DevicePermission.ACCESS_COARSE_LOCATION);
        if (!permission) {
            return null;
        }
        // GPS needs the fine permission; with the coarse one alone it is left out.
        boolean gpsEnabled = PermissionChecker.getPermissionChecker(context).hasPermission(PermissionChecker.DevicePermission.ACCESS_FINE_LOCATION)
                && lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // The network provider needs only the coarse permission, which was already checked above.
        boolean networkEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (! (gpsEnabled || networkEnabled)) {
            return null;
        }
        // When GPS is enabled and allowed, its last fix is returned even if null; the network
        // provider is used only when GPS is off or not allowed.
        if (gpsEnabled) {
            return lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        }
        return lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
    }

    /**
     * UTF-8 form encoding turns spaces into '+' and other reserved characters into %XX; on an
     * encoding error the input is returned unchanged.
     */
    private String urlEncode(String s) {
        if (s == null) {
            return null;
        }
        String encoded = s;
        try {
            encoded = URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
        }
        return encoded;
    }

    /**
     * @return String, the package name of application
     */
    public String getPackageName() {
        return this.context.getPackageName();
    }

    /**
     * Utility function to get mac address
     *
     * @return String, mac address of network interface
     */
    public String getMacAddress() {
        // The address is read from WifiManager after the general isConnected check, not after the
        // Wi-Fi-specific check that getIpAddress uses.
        if (ConnectivityInfo.isConnected(context)) {

            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wf = wifiManager.getConnectionInfo();

            return wf.getMacAddress();
        }
        return EMPTY_STRING;
    }

    /**
     * @return String, mobile or wifi for the current connection, or none if there is no connection.
     */
    public String getConnectionType() {

        // Mobile is tested first, so when both checks pass the answer is "mobile".
        if (ConnectivityInfo.isConnectedMobile(context)) {
            return "mobile";
        } else if (ConnectivityInfo.isConnectedWifi(context)) {
            return "wifi";
        }
        return "none";
    }

    /**
     * Convert ip address from integer to string format
     *
     * @return String, the ip address of network interface in format x.x.x.x
     */
    public String getIpAddress() {
        if (ConnectivityInfo.isConnectedWifi(context)) {
            WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wf = wifiManager.getConnectionInfo();

            int i = wf.getIpAddress();

            if (ByteOrder.nativeOrder().equals(ByteOrder.LITTLE_ENDIAN)) {
                i = Integer.reverseBytes(i);
            }

            // toByteArray gives the minimal two's-complement bytes; 0xC0A80105 is negative and
            // yields exactly C0 A8 01 05.
            byte[] buffer = BigInteger.valueOf(i).toByteArray();
            InetAddress address;
            try {
                // getByAddress accepts only 4 or 16 bytes; any other length throws
                // UnknownHostException, and the empty string is returned.
                address = InetAddress.getByAddress(buffer);
                return address.getHostAddress();
            } catch (UnknownHostException ex) {
                return EMPTY_STRING;
            }
        }

        return EMPTY_STRING;
    }

    /**
     * @param packageName
     * @return the first install time of the package, or 0 if it is not installed.
     */
    public long getPackageInstalledTime(String packageName) {
        // firstInstallTime is in milliseconds since the epoch.
        long firstInstallTime = 0;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            firstInstallTime = pi.firstInstallTime;
        } catch (PackageManager.NameNotFoundException e) {
            // package not installed, keep 0
        }
        return firstInstallTime;
    }

    /**
     * @param packageName
     * @return true, if the package is installed, false otherwise.
     */
    public boolean hasAppInstalled(String packageName) {
        PackageManager pm = context.getPackageManager();
        boolean appInstalled = false;
        try {
            // The GET_ACTIVITIES flag only widens the returned info; a successful lookup alone
            // marks the app as installed.
            pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
            appInstalled = true;
        } catch (PackageManager.NameNotFoundException e) {
            appInstalled = false;
        }
        return appInstalled;
    }

    public String getCarrier() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);

        if (telephonyManager != null) {
            return telephonyManager.getNetworkOperatorName();
        }
        return EMPTY_STRING;
    }

    public String getSdkVersion() {
        // The API level as a string, for example "19".
        return Build.VERSION.SDK;
    }

    public String getManufacture() {
        return Build.MANUFACTURER;
    }

    public String getBrand() {
        return Build.BRAND;
    }

    public String getBoard() {
        return Build.BOARD;
    }

    public String getDisplayBuildId() {
        return Build.DISPLAY;
    }

    public String getModelName() {
        return Build.MODEL;
    }

    public String getHardwareName() {
        return Build.HARDWARE;
    }

    public String getProduct() {
        return Build.PRODUCT;
    }

    public String getIndustrialDeviceName() {
        return Build.DEVICE;
    }

    public String getHardwareSerial() {
        return Build.SERIAL;
    }

    public String getManufactureAndModel() {
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
