/*
 * Checks the two kinds of delayed dispatch. SyncEventScheduler counts down on the main looper, so
 * the test advances Robolectric's clock instead of waiting. ScheduleEventRequest runs in the
 * robospice service and really waits, so the test measures wall-clock time.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.octo.android.robospice.SpiceManager;

import lannotro.tagmanager.sdk.request.ScheduleEventRequest;
import lannotro.tagmanager.sdk.scheduler.SyncEventScheduler;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;

/** The delayed dispatch helpers. */
public class DelayedDispatchTest extends HostAppTestCase {

    @Test
    public void syncEventSchedulerDispatchesWhenItsCountdownEnds() {
        AtomicInteger dispatched = new AtomicInteger();
        new SyncEventScheduler(dispatched::incrementAndGet, 30000).start();
        shadowOf(Looper.getMainLooper()).idleFor(29, TimeUnit.SECONDS);
        assertEquals(0, dispatched.get());
        // No dispatch happens after 29 s, and one happens after 31 s, so the 30000 ms countdown
        // ends between the two checks and fires exactly once.
        shadowOf(Looper.getMainLooper()).idleFor(2, TimeUnit.SECONDS);
        assertEquals(1, dispatched.get());
    }

    @Test
    public void scheduleEventRequestDispatchesOnceItsWaitIsOver() throws Exception {
        // The latch lets the service thread signal the test. Meanwhile waitFor keeps the main
        // looper running so the request listener can be called.
        CountDownLatch dispatched = new CountDownLatch(1);
        SpiceManager spiceManager = new SpiceManager(CNVRTagService.class);
        spiceManager.start(app);
        long start = System.currentTimeMillis();
        spiceManager.execute(new ScheduleEventRequest(dispatched::countDown, 1000), new ScheduleEventRequest.Listener());
        waitFor(() -> dispatched.getCount() == 0);
        assertTrue(System.currentTimeMillis() - start >= 1000);
        // Stops the manager so its service does not outlive the test.
        spiceManager.shouldStop();
    }
}
