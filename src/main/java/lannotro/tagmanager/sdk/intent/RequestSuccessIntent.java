/*
 * Intent with the request-success action and no extras, signalling a completed request.
 */
package lannotro.tagmanager.sdk.intent;

import android.content.Intent;

import lannotro.tagmanager.sdk.TagConstants;

public class RequestSuccessIntent extends Intent {

	public RequestSuccessIntent() {
		super();
		
		this.setAction(TagConstants.Intent.REQUEST_SUCCESS);
	}
}
