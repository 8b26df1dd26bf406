/*
 * Runs a Dispatchable once, after a delay, as a RoboSpice request. The constructor records the
 * creation time only for its log line. loadDataFromNetwork starts a Timer whose single task calls
 * dispatch and then cancels the timer. The method returns at once, so the request reports success
 * before the dispatch happens, and the attached Listener does nothing either way.
 */
package lannotro.tagmanager.sdk.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.batchqueue.Dispatchable;
import lannotro.tagmanager.sdk.util.misc.TimeUtility;

import java.util.Timer;
import java.util.TimerTask;

public class ScheduleEventRequest extends SpiceRequest<Void> {
    private final long startTime;
    private final long waitTime;
    private Dispatchable dispatcher;

    public ScheduleEventRequest(Dispatchable dispatcher, long waitTime) {
        super(Void.class);
        startTime = System.currentTimeMillis();
        this.waitTime = waitTime;
        this.dispatcher = dispatcher;
        Logger.e("ScheduleEventRequest: Create a scheduler for event in " +
                TimeUtility.readableDateTime(startTime + waitTime));
    }

    @Override
    public Void loadDataFromNetwork() throws Exception {
        // Each call creates its own Timer and so its own thread, which the task ends after it
        // runs.
        final Timer timer = new Timer();
        TimerTask timertask = new TimerTask() {
            @Override
            public void run() {
                Logger.e("ScheduleEventRequest, ready to go: " +
                        TimeUtility.readableDateTime(System.currentTimeMillis()));
                dispatcher.dispatch();
                // Its one task is done: end the timer's thread.
                timer.cancel();
            }
        };

        // The delay counts from this call, not from startTime. A negative waitTime makes schedule
        // throw.
        timer.schedule(timertask, waitTime);

        return null;
    }

    public static class Listener implements RequestListener<Void> {
        @Override
        public void onRequestSuccess(Void v) {
            // there is nothing to do
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            // there is, in fact, nothing to be done
        }
    }
}
