package lannotro.tagmanager.sdk;

import android.util.Log;

/**
 * Debug log of the sdk; silent unless BuildConfig.DEBUG.
 */
public final class Logger {
    private static final String TAG = "TagManager";

    private Logger() {
        throw new AssertionError("Logger can't be instantiated!");
    }

    public static void e(String message) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, String.valueOf(message));
        }
    }

    public static void e(String message, Throwable throwable) {
        if (BuildConfig.DEBUG) {
            Log.e(TAG, String.valueOf(message), throwable);
        }
    }
}
