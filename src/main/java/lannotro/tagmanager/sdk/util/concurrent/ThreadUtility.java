package lannotro.tagmanager.sdk.util.concurrent;

public final class ThreadUtility {

    private ThreadUtility() {
        throw new AssertionError("ThreadUtility can't be instantiated!");
    }

    /**
     * @return the calling thread's name and id, e.g. "main#1"
     */
    public static String signature() {
        Thread thread = Thread.currentThread();
        return thread.getName() + "#" + thread.getId();
    }
}
