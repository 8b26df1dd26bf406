/*
 * Checks the stand-alone helpers (hash digests, the main-thread precondition) and the persistent
 * event queue's limits: how it drops events when full, how it removes events by id, and the range
 * of the heap-share argument.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.PersistentEventBatchQueue;
import lannotro.tagmanager.sdk.util.misc.HashUtility;
import lannotro.tagmanager.sdk.util.misc.Precondition;

import java.util.List;

import org.junit.Test;

/** The stand-alone helpers and the event queue. */
public class HelpersTest extends HostAppTestCase {

    @Test
    public void hashUtilityGivesLowercaseHexDigests() {
        assertEquals("900150983cd24fb0d6963f7d28e17f72", HashUtility.hashMd5("abc"));
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", HashUtility.hashSha1("abc"));
    }

    @Test
    public void notMainThreadRefusesOnlyTheMainThread() throws Exception {
        // The test thread is the main looper's thread, so notMainThread throws there. Run through
        // offMain on a background thread, it returns normally.
        assertThrows(IllegalStateException.class, () -> Precondition.notMainThread("test"));
        assertEquals("passed", offMain(() -> {
            Precondition.notMainThread("test");
            return "passed";
        }));
    }

    @Test
    public void fullQueueDropsItsOldestEvent() {
        PersistentEventBatchQueue queue = new PersistentEventBatchQueue(app);
        long first = queue.add(new JsonEvent("{\"n\":0}")).getUniqueId();
        // Adding maxEvents more events after the first one goes one past the limit, so the first
        // event is dropped. Ids grow by one with each add, so the oldest event left is first + 1.
        for (int i = 1; i <= queue.getMaxEvents(); i++) {
            queue.add(new JsonEvent("{\"n\":" + i + "}"));
        }
        assertEquals(queue.getMaxEvents(), queue.size());
        List<JsonEvent> oldest = queue.getEvents(1);
        assertEquals(first + 1, oldest.get(0).getUniqueId());

        // remove takes a comma-separated list of ids. Removing two of them leaves maxEvents - 2
        // events.
        queue.remove(oldest.get(0).getUniqueId() + "," + (first + 2));
        assertEquals(queue.getMaxEvents() - 2, queue.size());
        queue.close();
    }

    @Test
    public void heapLimitTakesAShareOfTheFreeHeap() {
        PersistentEventBatchQueue queue = new PersistentEventBatchQueue(app);
        queue.add(new JsonEvent("{\"n\":1}"));
        queue.add(new JsonEvent("{\"n\":2}"));
        // The accepted share runs from 0 to just above 1: 1.0000001 is allowed, while 1.01 and
        // -0.1 throw. A share of 0 returns no events, and the full share returns both small
        // events.
        assertEquals(2, queue.getEventsWithinHeapLimit(1.0000001).size());
        assertEquals(0, queue.getEventsWithinHeapLimit(0).size());
        assertThrows(IllegalArgumentException.class, () -> queue.getEventsWithinHeapLimit(1.01));
        assertThrows(IllegalArgumentException.class, () -> queue.getEventsWithinHeapLimit(-0.1));
        queue.close();
    }
}
