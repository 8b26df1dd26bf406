package lannotro.tagmanager.sdk.batchqueue;

/**
 * Custom data type to represent generic queued item
 * 
 *
 */
public final class JsonEvent {
    /**
     * Raw JSON text, stored and returned without parsing.
     */
    private final String json;
    /**
     * Zero until the event is stored; then it holds the database row id.
     */
    private long uniqueId;

    public JsonEvent(String json) {
        this.json = json;
    }

    public void setUniqueId(long id) {
        uniqueId = id;
    }

    /**
     * Get unique ID of this instance. May return 0 when the instance is not added.
     * 
     * @return the unique ID
     */
    public long getUniqueId() {
        return uniqueId;
    }

    public String getJson() {
        return json;
    }
}
