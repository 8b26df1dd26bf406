package lannotro.tagmanager.sdk.batchqueue;

import lannotro.tagmanager.sdk.CNVRTagSyncEvent;

import java.util.List;

/**
 * Methods for client.
 * 
 * 
 */
public interface EventClient {

    /**
     * Read side of the event queue, plus the settings taken from the server response.
     */
    boolean hasQualifiedEventListAvailable();

    boolean isQualifiedEventListExpired();

    boolean isEventQualified(CNVRTagSyncEvent event);

    boolean isIgnoreBatch(CNVRTagSyncEvent event);

    long getBatchInterval();

    boolean hasAnyPendingEvent();

    long getExpireTime();

    List<JsonEvent> getAllEvents();

    List<JsonEvent> getEvents(int howMany);

    /**
     * percent must lie within [0.0, 1.0].
     */
    List<JsonEvent> getEventsWithinHeapLimit(double percent);
}
