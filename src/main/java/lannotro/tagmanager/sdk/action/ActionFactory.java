package lannotro.tagmanager.sdk.action;

import android.content.Context;

/**
 * A factory class whose responsibility is to create
 * an instance of Action
 */
public class ActionFactory {
	/**
	 * Creates an instance of an implementation of {@link lannotro.tagmanager.sdk.action.Action}
	 * corresponding to the parameter <code>string</code>
	 * 
	 * @param context the Android context
	 * @param string the implementation name of the action
	 * @param params the parameter for the action
	 * @return a {@link lannotro.tagmanager.sdk.action.Action} object, or a {@link DoNothingAction} if
	 * 		   the <code>string</code> names no known action 
	 */
	public static Action createAction (Context context, String string, Object params) {
		// Names match exactly and case-sensitively. A null string throws NullPointerException,
		// while any unknown name gets a DoNothingAction instead of failing.
		if (string.equals("openInBrowser"))
			return new OpenBrowserAction(context, params);
		else if (string.equals("openHiddenWebView")) 
			return new OpenHiddenWebViewAction(context, params);
		else 
			return new DoNothingAction(context);
	}
}
