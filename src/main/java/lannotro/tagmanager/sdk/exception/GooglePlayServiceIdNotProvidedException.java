/*
 * Exception whose message is a fixed notice followed by the caller's extra reason.
 */
package lannotro.tagmanager.sdk.exception;

public class GooglePlayServiceIdNotProvidedException extends TagManagerException {
	public GooglePlayServiceIdNotProvidedException(String otherReason) {
		super("TagManager SDK requires Google Play Service ID. Please include google play service for your project. " + otherReason);
	}
}
