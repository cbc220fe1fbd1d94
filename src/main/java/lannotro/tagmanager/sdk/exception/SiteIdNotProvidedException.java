package lannotro.tagmanager.sdk.exception;

/**
 * No site id in the manifest meta-data and none stored before.
 */
public class SiteIdNotProvidedException extends TagManagerException {
	public SiteIdNotProvidedException() {
		super("TagManager SDK requires a \"siteId\" meta-data in the application's manifest.");
	}
}
