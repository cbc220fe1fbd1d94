package lannotro.tagmanager.sdk.intent;

import android.content.Intent;

/**
 * Carries no extras, so the action alone signals success.
 */
public class RequestSuccessIntent extends Intent {

	public RequestSuccessIntent() {
		super();
		
		this.setAction("tagmanager.request.success");
	}
}
