/*
 * Exception whose message lists the permissions string passed by the caller.
 */
package lannotro.tagmanager.sdk.exception;

public class MissingRequiredPermissionException extends TagManagerException {
	public MissingRequiredPermissionException(String permissions) {
		super("TagManager SDK requires all these permissions: " + permissions);
	}
}
