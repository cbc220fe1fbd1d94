/*
 * Sends the pending batched events to the tag server as one JSON POST and handles the gzip-encoded
 * reply. loadDataFromNetwork checks connectivity and the queue. flushBatchQueue then pulls events
 * within a heap limit, records their ids in SdkPreferences, appends a device-info entry and
 * serialises everything to a JSON array. The nested Listener acts on the outcome. On success it
 * removes the recorded events, broadcasts success and applies each parsed response; on failure it
 * broadcasts an error code chosen from the exception's cause. The ids persisted during flushing
 * are what links the sending half to the removal half.
 */
package lannotro.tagmanager.sdk.request;

import android.content.Context;

import com.octo.android.robospice.persistence.exception.SpiceException;
import com.octo.android.robospice.request.SpiceRequest;
import com.octo.android.robospice.request.listener.RequestListener;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.SdkPreferences;
import lannotro.tagmanager.sdk.TagConstants;
import lannotro.tagmanager.sdk.TagErrorCode;
import lannotro.tagmanager.sdk.TagSyncEvent;
import lannotro.tagmanager.sdk.action.Action;
import lannotro.tagmanager.sdk.action.ActionFactory;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.event.DeviceInfoBuilder;
import lannotro.tagmanager.sdk.event.GetEventDeviceInfoBuilder;
import lannotro.tagmanager.sdk.intent.PerformActionIntent;
import lannotro.tagmanager.sdk.intent.RequestFailureIntent;
import lannotro.tagmanager.sdk.intent.RequestSuccessIntent;
import lannotro.tagmanager.sdk.request.exception.EmptyBatchQueueException;
import lannotro.tagmanager.sdk.request.exception.NoNetworkException;
import lannotro.tagmanager.sdk.request.exception.TagServerException;
import lannotro.tagmanager.sdk.util.android.ConnectivityInfo;
import lannotro.tagmanager.sdk.util.concurrent.BackgroundTask;
import lannotro.tagmanager.sdk.util.concurrent.ThreadUtility;
import lannotro.tagmanager.sdk.util.misc.MemoryUtility;
import lannotro.tagmanager.sdk.util.misc.StreamUtility;
import lannotro.tagmanager.sdk.util.network.HttpClientProvider;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SyncEventSpiceRequest extends SpiceRequest<String> {
    /**
     * Passed as the heap limit to getEventsWithinHeapLimit when the batch is flushed.
     */
    private static final double MAX_HEAP_PERCENT = .1;
    private static final int MAX_EVENTS = 20;
    /**
     * Built once and handed with the context to GET_EVENT_BUILDER, whose output becomes the last
     * entry of every batch.
     */
    private static final TagSyncEvent QUALIFIED_REQUEST_EVENT = new TagSyncEvent.Builder(new String[]{"event"}, "group").build();
    private static final DeviceInfoBuilder GET_EVENT_BUILDER = new GetEventDeviceInfoBuilder();

    /**
     * Fair lock held for all of flushBatchQueue, so flushes through the same request instance run
     * one at a time and the persisted ids match the batch built in that step.
     */
    private final Lock lock = new ReentrantLock(true);
    private final Context appContext;

    public SyncEventSpiceRequest(Context appContext) {
        super(String.class);
        this.appContext = appContext;
    }

    /**
     * Both precondition checks sit outside the try, so their exceptions reach the caller without
     * being rewrapped by the catch below. Any later failure becomes a SpiceException carrying only
     * the original message, including a non-200 status, a JSON error or an I/O error.
     */
    @Override
    public String loadDataFromNetwork() throws SpiceException {
        if (!ConnectivityInfo.isConnected(appContext)) {
            appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.NO_NETWORK));
            throw new NoNetworkException();
        }
        SyncEventController controller = SyncEventController.getController(appContext);
        if (!controller.hasAnyPendingEvent()) {
            throw new EmptyBatchQueueException();
        }
        try {
            String events = flushBatchQueue(MAX_HEAP_PERCENT);

            // Diagnostics only: heap figures plus the batch size in bytes and its share as
            // computed by MemoryUtility.percentUse.
            Logger.e("loadDataFromNetwork(): memory free (or available): " + MemoryUtility.currentFreeMemory());
            Logger.e("loadDataFromNetwork(): memory in use: " + MemoryUtility.currentInUseMemory());
            Logger.e("loadDataFromNetwork(): memory max: " + MemoryUtility.maxMemory());
            Logger.e("loadDataFromNetwork(): memory events size: " + events.getBytes().length);
            Logger.e("loadDataFromNetwork(): memory % events/free: "
                    + MemoryUtility.percentUse(events.getBytes().length));
            Logger.e("loadDataFromNetwork(): sending request with: " + events);

            HttpClient client = HttpClientProvider.getHttpClient();

            HttpPost request = new HttpPost(TagConstants.SERVER_URL);
            request.setHeader("Accept-Encoding", "gzip");
            request.setHeader("Content-Type", "application/json");
            request.setEntity(new StringEntity(events, "UTF-8"));

            HttpResponse response = client.execute(request);
            HttpEntity entity = response.getEntity();
            final StatusLine status = response.getStatusLine();

            // Any status other than 200, including other 2xx codes, fails the request. Its body is
            // not read, so aborting the request releases the connection.
            if (status.getStatusCode() != 200) {
                request.abort();
                throw new TagServerException(status.getStatusCode());
            }

            // The body is decoded as gzip without checking Content-Encoding, matching the
            // Accept-Encoding header sent. A body that isn't gzip makes the GZIPInputStream
            // constructor throw an IOException, which the catch turns into a SpiceException.
            return StreamUtility.toString(new GZIPInputStream(entity.getContent()));

        } catch (Exception e) {
            Logger.e("loadDataFromNetwork() throws: " + e.getMessage());
            throw new SpiceException(e.getMessage());
        }
    }

    /**
     * The ids are persisted before the device-info entry is appended, so that synthetic entry is
     * not among the ids removed after a successful send. The list returned by the controller is
     * modified in place by the append.
     */
    private String flushBatchQueue(double heapPercent) {
        SyncEventController controller = SyncEventController.getController(appContext);
        lock.lock();
        try {
            final List<JsonEvent> eventList = controller.getEventsWithinHeapLimit(heapPercent);
            SdkPreferences.persistWillBeRemovedEvents(buildEventIds(eventList));

            String getEventJson = GET_EVENT_BUILDER.build(appContext, QUALIFIED_REQUEST_EVENT);
            eventList.add(new JsonEvent(getEventJson));

            return toJsonArray(eventList);
        } finally {
            lock.unlock();
        }
    }

    /**
     * Joins the unique ids with commas, then drops the trailing comma. For ids 5, 9 and 12 the
     * loop yields "5,9,12," and the result is "5,9,12". An empty list gives an empty string
     * because the deletion is skipped.
     */
    public String buildEventIds(List<JsonEvent> eventList) {
        StringBuilder builder = new StringBuilder();
        for (JsonEvent event : eventList) {
            builder.append(Long.toString(event.getUniqueId()));
            builder.append(",");
        }
        if (eventList.size() > 0) {
            builder.deleteCharAt(builder.length() - 1);
        }
        return builder.toString();
    }

    /**
     * Parses each event's stored JSON into an object so the body is one JSON array. A single
     * malformed event aborts the whole batch with a RuntimeException, which the catch in
     * loadDataFromNetwork converts to a SpiceException.
     */
    private String toJsonArray(List<JsonEvent> eventList) {
        final JSONArray jsonArray = new JSONArray();
        try {
            for (JsonEvent event : eventList) {
                jsonArray.put(new JSONObject(event.getJson()));
            }
        } catch (JSONException e) {
            Logger.e(e.getMessage());
            throw new RuntimeException(e.getMessage());
        }
        return jsonArray.toString();
    }

    /**
     * Holds the application context rather than the one passed in; its fair lock serialises
     * onRequestSuccess calls made on the same listener.
     */
    public static class Listener implements RequestListener<String> {
        private Context appContext;
        private final Lock lock = new ReentrantLock(true);

        public Listener(Context appContext) {
            this.appContext = appContext.getApplicationContext();
        }

        @Override
        public void onRequestFailure(SpiceException e) {
            Logger.e("onRequestFailure(): request failed due to: " + e.getMessage());
            final Throwable cause = e.getCause();
            if (cause != null) {
                if (cause instanceof NoNetworkException) {
                    appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.NO_NETWORK));
                } else if (cause instanceof EmptyBatchQueueException) {
                    // Do nothing
                } else {
                    appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.SERVER_ERROR));
                }
            } else {
                appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.SERVER_ERROR));
            }
        }

        @Override
        public void onRequestSuccess(final String json) {
            Logger.e("onRequestSuccess(): happened on thread: " + ThreadUtility.signature());
            Logger.e("onRequestSuccess(): successfully sent and received new response: " + json);
            try {
                if (lock.tryLock(2, TimeUnit.SECONDS)) {
                    try {
                        removeFinishedEvents();
                        appContext.sendBroadcast(new RequestSuccessIntent());

                        final SyncEventController controller = SyncEventController.getController(appContext);
                        try {
                            // Each parsed response either carries qualified events, which go to
                            // the controller, or carries actions, which are run in order.
                            final List<SyncEventResponse> responses = new SyncEventResponse.Parser().parseArray(json);
                            for (SyncEventResponse response : responses) {
                                if (response.hasQualifiedEvent()) {
                                    Logger.e("onRequestSuccess(): update qualified event list" + response.getQualifiedEvents().toString());
                                    controller.updateNewResponse(response);
                                } else {
                                    Logger.e("onRequestSuccess(): process action list");
                                    processActions(response.getActions());
                                }
                            }

                        } catch (Exception e) {
                            Logger.e("onRequestSuccess throws an exception while processing response: " + e.getMessage());
                            appContext.sendBroadcast(new RequestFailureIntent(TagErrorCode.UNEXPECTED_ERROR));
                        }


                    } finally {
                        lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                Logger.e("Interrupted throws onRequestSuccess()");
                // Restores the interrupt flag cleared when tryLock threw, so code further up the
                // thread can still see the interruption.
                Thread.currentThread().interrupt();
            }
        }

        /**
         * Creates each action through ActionFactory, runs it, then broadcasts its name. An
         * exception from any action stops the remaining ones and reaches the catch in
         * onRequestSuccess.
         */
        private void processActions(List<SyncEventResponse.EventAction> actions) throws Exception {
            for (SyncEventResponse.EventAction eventAction : actions) {
                Logger.e("processAction():  " + eventAction.getActionName());
                final Action action = ActionFactory.createAction(appContext, eventAction.getActionName(), eventAction.getActionData());
                action.execute();
                appContext.sendBroadcast(new PerformActionIntent(eventAction.getActionName()));
            }
        }

        /**
         * Deletes the events whose ids flushBatchQueue persisted; when no ids are stored (null),
         * nothing is removed.
         */
        private void removeFinishedEvents() {
            BackgroundTask task = new BackgroundTask() {
                @Override
                protected void doWork() {
                    SyncEventController controller = SyncEventController.getController(Listener.this.appContext);
                    final String eventIds = SdkPreferences.getToBeRemovedEventIds();
                    if (eventIds != null) {
                        controller.removeEvents(eventIds);
                    }
                }
            };
            task.run();
        }
    }
}
