package lannotro.tagmanager.sdk.batchqueue;

import java.util.List;

public interface EventDataSource {
    /**
     * Returns the same event with its unique ID set.
     */
    public JsonEvent add(JsonEvent event);

    public boolean remove(JsonEvent event);

    public List<JsonEvent> getAllEvents();

    /**
     * Get all events within the heap space limit. The list size may be 0 if the heap limit is not
     * enough for any single event, the space remains is too little for caller to do anything a
     * calculation of how much space we want to use.
     * 
     * @param percent percentage of remaining heap to calculate how much heap space to use for
     *            events array
     * @return list of events. The size may be 0.
     * @throws IllegalArgumentException if percent is not within the range [0.0, 1.0]
     */
    public List<JsonEvent> getEventsWithinHeapLimit(double percent);

    /**
     * Returns at most limit events.
     */
    public List<JsonEvent> getEvents(int limit);

    /**
     * eventIds is a comma-separated list of unique IDs, e.g. "3,7,12". Returns false when nothing
     * was removed.
     */
    public boolean remove(String eventIds);

    public int size();

    public boolean isEmpty();

    /**
     * Get the maximum number of events that this store can hold
     * 
     * @return the max number of events
     */
    public int getMaxEvents();
}
