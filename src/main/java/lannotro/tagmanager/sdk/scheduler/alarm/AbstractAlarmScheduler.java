package lannotro.tagmanager.sdk.scheduler.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Keeps one alarm that broadcasts the given intent; a new schedule replaces the old one.
 */
public abstract class AbstractAlarmScheduler {
    private final PendingIntent alarmIntent;

    protected AbstractAlarmScheduler(Context context, Intent intent) {
        alarmIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public void schedule(Context context, long atMillis) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, atMillis, alarmIntent);
    }
}
