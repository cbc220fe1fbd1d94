package lannotro.tagmanager.sdk.action;

import android.content.Context;

/**
 * Stands for an action name the sdk does not know.
 */
public class DoNothingAction implements Action {
	public DoNothingAction(Context context) {
	}

	@Override
	public void execute() throws Exception {
	}
}
