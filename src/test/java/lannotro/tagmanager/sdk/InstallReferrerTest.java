/*
 * Checks that events fired with the install referrer are held back until the install-referrer
 * broadcast arrives, and then are sent with the referrer attached. After the broadcast, the
 * referrer the SDK stores and the one the server receives in appInfo must both equal the extra
 * that was sent.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import lannotro.tagmanager.example.ExampleHostApp;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;

/** The install referrer. */
public class InstallReferrerTest extends HostAppTestCase {

    @Test
    public void eventWaitsForTheReferrerThatTheManifestReceiverKeeps() throws Exception {
        startServer();
        CNVRTagManager sdk = startSdk();
        sdk.fireEventWithGoogleInstallReferrer(event("purchase"));
        sdk.fireEventWithGoogleInstallReferrer(new CNVRTagSyncEvent.Builder(new String[] {"purchase"}, "shop")
                .withExtra("price", 13).build());
        // The condition never holds, so this is only a fixed pause that gives the SDK time to send
        // if it were going to.
        ExampleHostApp.waitFor(() -> false, 500);
        assertTrue(server.received().isEmpty());

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        // The wait needs both events, price 13 and the one from event("purchase"), which is
        // expected to be 12.
        waitFor(() -> prices().contains(12) && prices().contains(13));
        assertEquals("utm_source=shop", SdkPreferences.getInstallReferrer());
        assertEquals("utm_source=shop", server.received().get(0).getJSONObject("appInfo").getString("gpInstallReferrer"));
    }

    /**
     * Collects the eventData price of each received request into a set, so order and duplicates
     * are ignored.
     */
    private Set<Integer> prices() throws Exception {
        Set<Integer> prices = new HashSet<Integer>();
        for (JSONObject params : server.received()) {
            prices.add(params.getJSONObject("eventData").getInt("price"));
        }
        return prices;
    }
}
