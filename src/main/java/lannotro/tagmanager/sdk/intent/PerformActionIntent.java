package lannotro.tagmanager.sdk.intent;

import android.content.Intent;

/**
 * Receivers match this action and read the name from the "actionName" extra.
 */
public class PerformActionIntent extends Intent {

	public PerformActionIntent(String actionName) {
		super();
		
		this.setAction("tagmanager.response.perform");
		this.putExtra("actionName", actionName);
	}
}
