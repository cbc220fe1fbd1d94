package lannotro.tagmanager.sdk.scheduler.alarm;

import android.content.Context;
import android.content.Intent;

import lannotro.tagmanager.sdk.TagConstants;

/**
 * Wakes TagManager's alarm receiver, which dispatches the batch queue.
 */
public class SyncEventAlarmScheduler extends AbstractAlarmScheduler {
    public SyncEventAlarmScheduler(Context context) {
        super(context, new Intent(TagConstants.Intent.ALARM_SCHEDULER_RECEIVER));
    }
}
