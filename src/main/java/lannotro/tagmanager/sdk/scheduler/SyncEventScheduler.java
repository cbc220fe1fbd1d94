/*
 * Counts down a given delay on Android's CountDownTimer and calls the dispatcher once the delay
 * runs out; the per-second ticks only log the remaining time.
 */
package lannotro.tagmanager.sdk.scheduler;

import android.os.CountDownTimer;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.batchqueue.Dispatchable;

public class SyncEventScheduler extends CountDownTimer {

    private Dispatchable dispatcher;

    public SyncEventScheduler(final Dispatchable dispatcher, long timerInMillisec) {
        // Tick once per second
        super(timerInMillisec, 1000);
        this.dispatcher = dispatcher;
        Logger.e("Request new task after " + timerInMillisec / 1000 + " seconds.");
    }

    @Override
    public void onTick(long millisUntilFinished) {
        Logger.e("Request on tick: " + millisUntilFinished);
    }

    @Override
    public void onFinish() {
        // Called once when the countdown ends; nothing is dispatched if the timer is cancelled
        // first.
        dispatcher.dispatch();
    }

}
