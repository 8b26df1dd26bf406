/*
 * A countdown that calls the dispatcher's dispatch once delayInMillis has elapsed after start() is
 * called, logging the remaining time on each one-second tick.
 */
package lannotro.tagmanager.sdk.scheduler;

import android.os.CountDownTimer;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.batchqueue.Dispatchable;

public class SyncEventScheduler extends CountDownTimer {

    private Dispatchable dispatcher;

    public SyncEventScheduler(Dispatchable dispatcher, long delayInMillis) {
        super(delayInMillis, 1000);
        this.dispatcher = dispatcher;

        // Integer division truncates, so a delay of 2500 ms logs as 2 seconds.
        Logger.e("Request new task after " + delayInMillis / 1000 + " seconds.");
    }

    @Override
    public void onTick(long milliSecondsUntilFinished) {
        Logger.e("Request on tick: " + milliSecondsUntilFinished);
    }

    @Override
    public void onFinish() {
        dispatcher.dispatch();
    }
}
