/*
 * Intent with the request-failure action; the TagErrorCode goes under "errorCode", so it must be
 * Serializable or Parcelable.
 */
package lannotro.tagmanager.sdk.intent;

import android.content.Intent;

import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.TagErrorCode;

public class RequestFailureIntent extends Intent {

	public RequestFailureIntent(TagErrorCode errorCode) {
		super();
		
		this.setAction(TagConstants.Intent.REQUEST_FAILURE);
		this.putExtra("errorCode", errorCode);
	}
}
