package lannotro.tagmanager.sdk.action;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the URL given as the action data in the browser.
 */
public class OpenBrowserAction implements Action {
	private final Context context;
	private final Object url;

	public OpenBrowserAction(Context context, Object url) {
		this.context = context;
		this.url = url;
	}

	@Override
	public void execute() throws Exception {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url.toString()));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}
}
