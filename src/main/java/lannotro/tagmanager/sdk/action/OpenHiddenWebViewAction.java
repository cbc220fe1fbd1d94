package lannotro.tagmanager.sdk.action;

import android.content.Context;

/**
 * Loads the URL given as the action data in a {@link HiddenWebView}.
 */
public class OpenHiddenWebViewAction implements Action {
	private final Context context;
	private final Object url;

	public OpenHiddenWebViewAction(Context context, Object url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void execute() throws Exception {
		new HiddenWebView(context).openUrl(url.toString());
	}
}
