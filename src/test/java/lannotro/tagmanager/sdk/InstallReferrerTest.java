package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import lannotro.tagmanager.example.ExampleHostApp;

import org.junit.Test;

/** Job 7: install referrer. */
public class InstallReferrerTest extends HostAppTestCase {

    @Test
    public void eventWaitsForTheReferrerThatTheManifestReceiverKeeps() throws Exception {
        startServer();
        startSdk().fireEventWithGoogleInstallReferrer(event("purchase"));
        ExampleHostApp.waitFor(() -> false, 500);
        assertTrue(server.received().isEmpty());

        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=shop"));
        waitFor(() -> server.received().size() == 1);
        assertEquals("utm_source=shop", SdkPreferences.getInstallReferrer());
        assertEquals("utm_source=shop", server.received().get(0).getJSONObject("appInfo").getString("gpInstallReferrer"));
    }
}
