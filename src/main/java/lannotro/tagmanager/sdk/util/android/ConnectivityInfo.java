/*
 * Reports whether the device has a connected active network, and whether that network is Wi-Fi or
 * mobile. Each call asks the system ConnectivityManager for its current active NetworkInfo, so
 * nothing is cached and every answer reflects the state at that moment.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Reads the state of the active network.
 */
public final class ConnectivityInfo {

    private ConnectivityInfo() {
        throw new AssertionError("ConnectivityInfo can't be instantiated!");
    }

    public static boolean isConnected(Context context) {
        NetworkInfo info = getActiveNetworkInfo(context);
        // With no active network the result is null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static boolean isConnectedWifi(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_WIFI);
    }

    public static boolean isConnectedMobile(Context context) {
        return isConnected(context, ConnectivityManager.TYPE_MOBILE);
    }

    /**
     * Only the active network is checked, so a connected Wi-Fi network that is not the active one
     * still gives false for TYPE_WIFI.
     */
    private static boolean isConnected(Context context, int type) {
        NetworkInfo info = getActiveNetworkInfo(context);
        return info != null && info.isConnected() && info.getType() == type;
    }

    private static NetworkInfo getActiveNetworkInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        return cm.getActiveNetworkInfo();
    }
}
