package lannotro.tagmanager.sdk.batchqueue;

import android.content.Context;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;
import lannotro.tagmanager.sdk.request.SyncEventResponse;
import lannotro.tagmanager.sdk.util.concurrent.Shared;
import lannotro.tagmanager.sdk.util.misc.Precondition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Process-wide singleton that holds the last server response and the persistent event queue.
 * Public methods synchronize on the instance, so response reads and queue access do not
 * interleave.
 */
public class SyncEventController implements EventClient, EventManager {
    private static Object lock = new Object();
    
    @Shared
    private static volatile SyncEventController singleton;

    /**
     * Object to hold response from server. This is a snapshot of the last response from server. If
     * there is non yet, it will be null.
     */
    @Shared
    private SyncEventResponse response;
    @Shared
    private EventDataSource batchQueue;

    private SyncEventController(Context context) {
        batchQueue = new PersistentEventBatchQueue(context);
    }

    /**
     * Only the first call's context is used; it is converted to the application context so the
     * singleton does not keep an Activity alive. Later calls ignore their argument.
     */
    public static SyncEventController getController(Context context) {
        if (singleton == null) {
            synchronized (lock) {
                if (singleton == null) {
                    singleton = new SyncEventController(context.getApplicationContext());
                }
            }
        }
        return singleton;
    }

    @Override
    synchronized public long getExpireTime() {
        // Before any server response arrives, the expire time is 0.
        if (response == null) {
            return 0;
        }
        return response.getExpireEvents();
    }

    /**
     * Check whether there is a qualified event list available.
     * 
     * @return {@code true}, if there is
     */
    @Override
    synchronized public boolean hasQualifiedEventListAvailable() {
        // True only when a response exists and that response reports qualified events.
        return !(response == null || !response.hasQualifiedEvent());
    }

    /**
     * Test whether the qualified event list expired. if there is no response from server, the list
     * cannot be consider as expired.
     * 
     * @return {@code true} if the qualified list is expired (older that the time when
     *         {@link SyncEventResponse#getExpireEvents()} returns), return {@code false} otherwise.
     */
    @Override
    synchronized public boolean isQualifiedEventListExpired() {
        if (response == null) {
            return false;
        }
        // Expired once the server's expire timestamp is earlier than the current wall-clock time
        // in milliseconds.
        return response.getExpireEvents() < System.currentTimeMillis();
    }

    /**
     * Test whether the event list from the event is qualified to report to server. The event list
     * is considered qualified if there is any event in the list within the list of qualified events
     * from server.
     * 
     * @param event event to test.
     * @return {@code true} if at least one event in event list are in the qualified list. return
     *         {@code false} otherwise.
     */
    @Override
    synchronized public boolean isEventQualified(CNVRTagSyncEvent event) {
        // Always true if there is no list available
        if (!hasQualifiedEventListAvailable()) {
            // Without a qualified list every event passes, so nothing is filtered before the first
            // response.
            return true;
        }
        HashSet<String> events = event.getEvents();
        HashMap<String, Boolean> qualifiedEvents = response.getQualifiedEvents();
        // One matching name is enough, e.g. events {a, b} against qualified {b} counts as
        // qualified.
        for (String e : events) {
            if (qualifiedEvents.containsKey(e)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Test whether the event list from the ad should send to server in batch. One batched event are
     * not guarantee the event get on time, since SDK does not handle any mechanism to wake up
     * itself to check this. Therefore, the best way is to make sure the one batched event is
     * dispatched at the end of ad session.
     * <p/>
     * The list is consider to send in bach if there is at least one event in the list qualified for
     * sending in batch. The event is worded as 'ignore' on the server.
     * 
     * @param event event to test.
     * @return {@code true} if there is at least one event in the list ignore in qualified list. If
     *         there is not qualified list, return {@code true} also.
     */
    @Override
    synchronized public boolean isIgnoreBatch(CNVRTagSyncEvent event) {
        // Always true if there is no list available
        if (!hasQualifiedEventListAvailable()) {
            // Without a qualified list every event is treated as batched.
            return true;
        }
        HashSet<String> events = event.getEvents();
        HashMap<String, Boolean> qualifiedEvents = response.getQualifiedEvents();
        boolean ignore = false;
        for (String e : events) {
            // If event is qualified, check the its batch mode
            if (qualifiedEvents.containsKey(e)) {
                // Get batch send
                if (qualifiedEvents.get(e)) {
                    ignore = true;
                    break;
                }
            }
        }
        return ignore;
    }

    /**
     * Get the batch interval of this queue. If there is no server response to get this setting,
     * return 0
     * 
     * @return the batch interval in milliseconds
     */
    @Override
    synchronized public long getBatchInterval() {
        // Returns zero both before any response and when the response lists no qualified events.
        if (!hasQualifiedEventListAvailable()) {
            return 0;
        }
        return response.getBatchInterval();
    }

    /**
     * Check if there is any pending event on the queue.
     */
    @Override
    synchronized public boolean hasAnyPendingEvent() {
        // Queue calls hit the database, so they must not run on the main thread.
        Precondition.notMainThread("removeEvents");
        return !batchQueue.isEmpty();
    }

    /**
     * Update queue with new setting. should be called by SDK.
     * 
     * @param response the updated response.
     */
    @Override
    synchronized public void updateNewResponse(SyncEventResponse response) {
        // Replaces the whole snapshot. Passing null returns every query to its no-response
        // default.
        this.response = response;
    }

    /**
     * Get the current response can be used.
     */
    @Override
    synchronized public SyncEventResponse getSyncEventResponse() {
        return this.response;
    }

    @Override
    synchronized public JsonEvent addEvent(JsonEvent event) {
        Precondition.notMainThread("removeEvents");
        // At capacity the oldest stored event is dropped to make room for this one.
        return batchQueue.add(event);
    }

    /**
     * Get all events from data source.
     * 
     */
    @Override
    synchronized public List<JsonEvent> getAllEvents() {
        Precondition.notMainThread("removeEvents");
        return batchQueue.getAllEvents();
    }

    /**
     * Get the oldest events from data source.
     * 
     * @param howMany maximum number of events to return.
     * @return the list of items.
     */
    @Override
    synchronized public List<JsonEvent> getEvents(int howMany) {
        Precondition.notMainThread("removeEvents");
        return batchQueue.getEvents(howMany);
    }

    /**
     * Get the list of event within the limit of heap space.
     * 
     * @param percent percentage of current remaining heap on system used to store all items.
     * @return the list of items.
     * @throws IllegalArgumentException if {@code percent} value is not within the range [0.0, 1.0]
     */
    @Override
    synchronized public List<JsonEvent> getEventsWithinHeapLimit(double percent) {
        Precondition.notMainThread("removeEvents");
        return batchQueue.getEventsWithinHeapLimit(percent);
    }

    /**
     * Remove events from queue by their unique ids.
     * 
     * @param eventIds comma-separated unique ids of the events to remove
     */
    @Override
    synchronized public void removeEvents(String eventIds) {
        Precondition.notMainThread("removeEvents");
        // The result of remove is ignored, so ids that match no row are skipped without notice.
        batchQueue.remove(eventIds);
    }

}
