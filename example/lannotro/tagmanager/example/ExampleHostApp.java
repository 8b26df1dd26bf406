/*
 * The README's example: it plays a host app under Robolectric. It does the host's part (grants
 * the manifest's permissions, binds CNVRTagService as Android would), starts the tag server
 * stand-in, then calls the SDK as an app would and prints what comes back.
 *
 *   mvn -q test -Dtest=ExampleHostApp -Devents=purchase,signup
 */
package lannotro.tagmanager.example;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import lannotro.tagmanager.sdk.CNVRTagManager;
import lannotro.tagmanager.sdk.CNVRTagService;
import lannotro.tagmanager.sdk.CNVRTagSyncEvent;
import lannotro.tagmanager.sdk.TagErrorCode;

import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import tagserver.TagServer;

@RunWith(RobolectricTestRunner.class)
public class ExampleHostApp {

    /** The host app's part: what its manifest and Android would do for the SDK. */
    public static void hostPart(Application app) {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET,
                Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.ACCESS_WIFI_STATE);
        Intent bind = new Intent(app, CNVRTagService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, CNVRTagService.class),
                Robolectric.setupService(CNVRTagService.class).onBind(bind));
    }

    /**
     * Runs the main looper, where the SDK's callbacks and broadcasts arrive, until done is true
     * or the time is up.
     */
    public static boolean waitFor(Callable<Boolean> done, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.call()) {
                return true;
            }
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
        return false;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        hostPart(app);
        final TagServer server = TagServer.start(TagServer.readSettings(TagServer.SETTINGS_FILE));
        try {
            CNVRTagManager.initialize(app);
            CNVRTagManager.setSiteId("1234");
            CNVRTagManager sdk = CNVRTagManager.getSdk();
            final AtomicInteger answers = new AtomicInteger();
            sdk.setRequestListener(new CNVRTagManager.RequestListener() {
                @Override
                public void onSucceeded() {
                    System.out.println("callback: onSucceeded()");
                    answers.incrementAndGet();
                }

                @Override
                public void onFailed(TagErrorCode errorCode) {
                    System.out.println("callback: onFailed(" + errorCode.name() + ")");
                    answers.incrementAndGet();
                }
            });
            sdk.setResponseListener(new CNVRTagManager.ResponseListener() {
                @Override
                public void onActionPerformed(String actionName) {
                    System.out.println("callback: onActionPerformed(" + actionName + ")");
                }
            });

            // Each event in turn, once the SDK has answered the one before (or 10 s have passed).
            for (String event : System.getProperty("events", "purchase,signup").split(",")) {
                System.out.println("fireEvent: " + event);
                final int before = answers.get();
                sdk.fireEvent(new CNVRTagSyncEvent.Builder(new String[] {event}, "example")
                        .withExtra("screen", "checkout").build());
                waitFor(() -> answers.get() > before, 10000);
            }

            System.out.println("the tag server stand-in recorded " + server.received().size() + " event(s):");
            for (JSONObject params : server.received()) {
                System.out.println("  " + params.getJSONArray("events") + " in group " + params.getString("eventGroup")
                        + " with " + params.optJSONObject("eventData"));
            }
        } finally {
            CNVRTagManager.stopQuietly();
            server.stop();
        }
    }
}
