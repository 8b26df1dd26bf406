/*
 * Checks batching under a kept qualified-event list. For site 1234, purchase has ignoreBatch set
 * and is sent at once, view is queued until an alarm about batchInterval (60 s) later, and an
 * event not on the list is dropped. For site 77 the list has already expired when it arrives, so
 * events are sent at once and no alarm is set.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;

import lannotro.tagmanager.sdk.batchqueue.SyncEventController;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlarmManager;

/** Qualified events and batching. */
public class BatchingTest extends HostAppTestCase {

    @Test
    public void keptListDropsBatchesAndSendsEvents() throws Exception {
        startServer();
        CNVRTagManager sdk = startSdk();
        sdk.fireEvent(event("purchase"));
        // Once the answer is heard the list is kept, and the SDK's look for more to send is queued.
        waitFor(() -> heard.contains("onSucceeded"));
        assertTrue(SyncEventController.getController(app).hasQualifiedEventListAvailable());

        long now = System.currentTimeMillis();
        sdk.fireEvent(event("unlisted"));
        sdk.fireEvent(event("view"));
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        waitFor(() -> alarms.peekNextScheduledAlarm() != null);
        // The delay is measured from just before the events were fired, so the accepted range of
        // 60000 up to 65000 ms allows for the time the SDK took to set the alarm.
        long due = alarms.peekNextScheduledAlarm().getTriggerAtMs() - now;
        assertTrue("alarm in " + due + " ms", due >= 60000 && due < 65000);
        // Only view is queued, because unlisted was dropped rather than stored.
        assertEquals(1, queued().size());

        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        waitFor(() -> Collections.frequency(heard, "onSucceeded") == 2);
        // Firing the alarm sends the queued view event. The unlisted event never reaches the
        // server.
        assertEquals("[\"purchase\"][\"view\"]", receivedEvents());
        sdk.fireEvent(event("purchase"));
        waitFor(() -> server.received().size() == 3);
        assertEquals("[\"purchase\"][\"view\"][\"purchase\"]", receivedEvents());
        // After the batch has been sent and a non-batched purchase has followed, no alarm is left
        // pending.
        assertNull(alarms.peekNextScheduledAlarm());
    }

    @Test
    public void expiredListSendsAtOnce() throws Exception {
        startServer();
        CNVRTagManager sdk = startSdk();
        // The site id changes before the first event, so the reply carries expireEvents -1000 and
        // the list is already out of date when it arrives.
        CNVRTagManager.setSiteId("77");
        sdk.fireEvent(event("view"));
        waitFor(() -> heard.contains("onSucceeded"));
        assertTrue(SyncEventController.getController(app).isQualifiedEventListExpired());

        sdk.fireEvent(event("view"));
        waitFor(() -> server.received().size() == 2);
        assertNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm());
    }
}
