/*
 * Pins down SDK rules that need no server: the persistent queue's cap and order, how the
 * SyncEventResponse parser orders and defaults its fields, which location provider
 * DeviceInfoManager picks for the granted permission, and what the SyncEventSpiceRequest listener
 * broadcasts on failure and success. Tests that depend on singletons or preferences clear them
 * with Host.clearStatic first, so they start as a new process would.
 */
package lannotro.tagmanager.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import com.norrelin.express2013.Host;
import com.octo.android.robospice.persistence.exception.SpiceException;

import java.util.ArrayList;
import java.util.List;

import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.PersistentEventBatchQueue;
import lannotro.tagmanager.sdk.request.SyncEventResponse;
import lannotro.tagmanager.sdk.request.SyncEventSpiceRequest;
import lannotro.tagmanager.sdk.request.exception.EmptyBatchQueueException;
import lannotro.tagmanager.sdk.request.exception.NoNetworkException;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.PermissionChecker;

import org.json.JSONException;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SdkRulesTest {

    @Test
    public void theQueueKeepsTheNewestThousandEvents() {
        PersistentEventBatchQueue queue = new PersistentEventBatchQueue(Host.application());
        // Adding n = 0 through 1000 puts 1001 events into a queue capped at 1000.
        for (int i = 0; i <= 1000; i++) {
            queue.add(new JsonEvent("{\"n\":" + i + "}"));
        }

        // The oldest event, n=0, is the one dropped, so size stays 1000 and n=1 heads the queue.
        assertEquals(1000, queue.size());
        assertEquals("{\"n\":1}", queue.getEvents(1).get(0).getJson());
        assertEquals(10, queue.getEvents(10).size());
        // remove takes the unique id as a string and returns true here; afterwards n=2 heads the
        // queue.
        assertTrue(queue.remove(Long.toString(queue.getEvents(1).get(0).getUniqueId())));
        assertEquals("{\"n\":2}", queue.getAllEvents().get(0).getJson());
    }

    @Test
    public void theParserReversesArraysAndDefaultsMissingKeys() throws Exception {
        // Two responses go in as a then b; the parser returns them reversed, so index 0 is b.
        List<SyncEventResponse> responses = new SyncEventResponse.Parser().parseArray("["
                + "{\"jsonrpc\":\"2.0\",\"id\":\"a\",\"result\":{\"qualifiedEvents\":["
                + "{\"eventName\":\"buy\",\"ignoreBatch\":true},{\"eventName\":\"buy\",\"ignoreBatch\":false}],"
                + "\"actions\":[{\"actionName\":\"first\",\"actionData\":1},{\"actionName\":\"second\",\"actionData\":2}]}},"
                + "{\"id\":\"b\"}]");

        assertEquals("b", responses.get(0).getId());
        // b has no jsonrpc and no result, which gives a null version and no qualified event
        // instead of an exception.
        assertNull(responses.get(0).getJsonRpcVersion());
        assertFalse(responses.get(0).hasQualifiedEvent());
        SyncEventResponse first = responses.get(1);
        // The JSON lists buy twice, true and then false, and the map holds true for buy.
        assertTrue(first.getQualifiedEvents().get("buy"));
        // A missing batchInterval defaults to 0.
        assertEquals(0, first.getBatchInterval());
        // Actions come back reversed too, so second sits at index 0.
        assertEquals("second", first.getActions().get(0).getActionName());
        // A qualified event without ignoreBatch is an error, not a default.
        assertThrows(JSONException.class, () -> new SyncEventResponse.Parser()
                .parse("{\"result\":{\"qualifiedEvents\":[{\"eventName\":\"buy\"}]}}"));
    }

    @Test
    public void gpsNeedsTheFineLocationPermission() throws Exception {
        // Clearing both singletons keeps instances from earlier tests from carrying over.
        Host.clearStatic(DeviceInfoManager.class, "singleton");
        Host.clearStatic(PermissionChecker.class, "singleton");
        LocationManager locations = (LocationManager) Host.application().getSystemService(Context.LOCATION_SERVICE);
        // Both providers are on, and each has a last location tagged with its own name, so the
        // result's provider shows which one was chosen.
        for (String provider : List.of(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            shadowOf(locations).setProviderEnabled(provider, true);
            shadowOf(locations).setLastKnownLocation(provider, new Location(provider));
        }
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        DeviceInfoManager device = DeviceInfoManager.getDeviceInfoManager(Host.application());

        // With only coarse permission, the network provider's location comes back.
        assertEquals(LocationManager.NETWORK_PROVIDER, device.getLastLocation().getProvider());
        // Granting fine location on the same instance switches the result to GPS, so the
        // permission is checked on each call, not at creation.
        shadowOf(Host.application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        assertEquals(LocationManager.GPS_PROVIDER, device.getLastLocation().getProvider());
    }

    @Test
    public void failuresMapToTheirErrorCodes() throws Exception {
        // The listener is built on freshly reset and initialised preferences.
        Host.clearStatic(SdkPreferences.class, "prefs");
        SdkPreferences.initialize(Host.application());
        SyncEventSpiceRequest.Listener listener = new SyncEventSpiceRequest.Listener(Host.application());

        // These five calls must produce exactly the five broadcasts listed below, in that order.
        listener.onRequestFailure(new SpiceException("down", new NoNetworkException()));
        listener.onRequestFailure(new SpiceException("empty", new EmptyBatchQueueException()));
        listener.onRequestFailure(new SpiceException("status", new SpiceException("500")));
        listener.onRequestFailure(new SpiceException("no cause"));
        listener.onRequestSuccess("not json");

        List<String> sent = new ArrayList<String>();
        for (Intent intent : shadowOf(Host.application()).getBroadcastIntents()) {
            // A broadcast with an errorCode extra is read by that code, others by their action, so
            // success and errors fit in one list.
            sent.add(intent.hasExtra("errorCode") ? intent.getSerializableExtra("errorCode").toString() : intent.getAction());
        }
        assertEquals(List.of("NO_NETWORK", "SERVER_ERROR", "SERVER_ERROR", TagConstants.Intent.REQUEST_SUCCESS, "UNEXPECTED_ERROR"), sent);
    }
}
