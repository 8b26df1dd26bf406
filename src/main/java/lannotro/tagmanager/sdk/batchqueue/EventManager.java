package lannotro.tagmanager.sdk.batchqueue;

import lannotro.tagmanager.sdk.request.SyncEventResponse;

/**
 * Methods for SDK. Client should not use this.
 *
 */
public interface EventManager {
    /**
     * Update queue with new setting. should be called by SDK.
     *
     * @param response the updated response.
     */
    void updateNewResponse(SyncEventResponse response);

    /**
     * Get the current response can be used.
     */
    SyncEventResponse getSyncEventResponse();

    /**
     * Returns the stored event with its unique ID assigned.
     */
    JsonEvent addEvent(JsonEvent event);

    /**
     * eventIds is comma-separated unique IDs as given by JsonEvent.getUniqueId().
     */
    void removeEvents(String eventIds);
}
