package lannotro.tagmanager.sdk.batchqueue;

/**
 * Sends what is waiting in the batch queue.
 */
public interface Dispatchable {
	void dispatch();
}
