/*
 * Reads the advertising ID and the limit-ad-tracking flag from Google Play services and persists
 * both through SdkPreferences. It then reports the availability code to a listener on the UI
 * thread. It is a Runnable for a background thread, because
 * AdvertisingIdClient.getAdvertisingIdInfo must not be called on the main thread. When Play
 * services is unavailable or the lookup throws, an empty ID and tracking-limited true are stored
 * instead.
 */
package lannotro.tagmanager.sdk.util.android;

import android.content.Context;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.lang.ref.WeakReference;

public class GooglePlayServicesTask implements Runnable {

    public interface Listener {
        public void onGooglePlayServicesResult(int resultCode);
    }

    private Context appContext;
    private WeakReference<Listener> listenerWeakReference;

    public GooglePlayServicesTask(final Context context, Listener listener) {
        this.appContext = context;
        // The listener is held weakly, so a listener that has been collected simply misses the
        // callback.
        this.listenerWeakReference = new WeakReference<Listener>(listener);
    }

    @Override
    public void run() {
        String advertisingId = "";
        boolean isLimitedTrackingEnabled = true;

        //Google play services returns a result code, if there is some problem with it
        //(not available for device, not working, need to be updated...etc.).
        final int result = GooglePlayServicesUtil.isGooglePlayServicesAvailable(appContext);

        // Only SUCCESS attempts the lookup; every other code is logged and leaves the defaults in
        // place.
        switch (result) {
            case ConnectionResult.SUCCESS:
                try {
                    AdvertisingIdClient.Info advertisingIdInfo = AdvertisingIdClient.getAdvertisingIdInfo(appContext);
                    advertisingId = advertisingIdInfo.getId();
                    isLimitedTrackingEnabled = advertisingIdInfo.isLimitAdTrackingEnabled();
                } catch (Exception e) {
                    Logger.e("Google-play-service error: " + e.getMessage());
                }
                break;
            default:
                Logger.e("Google-play-service is not working properly, ErrorCode: " + result);
        }

        // Both values are persisted on every run, so a failed run overwrites earlier values with
        // the defaults.
        SdkPreferences.persistAdvertisingId(advertisingId);
        SdkPreferences.persistIsLimitAdTrackingEnabled(isLimitedTrackingEnabled);

        UiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                final Listener listener = listenerWeakReference.get();
                if (listener != null) {
                    // The code passed on is the availability result, which is SUCCESS even if the
                    // ID lookup then threw.
                    listener.onGooglePlayServicesResult(result);
                }
            }
        });
    }
}
