package lannotro.tagmanager.sdk.util.misc;

/**
 * Heap figures of the VM, in bytes.
 */
public final class MemoryUtility {

    private MemoryUtility() {
        throw new AssertionError("MemoryUtility can't be instantiated!");
    }

    public static long maxMemory() {
        return Runtime.getRuntime().maxMemory();
    }

    public static long currentInUseMemory() {
        Runtime runtime = Runtime.getRuntime();
        return runtime.totalMemory() - runtime.freeMemory();
    }

    /**
     * @return what the heap can still grow by
     */
    public static long currentFreeMemory() {
        return maxMemory() - currentInUseMemory();
    }

    /**
     * @return bytes as a percentage of the free memory
     */
    public static double percentUse(long bytes) {
        return 100.0 * bytes / currentFreeMemory();
    }
}
