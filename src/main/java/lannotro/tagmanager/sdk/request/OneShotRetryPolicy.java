package lannotro.tagmanager.sdk.request;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.retry.RetryPolicy;

/**
 * The request is tried once; a failure is not retried.
 */
public class OneShotRetryPolicy implements RetryPolicy {
	@Override
	public int getRetryCount() {
		return 0;
	}

	@Override
	public void retry(SpiceException e) {
	}

	@Override
	public long getDelayBeforeRetry() {
		return 0;
	}
}
