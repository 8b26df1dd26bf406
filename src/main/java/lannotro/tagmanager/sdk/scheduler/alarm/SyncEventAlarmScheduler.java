/*
 * Schedules a wake-up broadcast carrying the alarm-receiver action at a wall-clock time, through
 * AlarmManager.
 */
package lannotro.tagmanager.sdk.scheduler.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import lannotro.tagmanager.sdk.TagConstants;

public class SyncEventAlarmScheduler extends AbstractAlarmScheduler {

    public SyncEventAlarmScheduler(Context context) {
        super(context);
    }

    @Override
    public void schedule(Context context, long triggerAtMillis) {

        Intent i = new Intent();
        i.setAction(TagConstants.Intent.ALARM_SCHEDULER_RECEIVER);
        // Request code 0 and no flags give an equal PendingIntent on each call, so
        // AlarmManager.set replaces this scheduler's pending alarm rather than adding another.
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, 0);

        alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAtMillis, pi);
    }
}
