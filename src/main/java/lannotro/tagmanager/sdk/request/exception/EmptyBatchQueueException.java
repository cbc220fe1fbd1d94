package lannotro.tagmanager.sdk.request.exception;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class EmptyBatchQueueException extends SpiceException {
	public EmptyBatchQueueException() {
		super("No event waits in the batch queue.");
	}
}
