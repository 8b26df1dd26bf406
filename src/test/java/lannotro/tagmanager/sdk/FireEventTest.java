/*
 * Checks that a fired event carries its names, group, extras and site id to the server. It also
 * checks that a successful send leaves nothing queued and keeps the qualified list, and that the
 * builder rejects an empty array of names.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import lannotro.tagmanager.sdk.batchqueue.SyncEventController;

import org.json.JSONObject;
import org.junit.Test;

/** Firing an event. */
public class FireEventTest extends HostAppTestCase {

    @Test
    public void firedEventReachesTheServerAndItsListIsKept() throws Exception {
        startServer();
        startSdk().fireEvent(new CNVRTagSyncEvent.Builder(new String[] {"purchase"}, "shop")
                .withExtra("price", 12).withExtra("city", "Zürich 東京").build());
        waitFor(() -> heard.contains("onSucceeded"));

        JSONObject params = server.received().get(0);
        assertEquals("[\"purchase\"]", receivedEvents());
        assertEquals("shop", params.getString("eventGroup"));
        assertEquals(12, params.getJSONObject("eventData").getInt("price"));
        assertEquals("Zürich 東京", params.getJSONObject("eventData").getString("city"));
        assertEquals("1234", params.getString("siteId"));
        // Events that were sent are removed from the queue, so none remain after a success.
        assertEquals(0, queued().size());
        assertTrue(SyncEventController.getController(app).hasQualifiedEventListAvailable());
    }

    @Test
    public void builderRefusesAnEventWithoutNames() {
        assertThrows(IllegalArgumentException.class, () -> new CNVRTagSyncEvent.Builder(new String[0], "shop"));
    }
}
