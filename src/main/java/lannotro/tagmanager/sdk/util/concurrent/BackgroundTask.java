package lannotro.tagmanager.sdk.util.concurrent;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Work that must not run on the main thread. All tasks run one after another, in the order
 * they were started, on one background thread.
 */
public abstract class BackgroundTask {
    private static final Executor EXECUTOR = Executors.newSingleThreadExecutor();

    protected abstract void doWork();

    public void run() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                doWork();
            }
        });
    }
}
