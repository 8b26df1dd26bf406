/*
 * Tests SDK start-up in three ways. It checks that initialization registers the failure and alarm
 * receivers as not exported, and that listeners hear failure broadcasts. It checks that the SDK's
 * own Intent subclasses rebuild their action and extras from a Parcel. It also checks that an
 * event which failed to send is kept queued, then sent and removed from the queue by the next
 * start once a server is reachable.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Parcel;

import lannotro.tagmanager.sdk.intent.PerformActionIntent;
import lannotro.tagmanager.sdk.intent.RequestFailureIntent;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;

/** Starting the SDK. */
public class StartTest extends HostAppTestCase {

    @Test
    public void initializeRegistersTheReceiversThatTellTheListeners() throws Exception {
        startSdk();
        // A failure broadcast must reach the registered listener, which records its error code in
        // heard.
        app.sendBroadcast(new RequestFailureIntent(TagErrorCode.INVALID_SITE_ID));
        waitFor(() -> heard.contains(TagErrorCode.INVALID_SITE_ID));
        int notExported = 0;
        // Each receiver for either action must carry RECEIVER_NOT_EXPORTED. The count of 2 also
        // fails if a receiver is missing or registered twice.
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            IntentFilter filter = receiver.getIntentFilter();
            if (filter.hasAction("tagmanager.request.failure") || filter.hasAction("tagmanager.alarm.receiver")) {
                assertEquals(Context.RECEIVER_NOT_EXPORTED, receiver.flags);
                notExported++;
            }
        }
        assertEquals(2, notExported);
    }

    @Test
    public void broadcastIntentsKeepTheirExtrasThroughAParcel() {
        Parcel parcel = Parcel.obtain();
        // Two intents and then a string are written back to back. Reading them in the same order
        // checks that each CREATOR consumes exactly its own bytes. If it read too much or too
        // little, the final "next" would not come back.
        new RequestFailureIntent(TagErrorCode.SERVER_ERROR).writeToParcel(parcel, 0);
        new PerformActionIntent("openInBrowser").writeToParcel(parcel, 0);
        parcel.writeString("next");
        // Rewinds the parcel so reading starts at the first intent.
        parcel.setDataPosition(0);
        Intent failure = RequestFailureIntent.CREATOR.createFromParcel(parcel);
        Intent perform = PerformActionIntent.CREATOR.createFromParcel(parcel);
        assertEquals(TagErrorCode.SERVER_ERROR, failure.getSerializableExtra("errorCode"));
        assertEquals("tagmanager.response.perform", perform.getAction());
        assertEquals("openInBrowser", perform.getStringExtra("actionName"));
        assertEquals("next", parcel.readString());
        parcel.recycle();
    }

    @Test
    public void eventsQueuedByAnEarlierRunAreSentByTheNextStart() throws Exception {
        // No server runs yet, so the send fails with SERVER_ERROR and the event stays in the
        // queue.
        startSdk().fireEvent(event("purchase"));
        waitFor(() -> heard.contains(TagErrorCode.SERVER_ERROR));
        assertEquals(1, queued().size());

        endProcess();
        // Old notifications are cleared so the next wait sees only those from the second start.
        heard.clear();
        startServer();
        startSdk();
        waitFor(() -> heard.contains("onSucceeded"));
        // The second start alone sends the queued purchase event and then empties the queue.
        assertEquals("[\"purchase\"]", receivedEvents());
        assertEquals(0, queued().size());
    }
}
