package lannotro.tagmanager.sdk.util.concurrent;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs code on the main thread.
 */
public final class UiThreadHandler {
    private static Handler handler;

    private UiThreadHandler() {
        throw new AssertionError("UiThreadHandler can't be instantiated!");
    }

    public static synchronized void initialize() {
        if (handler == null) {
            handler = new Handler(Looper.getMainLooper());
        }
    }

    public static void post(Runnable runnable) {
        handler.post(runnable);
    }
}
