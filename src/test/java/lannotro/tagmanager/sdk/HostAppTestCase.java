package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;

import lannotro.tagmanager.example.ExampleHostApp;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.PersistentEventBatchQueue;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.PermissionChecker;
import lannotro.tagmanager.sdk.util.concurrent.BackgroundTask;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import tagserver.TagServer;

/**
 * Plays the host app as the README's example does; after each test the SDK's process ends, so
 * its static singletons start over in the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class HostAppTestCase {
    /** Site 1234 keeps a list; site 77's list has expired when it arrives. */
    protected static final String SETTINGS = "{'1234': {'qualifiedEvents': ["
            + "{'eventName': 'purchase', 'ignoreBatch': true}, {'eventName': 'view', 'ignoreBatch': false}],"
            + " 'batchInterval': 60000, 'expireEvents': 86400000, 'actions': {'promo': ["
            + "{'actionName': 'openHiddenWebView', 'actionData': ['http://tags.example:8280/a', 'http://tags.example:8280/b']},"
            + "{'actionName': 'openInBrowser', 'actionData': 'http://tags.example:8280/offer'},"
            + "{'actionName': 'setCookie', 'actionData': {'name': 'foo'}}]}},"
            + " '77': {'qualifiedEvents': [{'eventName': 'view', 'ignoreBatch': false}], 'expireEvents': -1000}}";

    /**
     * Set before each test by playHostApp.
     */
    protected Application app;
    /**
     * Null until startServer is called. endProcess stops the server only if it was started, then
     * sets this back to null.
     */
    protected TagServer server;
    /** What the SDK's listeners heard: "onSucceeded", a TagErrorCode, or "action NAME". */
    protected final List<Object> heard = new CopyOnWriteArrayList<Object>();

    /**
     * Runs before every test, so each test gets the permissions and a binding to a newly set-up
     * CNVRTagService.
     */
    @Before
    public void playHostApp() {
        app = RuntimeEnvironment.getApplication();
        ExampleHostApp.hostPart(app);
    }

    @After
    public void endProcess() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
        // getSdk is null when a test never called initialize, and then stopQuietly is skipped.
        if (CNVRTagManager.getSdk() != null) {
            CNVRTagManager.stopQuietly();
        }
        // Let the SDK's queued background work finish before its singletons go.
        offMain(() -> null);
        // Otherwise receivers the SDK registered in this test would still get broadcasts in the
        // next one.
        shadowOf(app).clearRegisteredReceivers();
        // The queue is closed while the controller can still be reached, because once the
        // singleton is cleared nothing refers to the queue.
        SyncEventController controller = ReflectionHelpers.getStaticField(SyncEventController.class, "singleton");
        if (controller != null) {
            ReflectionHelpers.<PersistentEventBatchQueue>getField(controller, "batchQueue").close();
        }
        // Each field must exist under exactly this name, or ReflectionHelpers throws and the next
        // test would see stale state.
        ReflectionHelpers.setStaticField(CNVRTagManager.class, "singleton", null);
        ReflectionHelpers.setStaticField(SdkPreferences.class, "prefs", null);
        ReflectionHelpers.setStaticField(SyncEventController.class, "singleton", null);
        ReflectionHelpers.setStaticField(PermissionChecker.class, "singleton", null);
        ReflectionHelpers.setStaticField(DeviceInfoManager.class, "singleton", null);
        ReflectionHelpers.setStaticField(DeviceInfoManager.class, "locationListeners", null);
        ReflectionHelpers.setStaticField(UiThreadHandler.class, "handler", null);
    }

    /**
     * Uses the inline SETTINGS rather than TagServer's settings file, which the example reads.
     */
    protected void startServer() throws Exception {
        server = TagServer.start(new JSONObject(SETTINGS));
    }

    /** Starts the SDK with site id 1234 and listeners that fill {@link #heard}. */
    protected CNVRTagManager startSdk() throws Exception {
        CNVRTagManager.initialize(app);
        CNVRTagManager.setSiteId("1234");
        CNVRTagManager sdk = CNVRTagManager.getSdk();
        sdk.setRequestListener(new CNVRTagManager.RequestListener() {
            @Override
            public void onSucceeded() {
                heard.add("onSucceeded");
            }

            @Override
            public void onFailed(TagErrorCode errorCode) {
                heard.add(errorCode);
            }
        });
        sdk.setResponseListener(name -> heard.add("action " + name));
        // Waits until SdkPreferences holds the advertising id, so tests that fire events right
        // away find it already set.
        waitFor(() -> SdkPreferences.getAdvertisingId() != null);
        return sdk;
    }

    protected static CNVRTagSyncEvent event(String name) {
        // Every helper event is in group shop and carries price 12.
        return new CNVRTagSyncEvent.Builder(new String[] {name}, "shop").withExtra("price", 12).build();
    }

    protected static void waitFor(Callable<Boolean> done) throws Exception {
        // Waits 15 s, longer than the example's 10 s, and a timeout fails the test instead of
        // returning false.
        assertTrue("timed out", ExampleHostApp.waitFor(done, 15000));
    }

    /** Runs where the SDK's queue may be read: off the main thread, after its queued background work. */
    protected static <T> T offMain(Callable<T> call) throws Exception {
        // The FutureTask carries the result back to the caller. task.get rethrows any exception
        // from the call wrapped in an ExecutionException, and it fails after 20 s if the task
        // never ran.
        final FutureTask<T> task = new FutureTask<T>(call);
        new BackgroundTask() {
            @Override
            protected void doWork() {
                task.run();
            }
        }.run();
        return task.get(20, TimeUnit.SECONDS);
    }

    protected List<JsonEvent> queued() throws Exception {
        // getAllEvents is called through offMain, because the queue may not be read on the main
        // thread.
        return offMain(() -> SyncEventController.getController(app).getAllEvents());
    }

    /** The event names of each syncEvent that the stand-in received. */
    protected String receivedEvents() throws Exception {
        // Joins each request's events array as JSON text, so a purchase send followed by a view
        // send gives ["purchase"]["view"].
        StringBuilder names = new StringBuilder();
        for (JSONObject params : server.received()) {
            names.append(params.getJSONArray("events"));
        }
        return names.toString();
    }
}
