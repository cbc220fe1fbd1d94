package lannotro.tagmanager.sdk.request.exception;

import com.octo.android.robospice.persistence.exception.SpiceException;

public class TagServerException extends SpiceException {
	public TagServerException(int status) {
		super("Tag Manager server answered with status " + status);
	}
}
