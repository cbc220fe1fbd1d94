package lannotro.tagmanager.sdk.exception;

/**
 * Base of the exceptions the sdk throws to its caller.
 */
public class TagManagerException extends RuntimeException {
	public TagManagerException(String message) {
		super(message);
	}
}
