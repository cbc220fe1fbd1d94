/*
 * Holds fixed strings shared across the SDK: the manifest meta-data key for the site ID, the build
 * string, the server URL, the permission suffix, broadcast action names, response action names and
 * request method names. Each holder class has a private constructor so it is never instantiated.
 */
package lannotro.tagmanager.sdk;

public final class TagConstants {
    public static final String SITE_ID_META_DATA_KEY = "siteId";
    public static final String SDK_BUILD = "1.0.0";
    /**
     * SERVER_URL is plain HTTP, not HTTPS.
     */
    public static final String SERVER_URL = "http://tags.example/tags";
    /** Appended to the app's package name: the signature permission that guards the sdk's broadcasts. */
    public static final String BROADCAST_PERMISSION = ".permission.TAG_MANAGER";

    private TagConstants(){
        // Throwing here means even reflective instantiation fails.
        throw new AssertionError();
    }

    /**
     * Action strings for the broadcasts that TagManager and its receivers register for, plus the
     * store's install-referrer action.
     */
    public static class Intent{
        public static final String ALARM_SCHEDULER_RECEIVER = "tagmanager.alarm.receiver";
        public static final String REQUEST_FAILURE = "tagmanager.request.failure";
        public static final String REQUEST_SUCCESS = "tagmanager.request.success";
        public static final String RESPONSE_ACTION_PERFORM = "tagmanager.response.perform";
        /**
         * This action is sent by the store app, so TagManager registers it without the SDK
         * permission.
         */
        public static final String GOOGLE_PLAY_INSTALL_REFERRER = "com.android.vending.INSTALL_REFERRER";

        private Intent() {}
    }

    /**
     * Action names a server response can carry; they are passed to
     * ResponseListener.onActionPerformed.
     */
    public static class Action{
        public static final String ACTION_OPEN_BROWSER = "openInBrowser";
        public static final String ACTION_OPEN_HIDDEN_WEBVIEW = "openHiddenWebView";

        private Action(){}
    }

    public class Method{
        public static final String SYNC_EVENT = "syncEvent";
        public static final String GET_EVENTS = "getEvents";

        private Method(){}
    }
}
