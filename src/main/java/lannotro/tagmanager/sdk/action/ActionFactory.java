package lannotro.tagmanager.sdk.action;

import android.content.Context;

import lannotro.tagmanager.sdk.TagConstants;

/**
 * A factory class whose responsibility is to create
 * an instance of Action
 */
public class ActionFactory {
	/**
	 * Creates an instance of an implementation of {@link lannotro.tagmanager.sdk.action.Action}
	 * corresponding to the parameter <code>actionName</code>
	 * 
	 * @param context the Android context
	 * @param actionName the implementation name of the action
	 * @param params the parameter for the action
	 * @return a {@link lannotro.tagmanager.sdk.action.Action} object, or a {@link DoNothingAction} if
	 * 		   the <code>actionName</code> names no known action 
	 */
	public static Action createAction (Context context, String actionName, Object params) {
		// Names match exactly and case-sensitively. A null name throws NullPointerException,
		// while any unknown name gets a DoNothingAction instead of failing.
		if (actionName.equals(TagConstants.Action.ACTION_OPEN_BROWSER))
			return new OpenBrowserAction(context, params);
		else if (actionName.equals(TagConstants.Action.ACTION_OPEN_HIDDEN_WEBVIEW)) 
			return new OpenHiddenWebViewAction(context, params);
		else 
			return new DoNothingAction(context);
	}
}
