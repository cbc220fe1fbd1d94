package lannotro.tagmanager.sdk.util.misc;

import android.os.Looper;

/**
 * Argument and thread checks.
 */
public final class Precondition {

    private Precondition() {
        throw new AssertionError("Precondition can't be instantiated!");
    }

    public static void notNullOrEmpty(String[] values, String name) {
        if (values == null || values.length == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    public static void notNullOrEmpty(String value, String name) {
        if (value == null || value.length() == 0) {
            throw new IllegalArgumentException(name + " must not be null or empty");
        }
    }

    public static void notMainThread(String operation) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            throw new IllegalStateException(operation + " must not run on the main thread");
        }
    }
}
