package lannotro.tagmanager.sdk.batchqueue;

/**
 * Sometimes the queue controller in client (client code) does not know when the best time to
 * dispatch the list of the events in the queue. {@link Dispatchable#dispatch()} can be provided to
 * dispatch object. think of it as a simple hook value. Very useful for instance in callback
 * 
 *
 */
public interface Dispatchable {
    /**
     * Dispatching the events in the queue.
     */
    public void dispatch();
}
