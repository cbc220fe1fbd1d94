/*
 * Drives the tag manager SDK end to end through TaxLannotro under Robolectric, with a local
 * TagServer that records each JSON-RPC batch the SDK posts and answers with the qualified events,
 * actions or failures a test sets up. startApp gives each test a freshly reset process state.
 * initLannotro brings the SDK up and attaches a request listener that writes into heard. Tests
 * then send events and call Host.await, which idles the main looper until the server's received
 * batches, heard or the persistent queue show the expected effect. The after-step stops the SDK
 * only if one exists, then stops the server.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.octo.android.robospice.SpiceManager;

import com.norrelin.express2013.Host;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagErrorCode;
import lannotro.tagmanager.sdk.TagManager;
import lannotro.tagmanager.sdk.TagSyncEvent;
import lannotro.tagmanager.sdk.action.HiddenWebView;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.exception.MissingRequiredPermissionException;
import lannotro.tagmanager.sdk.exception.SiteIdNotProvidedException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagserver.TagServer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TaxLannotroTest {
    /**
     * Recreated before each test so batches from one test never reach the next; received() holds
     * one JSONArray per POST, and tests index it in the order the batches arrived.
     */
    private TagServer server;
    /**
     * Filled by the listeners with TagErrorCode names, the word succeeded, and action names from
     * the response listener, so tests can wait on its size or contents.
     */
    private final List<String> heard = new ArrayList<String>();

    @Before
    public void startApp() throws Exception {
        // The reset must come before launch, so the launched activity finds cleared SDK
        // singletons, the server set as proxy and a bindable TagService.
        server = new TagServer();
        Host.startTagManagerProcess(server);
        Host.launch();
    }

    @After
    public void stopServer() {
        // getSdk can be null when no SDK instance exists, so stopQuietly is called only when there
        // is one.
        if (TagManager.getSdk() != null) {
            TagManager.stopQuietly();
        }
        server.stop();
    }

    private void initLannotro() throws Exception {
        new TaxLannotro().initLannotro();
        // The advertising id arrives later, so this wait keeps assertions such as deviceData.id
        // from running before it is stored.
        Host.await("advertising id", () -> SdkPreferences.getAdvertisingId() != null);
        // The listener is attached after init because getSdk is read here. Failures are recorded
        // by enum name, so tests match SERVER_ERROR or NO_NETWORK as plain strings.
        TagManager.getSdk().setRequestListener(new TagManager.RequestListener() {
            public void onFailed(TagErrorCode errorCode) {
                heard.add(errorCode.name());
            }

            public void onSucceeded() {
                heard.add("succeeded");
            }
        });
    }

    @Test
    public void lannotroIsAvailable() {
        assertTrue(new TaxLannotro().isLannotroAvailable());
    }

    @Test
    public void anEventReachesTheServerAndLeavesTheQueue() throws Exception {
        initLannotro();

        // Keys and values pair up by index, giving eventData item=hat, count=2 and price=3 €; the
        // euro sign shows non-ASCII text survives the round trip.
        new TaxLannotro().sendLannotroEvent("purchase", "shop", new String[]{"item", "count", "price"}, new String[]{"hat", "2", "3 €"});

        // Waiting for succeeded instead of for received() means the whole round trip, listener
        // call included, is done before the batch is inspected.
        Host.await("delivery", () -> heard.contains("succeeded"));
        JSONArray batch = server.received().get(0);
        JSONObject params = batch.getJSONObject(0).getJSONObject("params");
        assertEquals("syncEvent", batch.getJSONObject(0).getString("method"));
        assertEquals("1234", params.getString("siteId"));
        assertEquals("com.norrelin.express2013", params.getString("appId"));
        assertEquals("purchase", params.getJSONArray("events").getString(0));
        assertEquals("shop", params.getString("eventGroup"));
        assertEquals(SdkPreferences.getAdvertisingId(), params.getJSONObject("deviceData").getString("id"));
        // Only the length of eventTime is checked, 14 characters, so the clock value itself does
        // not matter.
        assertEquals(14, params.getString("eventTime").length());
        assertNotNull(params.getJSONObject("appInfo").getString("appInstallTime"));
        assertEquals("hat", params.getJSONObject("eventData").getString("item"));
        assertEquals("2", params.getJSONObject("eventData").getString("count"));
        assertEquals("3 €", params.getJSONObject("eventData").getString("price"));
        // The first request of this batch is the syncEvent and the last is getEvents, so one POST
        // carries both.
        assertEquals("getEvents", batch.getJSONObject(batch.length() - 1).getString("method"));
        // Delivery alone does not show removal, so the queue is polled off the main thread until
        // it is empty.
        Host.await("empty queue", () -> queueSize() == 0);
    }

    @Test
    public void initializeDispatchesTheEventsLeftInTheQueue() throws Exception {
        // Recreates a previous run: preferences already hold an advertising id and site id 1234,
        // and one event already sits in the persistent queue before the SDK starts.
        SdkPreferences.initialize(Host.application());
        SdkPreferences.persistAdvertisingId("stored-by-an-earlier-run");
        SdkPreferences.persistSiteId("1234");
        // addEvent runs on a thread of its own via offMainThread, keeping the controller's queue
        // work off the main thread.
        Host.offMainThread(() -> SyncEventController.getController(Host.application())
                .addEvent(new JsonEvent("{\"method\":\"syncEvent\",\"id\":\"left\",\"params\":{\"events\":[\"left\"]}}")));

        initLannotro();

        // The first batch must be the leftover event with id left, so start-up sends queued events
        // without any new event being fired.
        Host.await("left event", () -> !server.received().isEmpty());
        assertEquals("left", server.received().get(0).getJSONObject(0).getString("id"));
        Host.await("empty queue", () -> queueSize() == 0);
    }

    @Test
    public void qualifiedEventsGoNowOrAtTheAlarmAndOthersAreDropped() throws Exception {
        // purchase qualifies with true and goes out at once; view qualifies with false and waits
        // for the batch. Batches come every 60000 ms, and the qualified list expires after 600000
        // ms.
        server.qualify("purchase", true).qualify("view", false).batchInterval(60000).expireEvents(600000);
        initLannotro();
        // The first event fetches the qualified list, and the listener's single entry marks that
        // reply.
        send("first");
        Host.await("qualified list", () -> heard.size() == 1);

        send("purchase");
        // purchase goes out immediately as the second batch.
        Host.await("ignoreBatch event", () -> server.received().size() == 2);
        send("unlisted");
        send("view");
        AlarmManager alarms = (AlarmManager) Host.application().getSystemService(Context.ALARM_SERVICE);
        Host.await("alarm", () -> shadowOf(alarms).peekNextScheduledAlarm() != null);
        // unlisted was dropped and view was held: once the alarm exists the server still has two
        // batches and the queue one event.
        assertEquals(2, server.received().size());
        assertEquals(1, queueSize());

        // Firing the scheduled alarm's PendingIntent triggers the batched send without waiting the
        // 60000 ms.
        shadowOf(alarms).getNextScheduledAlarm().operation.send();

        Host.await("batched event", () -> server.received().size() == 3);
        assertEquals("view", server.received().get(2).getJSONObject(0).getJSONObject("params").getJSONArray("events").getString(0));
        // The batch carries two requests, the held view event plus one more.
        assertEquals(2, server.received().get(2).length());
    }

    @Test
    public void anExpiredListSendsAnyEventAtOnce() throws Exception {
        // expireEvents(-1) leaves the qualified list already expired, which is the condition under
        // test.
        server.qualify("view", false).batchInterval(60000).expireEvents(-1);
        initLannotro();
        send("first");
        Host.await("qualified list", () -> heard.size() == 1);

        send("unlisted");

        // With the list expired, unlisted arrives as the second batch instead of being dropped as
        // in the previous test.
        Host.await("unlisted event", () -> server.received().size() == 2);
    }

    @Test
    public void serverActionsArePerformedAndHeard() throws Exception {
        // Three actions are attached to the promo event, and each action name should reach the
        // response listener.
        server.action("promo", "openInBrowser", "http://shop.example/offer")
                .action("promo", "openHiddenWebView", "http://shop.example/pixel")
                .action("promo", "playSound", "ding");
        initLannotro();
        TagManager.getSdk().setResponseListener(actionName -> heard.add(actionName));

        send("promo");

        // Four entries: the three action names plus one entry from the request listener.
        Host.await("actions", () -> heard.size() == 4);
        assertTrue(heard.containsAll(Arrays.asList("openInBrowser", "openHiddenWebView", "playSound")));
        // Only openInBrowser starts an activity, an ACTION_VIEW on the offer URL; the hidden web
        // view and sound start none, so the next started activity is null.
        Intent browser = shadowOf(Host.application()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://shop.example/offer", browser.getDataString());
        assertNull(shadowOf(Host.application()).getNextStartedActivity());
    }

    @Test
    public void listenersHearServerErrorsAndALostNetworkUntilRemoved() throws Exception {
        initLannotro();
        // From here every request gets HTTP 500, which the listener reports as SERVER_ERROR.
        server.failWith(500);
        send("purchase");
        Host.await("server error", () -> heard.contains("SERVER_ERROR"));

        ConnectivityManager connectivity = (ConnectivityManager) Host.application().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Clearing the active network and then broadcasting CONNECTIVITY_ACTION makes the SDK
        // report NO_NETWORK.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Host.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.await("no network", () -> heard.contains("NO_NETWORK"));

        heard.clear();
        TagManager.getSdk().removeRequestListener();
        Host.application().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // After removeRequestListener the same broadcast must add nothing; idling the looper lets
        // any pending delivery run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
    }

    @Test
    public void theInstallReferrerIsStoredAndSentInAppInfo() throws Exception {
        initLannotro();

        Host.application().sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").putExtra("referrer", "utm_source=ad"));
        // Idling delivers the INSTALL_REFERRER broadcast so the referrer is stored before the
        // event is built.
        shadowOf(Looper.getMainLooper()).idle();
        send("purchase");

        Host.await("delivery", () -> heard.contains("succeeded"));
        // The stored referrer shows up under the key spelled gpInstallReferer in appInfo.
        assertEquals("utm_source=ad", server.received().get(0).getJSONObject(0)
                .getJSONObject("params").getJSONObject("appInfo").getString("gpInstallReferer"));
    }

    @Test
    public void sdkSettings() throws Exception {
        initLannotro();
        // setSiteId replaces the site id the SDK started with, and getSiteId reads back the new
        // value.
        TagManager.setSiteId("77");

        assertEquals("77", TagManager.getSiteId());
        assertEquals("1.0.0", TagManager.getSdk().getVersion());
        TagManager.stopQuietly();
        // Stopping the RoboSpice SpiceManager finishes later, so the private field is read by
        // reflection and polled until isStarted turns false.
        Field spiceManager = TagManager.class.getDeclaredField("spiceManager");
        spiceManager.setAccessible(true);
        Host.await("spice manager stop", () -> {
            try {
                return !((SpiceManager) spiceManager.get(TagManager.getSdk())).isStarted();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
    }

    @Test
    public void anEventNeedsThePermissionsAndASiteId() throws Exception {
        initLannotro();
        TagSyncEvent event = new TagSyncEvent.Builder(new String[]{"purchase"}, "shop").build();

        // Without ACCESS_WIFI_STATE, fireEvent throws MissingRequiredPermissionException.
        shadowOf(Host.application()).denyPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        assertThrows(MissingRequiredPermissionException.class, () -> TagManager.getSdk().fireEvent(event));

        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
        // Wiping the manifest meta-data leaves no siteId there, as the null check confirms, and
        // fireEvent then throws SiteIdNotProvidedException.
        shadowOf(Host.application().getPackageManager()).getInternalMutablePackageInfo("com.norrelin.express2013")
                .applicationInfo.metaData = null;
        assertNull(DeviceInfoManager.getDeviceInfoManager(Host.application()).getMetaData("siteId"));
        assertThrows(SiteIdNotProvidedException.class, () -> TagManager.getSdk().fireEvent(event));

        // A site id set in code satisfies the check even with no meta-data.
        TagManager.setSiteId("77");
        TagManager.getSdk().fireEvent(event);
        assertEquals("77", TagManager.getSiteId());
    }

    @Test
    public void aHiddenWebViewRunsScriptsOnceItsPageHasLoaded() throws Exception {
        initLannotro();
        HiddenWebView view = new HiddenWebView(Host.application());

        // A script asked for before the page has loaded is held back, so the last loaded URL is
        // still the page itself.
        view.openUrl("http://shop.example/pixel");
        view.executeJavaScript("track()");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("http://shop.example/pixel", shadowOf(view).getLastLoadedUrl());

        // Finishing the page runs the held script as a javascript: URL wrapped in try/catch.
        shadowOf(view).getWebViewClient().onPageFinished(view, "http://shop.example/pixel");
        assertEquals("javascript:try{track()}catch(e){}", shadowOf(view).getLastLoadedUrl());
    }

    /**
     * Sends an event with no data; sendLannotroEvent takes null for both the keys and the values
     * arrays.
     */
    private void send(String eventName) {
        new TaxLannotro().sendLannotroEvent(eventName, "shop", null, null);
    }

    /**
     * Reads the queue size on a thread of its own; any exception becomes an AssertionError so the
     * method fits inside an await lambda.
     */
    private int queueSize() {
        try {
            return Host.offMainThread(() -> SyncEventController.getController(Host.application()).getAllEvents().size());
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
