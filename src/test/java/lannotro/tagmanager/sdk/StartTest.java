package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;

import lannotro.tagmanager.sdk.intent.RequestFailureIntent;

import org.junit.Test;

/** Job 1: start. */
public class StartTest extends HostAppTestCase {

    @Test
    public void initializeRegistersTheReceiversThatTellTheListeners() throws Exception {
        startSdk();
        app.sendBroadcast(new RequestFailureIntent(TagErrorCode.INVALID_SITE_ID));
        waitFor(() -> heard.contains(TagErrorCode.INVALID_SITE_ID));
    }

    @Test
    public void eventsQueuedByAnEarlierRunAreSentByTheNextStart() throws Exception {
        startSdk().fireEvent(event("purchase"));
        waitFor(() -> heard.contains(TagErrorCode.SERVER_ERROR));
        assertEquals(1, queued().size());

        endProcess();
        heard.clear();
        startServer();
        startSdk();
        waitFor(() -> heard.contains("onSucceeded"));
        assertEquals("[\"purchase\"]", receivedEvents());
        assertEquals(0, queued().size());
    }
}
