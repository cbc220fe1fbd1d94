/*
 * Broadcast-style intent with the perform action, carrying the action name under the "actionName"
 * extra.
 */
package lannotro.tagmanager.sdk.intent;

import android.content.Intent;

import lannotro.tagmanager.sdk.TagConstants;

public class PerformActionIntent extends Intent {

	public PerformActionIntent(String actionName) {
		super();
		
		this.setAction(TagConstants.Intent.RESPONSE_ACTION_PERFORM);
		this.putExtra("actionName", actionName);
	}
}
