package lannotro.tagmanager.sdk.exception;

/**
 * A required request parameter has no valid value.
 */
public class MissingRequiredParamsException extends TagManagerException {
	public MissingRequiredParamsException(String key) {
		super("TagManager SDK request requires the parameter: " + key);
	}
}
