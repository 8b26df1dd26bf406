/*
 * Base for alarm schedulers: fetches the AlarmManager once at construction and leaves it to
 * subclasses how a wall-clock trigger time gets scheduled.
 */
package lannotro.tagmanager.sdk.scheduler.alarm;

import android.app.AlarmManager;
import android.content.Context;

public abstract class AbstractAlarmScheduler {

    protected AlarmManager alarmManager;

    public AbstractAlarmScheduler(Context context) {
        alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    public abstract void schedule(Context context, long triggerAtMillis);
}
