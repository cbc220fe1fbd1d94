package lannotro.tagmanager.sdk.action;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;

import java.util.LinkedList;

/**
 * A class of non visible WebView hold JavaScript to 
 * execute
 */
public class HiddenWebView extends WebView {
	
	/** Check this is the first instance creation of WebView */
	private static boolean firstWebView = true;
	
	/** The JavaScript queue for javascript execution*/
	private LinkedList<String> jsQueue;
	
	/** The URL of the page currently being loaded */
	private String pageUrl;
	
	/**
	 *  a flag which indicates the this hidden web view has finished
	 * loading the page
	 */
	private volatile boolean pageLoaded = false;

	/**
	 * Constructor
	 * @param context the Android's context
	 */
	public HiddenWebView(Context context) {
		super(context);
		
		jsQueue = new LinkedList<String>();

		setWebChromeClient(new WebChromeClient());
		setWebViewClient(new MyWebViewClient());
		setClickable(false);
		setEnabled(false);
		setVisibility(WebView.VISIBLE);
		// The view stays VISIBLE but is sized to 1x1 pixel, so it takes up no noticeable screen
		// space.
		setLayoutParams(new ViewGroup.LayoutParams(1, 1));

		final WebSettings settings = getSettings();
		settings.setJavaScriptEnabled(true);
		settings.setSupportMultipleWindows(true);
		settings.setJavaScriptCanOpenWindowsAutomatically(false);
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setDatabaseEnabled(true);
		settings.setDomStorageEnabled(true);

		// Cookie setup runs only for the first instance created in the process.
		if (firstWebView) {
			// createInstance must come before any CookieSyncManager.getInstance() call, including
			// the one in onPageFinished, or getInstance throws IllegalStateException.
			CookieSyncManager.createInstance(context);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeExpiredCookie();
			CookieSyncManager.getInstance().sync();
			firstWebView = false;
		}
	}

	/**
	 * SDK's client code use this method to ask the hidden web view
	 * to execute JavaScript code
	 * @param js the JavaScript code
	 */
	public synchronized void executeJavaScript(final String js) {
		// without wrapping the javascript with try - catch, the browser will throw exception
		// when run the wrong javascript
		// For example, "f()" becomes "javascript:try{f()}catch(e){}".
		final String safeString= String.format("javascript:try{%s}catch(e){}", js);
		if (!pageLoaded) {
			// the page is still loading: onPageFinished runs the queue
			jsQueue.add(safeString);
			return;
		}
		UiThreadHandler.post(new Runnable() {
			@Override
			public void run() {
				Logger.e("executeJavaScript: " + js);
				// the "javascript:" prefix makes loadUrl run the code instead of loading a page
				loadUrl(safeString);
			}
		});
	}
	
	/**
	 * Inform this hidden web view to load a url
	 * @param url the URL to be loaded
	 */
	public synchronized void openUrl(final String url) {
		// save the url to detect after load page
		pageUrl= url;
		pageLoaded = false;
		// loadUrl has to run on the UI thread. pageUrl is set first so onLoadResource can compare
		// against it.
		UiThreadHandler.post(new Runnable() {			
			@Override
			public void run() {
				loadUrl(url);
			}
		});
	}

	/**
	 * WebViewClient implementation for obtaining WebView events
	 */
	private class MyWebViewClient extends WebViewClient {
		
		/** a flag which indicates the this hidden web view has loaded a resource other than the page itself */
		private volatile boolean resourceLoaded = false;
		
		/** a flag which indicates the this hidden web view has started loading the page */
		private volatile boolean pageStarted= false;
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Returning true keeps the WebView from following links or redirects, so it stays on
			// the URL given to openUrl.
			return true; // disable auto redirect when load resource / load page from WebView 
		}

		@Override	
		public void onPageStarted(WebView view, String uri, Bitmap favicon) {
			HiddenWebView.this.onPageStarted();
			if (!pageStarted) {
				pageStarted = true;
			}
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The started flag is reset before the JavaScript queue is flushed, so the next
			// onPageStarted sees a fresh load.
			pageStarted = false;
			HiddenWebView.this.onPageFinished();
			CookieSyncManager.getInstance().sync();
		}
		
		@Override
		public void onLoadResource(WebView view, String url) {
			// see if mobile site redirects to a desktop site
			if (!url.equals(pageUrl)) {
				// Any resource whose URL differs exactly from pageUrl sets this flag. Only
				// onReceivedError clears it.
				resourceLoaded= true;
			}
			Logger.e("onLoadResource(): " + url);
		};
		
		@Override
		public void onReceivedError(WebView view, final int errorCode, 
				final String description, final String failingUrl) {
			// Each cleanup step is tried on its own and failures are ignored, so the error
			// callback never throws.
			try {
				view.stopLoading();
			} catch (Exception e) {
			}

			try {
				view.clearView();
			} catch (Exception e) {
			}
			resourceLoaded = false;
		}
	}
	
	/**
	 * Marks the page as not ready while a new load is in progress.
	 */
	private synchronized void onPageStarted() {
		pageLoaded = false;
	}
	
	/**
	 * Each queued string goes straight to loadUrl, so it must already be a complete URL, such as
	 * "javascript:...". The queue is empty afterwards.
	 */
	private synchronized void onPageFinished() {
		// Flush javascript queue if page load is done
		String js = jsQueue.poll();
		while (js != null) {
			loadUrl(js);
			js = jsQueue.poll();
		}
		
		pageLoaded = true;
	}
	
	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		Logger.e("HiddenWebView attach to window");
	}
	
	@Override
	protected void onDetachedFromWindow() {
		Logger.e("HiddenWebView detach from window");
		super.onDetachedFromWindow();
	}
}
