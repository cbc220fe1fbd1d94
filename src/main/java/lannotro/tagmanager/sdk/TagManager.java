/*
 * Queues tagged events and sends them to a server in batches, acting as a broadcast receiver for
 * the SDK's own intents. initialize builds one instance on the application context, registers it
 * and two inner receivers, starts an advertising-ID lookup thread and the SpiceManager, and
 * dispatches anything already queued. fireEvent checks permissions and the site ID, then a
 * background task ranks the event against the controller's qualified list: send now, queue and set
 * an alarm, or drop. The fair lock serialises priority checks, alarm scheduling and dispatch,
 * while earliestTime records the pending alarm. Each success broadcast triggers another dispatch
 * while events remain pending.
 */
package lannotro.tagmanager.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.octo.android.robospice.SpiceManager;

import lannotro.tagmanager.sdk.batchqueue.Dispatchable;
import lannotro.tagmanager.sdk.batchqueue.EventClient;
import lannotro.tagmanager.sdk.batchqueue.EventManager;
import lannotro.tagmanager.sdk.batchqueue.JsonEvent;
import lannotro.tagmanager.sdk.batchqueue.SyncEventController;
import lannotro.tagmanager.sdk.event.DeviceInfoBuilder;
import lannotro.tagmanager.sdk.event.SyncEventDeviceInfoBuilder;
import lannotro.tagmanager.sdk.exception.GooglePlayServiceIdNotProvidedException;
import lannotro.tagmanager.sdk.exception.SiteIdNotProvidedException;
import lannotro.tagmanager.sdk.intent.RequestFailureIntent;
import lannotro.tagmanager.sdk.request.OneShotRetryPolicy;
import lannotro.tagmanager.sdk.request.SyncEventSpiceRequest;
import lannotro.tagmanager.sdk.scheduler.alarm.AbstractAlarmScheduler;
import lannotro.tagmanager.sdk.scheduler.alarm.SyncEventAlarmScheduler;
import lannotro.tagmanager.sdk.util.android.ConnectivityInfo;
import lannotro.tagmanager.sdk.util.android.DeviceInfoManager;
import lannotro.tagmanager.sdk.util.android.PermissionChecker;
import lannotro.tagmanager.sdk.util.concurrent.BackgroundTask;
import lannotro.tagmanager.sdk.util.concurrent.UiThreadHandler;
import lannotro.tagmanager.sdk.util.misc.TimeUtility;

import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

/**
 * <p>TagManager is a Tag Manager Object and is a singleton. Call <code>TagManager.initialize(Context)</code> to initialize it.</p>
 * @see TagManager#initialize(Context)
 */
public final class TagManager extends BroadcastReceiver {
    /**
     * Guards the double-checked creation of singleton in initialize.
     */
    private static Object singletonLock = new Object();
    /**
     * Null until initialize runs, so getSdk and stopQuietly depend on initialize having been
     * called first.
     */
    private static TagManager singleton;
    /**
     * Static and shared, it turns a TagSyncEvent plus device info into the JSON string that
     * addEventJsonToBatchQueue queues.
     */
    private static final DeviceInfoBuilder EVENT_BUILDER = new SyncEventDeviceInfoBuilder();

    /**
     * Maps each broadcast action to its handler for onReceive; every action registered in
     * initialize needs an entry here.
     */
    private final HashMap<String, BroadcastReceiverAction> RECEIVER_ACTIONS = new HashMap<String, BroadcastReceiverAction>();
    private Context appContext;
    private RequestListener requestListener;
    private ResponseListener responseListener;
    private SpiceManager spiceManager;
    /**
     * Fair, so threads waiting in determineEventPriority, tryScheduleAlarmTask and dispatch
     * acquire it in arrival order.
     */
    private ReentrantLock lock = new ReentrantLock(true/*fairness, meaning FIFO*/);
    /**
     * Epoch millis of the earliest alarm already scheduled, or -1 when none is pending; it is
     * volatile because the logging in tryScheduleAlarmTask reads it outside the lock.
     */
    private volatile long earliestTime = -1;
    private AbstractAlarmScheduler scheduler;
    private Dispatchable eventDispatcher;

    private TagManager(Context appContext){
        // Keeping the application context, not an Activity, lets the singleton outlive any screen
        // without holding it.
        this.appContext = appContext.getApplicationContext();
        UiThreadHandler.initialize();
        // Preferences must exist before the dispatcher, the receivers or the advertising task read
        // or write them.
        SdkPreferences.initialize(this.appContext);
        spiceManager = new SpiceManager(TagService.class);
        // The four handlers below are registered before initialize registers this receiver, so no
        // broadcast can arrive before its handler exists.
        RECEIVER_ACTIONS.put(TagConstants.Intent.REQUEST_FAILURE, new FireRequestFailure());
        RECEIVER_ACTIONS.put(TagConstants.Intent.REQUEST_SUCCESS, new FireRequestSuccess());
        RECEIVER_ACTIONS.put(TagConstants.Intent.RESPONSE_ACTION_PERFORM, new FireResponsePerform());
        RECEIVER_ACTIONS.put(TagConstants.Intent.GOOGLE_PLAY_INSTALL_REFERRER, new GooglePlayInstallReferrer());
        scheduler = new SyncEventAlarmScheduler(this.appContext);
        eventDispatcher = new SyncEventDispatcher(this);
    }

    /**
     * <p>initialize TagManager, you should call it as early as possible e.g the mainActivity.onCreate or fragment.onCreate, and only
     * call it once.</p>
     * @param activityContext An Activity context or fragment context.
     */
    public static void initialize(Context activityContext){
        // The outer check skips locking after the first call; the inner check stops a second
        // instance when two threads pass the outer check together.
        if(singleton == null){
            synchronized(singletonLock){
                if(singleton == null){
                    IntentFilter myIntentFilter = new IntentFilter();
                    myIntentFilter.addAction(TagConstants.Intent.REQUEST_FAILURE);
                    myIntentFilter.addAction(TagConstants.Intent.REQUEST_SUCCESS);
                    myIntentFilter.addAction(TagConstants.Intent.RESPONSE_ACTION_PERFORM);
                    // The field initializers for networkReceiver and alarmReceiver run in this
                    // constructor, so both exist before the registrations below use them.
                    singleton = new TagManager(activityContext.getApplicationContext());
                    //only this app, which holds its own signature permission, may send the sdk's broadcasts
                    String broadcastPermission = singleton.appContext.getPackageName() + TagConstants.BROADCAST_PERMISSION;
                    activityContext.getApplicationContext().registerReceiver(singleton,
                            myIntentFilter, broadcastPermission, null);
                    //the install referrer comes from the store app, which holds no permission of this app
                    activityContext.getApplicationContext().registerReceiver(singleton,
                            new IntentFilter(TagConstants.Intent.GOOGLE_PLAY_INSTALL_REFERRER));

                    //register a receiver to listen to connectivity changes
                    IntentFilter networkIntentFilter = new IntentFilter();
                    // The system sends connectivity changes, so this registration carries no
                    // permission.
                    networkIntentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
                    activityContext.getApplicationContext().registerReceiver(singleton.networkReceiver,
                            networkIntentFilter);

                    //register a receiver to listen to ALARM broadcast
                    IntentFilter alarmFilter = new IntentFilter();
                    alarmFilter.addAction(TagConstants.Intent.ALARM_SCHEDULER_RECEIVER);
                    // Alarm broadcasts reach alarmReceiver only when the sender holds the app's
                    // own permission.
                    activityContext.getApplicationContext().registerReceiver(singleton.alarmReceiver,
                            alarmFilter, broadcastPermission, null);

                    // getAdvertisingIdInfo blocks and must not run on the main thread, so the
                    // lookup gets its own thread; failures there do not reach initialize's caller.
                    Thread t = new Thread(new GoogleAdvertisingTask(singleton.appContext));
                    t.start();
                    // Starting only when not yet started avoids a second start of the same
                    // SpiceManager.
                    if(!singleton.spiceManager.isStarted()) {
                        singleton.spiceManager.start(singleton.appContext);
                    }
                    BackgroundTask bgTask = new BackgroundTask() {
                        @Override
                        protected void doWork() {
                            // Sends any events left queued from an earlier run as soon as the SDK
                            // comes up.
                            singleton.eventDispatcher.dispatch();
                        }
                    };
                    bgTask.run();
                }
            }
        }
    }

    /**
     * Reads singleton directly, so initialize must already have run; shouldStop is only called on
     * a started manager.
     */
    public static void stopQuietly(){
        if(singleton.spiceManager.isStarted()) {
            singleton.spiceManager.shouldStop();
        }
    }


    /**
     * <p>Set site ID</p>
     * @param siteId The site ID.
     */
	public static void setSiteId(String siteId) {
		// A null siteId is ignored; a readable integer site ID in the manifest meta-data replaces
		// this value on the next fireEvent.
		SdkPreferences.persistSiteId(siteId);
	}

    public static String getSiteId() {
        return SdkPreferences.getSiteId();
    }

    public static TagManager getSdk(){
		// Returns null until initialize has created the instance.
		return singleton;
	}
	
	/**
	* <p>Fire a Tag Event.</p>
	*
	* @param event - A TagSyncEvent will be added to queue, and subsequently get sent to Tag Manager server
	* @throws SiteIdNotProvidedException if no site ID is found in the meta-data and none was stored before.
	*/
	public final void fireEvent(TagSyncEvent event){
		// The checks run on the caller's thread, so their exceptions reach the caller before any
		// background work starts.
		checkRequirement();
        processEvent(event);
	}

    private void processEvent(TagSyncEvent event) {
        // Copied to a final local so the anonymous task can capture it.
        final TagSyncEvent finalEvent = event;
        BackgroundTask bgTask = new BackgroundTask() {
            @Override
            protected void doWork() {
                Logger.e("processEvent(): batch interval= "
                        + SyncEventController.getController(appContext).getBatchInterval());

                EventPriority status = determineEventPriority(finalEvent);
                switch (status) {
                    case MUST_GO_NOW:
                        Logger.e("processEvent(): priority event, must go NOW");
                        // Dispatch sends everything pending, not just this event, so earlier
                        // queued events go out with it.
                        addEventJsonToBatchQueue(finalEvent);
                        eventDispatcher.dispatch();
                        break;
                    case WILL_GO:
                        Logger.e("processEvent(): Not priority event, so it will go later");
                        addEventJsonToBatchQueue(finalEvent);
                        // The event waits in the queue until the alarm fires or another dispatch
                        // sends it.
                        tryScheduleAlarmTask();
                        break;
                    case NEVER:
                        // The event is not queued, so it is dropped.
                        Logger.e("processEvent(): Bad event, it will never go!!!");
                        break;
                    default:
                        break;
                }
            }
        };
        bgTask.run();
    }

    /*
    Setup the alarm manager to dispatch queued events after the batch interval, unless an earlier alarm is already set
     */
    public void tryScheduleAlarmTask() {
        EventClient eventClient = SyncEventController.getController(this.appContext);
        Calendar calendar = Calendar.getInstance();
        long scheduledExecutionTime = calendar.getTimeInMillis() + eventClient.getBatchInterval();
        Logger.e("tryScheduleAlarmTask(): currentTime= "
                + TimeUtility.readableDateTime(calendar.getTimeInMillis()));
        Logger.e("tryScheduleAlarmTask(): earliestTime= "
                + TimeUtility.readableDateTime(earliestTime) + ", or= " + earliestTime);

        // Holding the lock makes the compare and update of earliestTime atomic with respect to
        // dispatch resetting it to -1.
        lock.lock();
        try {
            if(earliestTime == -1 || scheduledExecutionTime < earliestTime) {
                Logger.e("tryScheduleAlarmTask(): schedule this event @" + TimeUtility.readableDateTime(earliestTime)
                        + ", or= " + earliestTime);

                earliestTime = scheduledExecutionTime;
                scheduler.schedule(this.appContext, scheduledExecutionTime);
            }
        } finally {
            lock.unlock();
        }
        Logger.e("tryScheduleAlarmTask(): no need schedule for this event");
    }

    public enum EventPriority{
        MUST_GO_NOW,
        WILL_GO,
        NEVER
    }

    /**
     * With no qualified event list or an expired one every event must go now; otherwise a
     * qualified event goes now if it ignores batching, otherwise later, and an unqualified event
     * never goes.
     */
    private EventPriority determineEventPriority(TagSyncEvent event) {
        EventClient eventClient = SyncEventController.getController(this.appContext);
        // The controller checks run under the same lock as dispatch and alarm scheduling, so they
        // never interleave with them.
        lock.lock();
        try {
            if(!eventClient.hasQualifiedEventListAvailable() || eventClient.isQualifiedEventListExpired()) {
                if (!eventClient.hasQualifiedEventListAvailable()) {
                    Logger.e("determineEventPriority(): We don't have any qualified event list");
                }

                if (eventClient.isQualifiedEventListExpired()) {
                    Logger.e("determineEventPriority(): Our qualified event list was expired!");
                }

                return EventPriority.MUST_GO_NOW;
            } else {
                Logger.e("determineEventPriority(): We have some qualified events to check, yay!!!");

                //check if event is qualified or not ?
                if (eventClient.isEventQualified(event)) {
                    Logger.e("determineEventPriority(): This event is in one of the qualified events");
                    // isIgnoreBatch lets a qualified event skip the batch interval and be sent
                    // immediately.
                    return eventClient.isIgnoreBatch(event) ? EventPriority.MUST_GO_NOW : EventPriority.WILL_GO;
                } else {
                    Logger.e("determineEventPriority(): Bad event!!! not in qualified event list");
                    return EventPriority.NEVER;
                }
            }
        } finally {
            lock.unlock();
        }
    }

    /**
     * Any exception from building or queuing is only logged, so the event is lost and fireEvent's
     * caller is not told.
     */
    private void addEventJsonToBatchQueue(TagSyncEvent event) {
        try {
            EventManager em = SyncEventController.getController(this.appContext);
            String json = EVENT_BUILDER.build(this.appContext, event);
            em.addEvent(new JsonEvent(json));
        } catch (Exception e) {
            Logger.e("addEventJsonToBatchQueue failed: " + e.getMessage());
        }
    }

    private void checkRequirement(){
        // Permissions are checked before the site ID, so a missing permission is reported first.
        checkAllRequiredPermission();
        checkAndSetIfSiteIdProvided();
    }

    private void checkAllRequiredPermission(){
        // Checks the network-state, Wi-Fi-state and internet permissions in turn through
        // checkIfNotThrow.
        PermissionChecker permissionChecker = PermissionChecker.getPermissionChecker(appContext);
        permissionChecker.checkIfNotThrow(PermissionChecker.DevicePermission.ACCESS_NETWORK_STATE);
        permissionChecker.checkIfNotThrow(PermissionChecker.DevicePermission.ACCESS_WIFI_STATE);
        permissionChecker.checkIfNotThrow(PermissionChecker.DevicePermission.INTERNET);
    }

    /**
     * Example: meta-data siteId 1234 becomes "1234" and overwrites the stored ID. If the lookup or
     * the Integer cast fails, or the entry is absent and unboxing null throws, the catch runs:
     * with a stored ID, siteId stays null and persistSiteId ignores it, keeping the stored ID;
     * with none, SiteIdNotProvidedException is thrown to fireEvent's caller.
     */
    private void checkAndSetIfSiteIdProvided() {
        String siteId = null;
        try {
            DeviceInfoManager manager = DeviceInfoManager.getDeviceInfoManager(this.appContext);
            Integer metaSiteId = (Integer) manager.getMetaData(TagConstants.SITE_ID_META_DATA_KEY);
            siteId = Integer.toString(metaSiteId);
        } catch (Exception e) {
            if (SdkPreferences.getSiteId() == null) {
                throw new SiteIdNotProvidedException();
            }
        }
        SdkPreferences.persistSiteId(siteId);
    }

    public final String getVersion(){
        return TagConstants.SDK_BUILD;
    }

	/**
	 * Implementation of Broadcast Receiver for internal SDK usage. Don't use this one
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Only actions put into RECEIVER_ACTIONS in the constructor have a handler here.
		BroadcastReceiverAction action = RECEIVER_ACTIONS.get(intent.getAction());
		action.take(intent);
	}

    /**
     * <p>singleton Interface that gets notified by the SDK when an event is performed by a backend server.</p>
     * <p>your android application must listen to this event whenever another shit should be done.</p>.
     */
	public interface ResponseListener{
		/**
		 * actionName is the "actionName" extra of a RESPONSE_ACTION_PERFORM broadcast.
		 */
		void onActionPerformed(String actionName);
	}

    /**
     * <p>begin listening to actions performed by Tag Manager SDK.</p>
     * @param responseListener Method <code>onActionPerformed(String actionName)</code> should be use to determine which events to listen and what to do with this.
     */
	public void setResponseListener(ResponseListener responseListener){
		// Only one listener is held; setting another replaces the first.
		this.responseListener = responseListener;
	}
    /**
     * <p>remove listening to actions performed by Tag Manager SDK.</p>
     */
	public void removeResponseListener() {
		this.responseListener = null;
	}
	
	/**
	 * Told of delivery outcomes through the REQUEST_SUCCESS and REQUEST_FAILURE broadcasts.
	 */
	public interface RequestListener{
		void onFailed(TagErrorCode errorCode);
		void onSucceeded(); //request is successful
	}
	
	/**
	 * <p>begin listening to whether the Event was successfully delivered to Tag Manager servers.</p>
	 * @param requestListener The request listener to be used by the SDK to notify back when the event has been delivered.
     *                        This is to answer the question of whether Message was successfully delivered to Tag Manager server or not.
	 */
	public void setRequestListener(RequestListener requestListener){
		// Only one listener is held; setting another replaces the first.
		this.requestListener = requestListener;
	}
	
	/**
	 * <p>stop listening to whether the Event was successfully delivered to Tag Manager servers.</p>
	 */
	public void removeRequestListener(){
		this.requestListener = null;
	}
	

	private class FireRequestSuccess implements BroadcastReceiverAction{
		@Override
		public void take(Intent intent) {
			// The listener is told first, then the next request starts while events remain
			// pending, so a backlog drains one request after another.
			if(requestListener != null){
				requestListener.onSucceeded();
			}

            BackgroundTask bgTask = new BackgroundTask() {
                @Override
                protected void doWork() {
                    EventClient eventClient = SyncEventController.getController(appContext);
                    if(eventClient.hasAnyPendingEvent()) {
                        eventDispatcher.dispatch();
                    }
                }
            };
            bgTask.run();
		}
	}

	private class FireRequestFailure implements BroadcastReceiverAction{
		@Override
		public void take(Intent intent) {
			// getSerializableExtra returns null when the "errorCode" extra is absent, so the
			// listener can receive a null code.
			TagErrorCode errorCode = (TagErrorCode) intent.getSerializableExtra("errorCode");
			if(requestListener != null){
				requestListener.onFailed(errorCode);
			}
		}
	}
	
	private class FireResponsePerform implements BroadcastReceiverAction{
		@Override
		public void take(Intent intent) {
			// The name comes from the "actionName" extra and is passed on unchanged.
			String actionName = intent.getExtras().getString("actionName");
			if(responseListener != null){
				responseListener.onActionPerformed(actionName);
			}
		}
	}
	
	private class GooglePlayInstallReferrer implements BroadcastReceiverAction{
		@Override
		public void take(Intent intent) {
			// A null referrer is ignored by persistInstallReferrer, keeping any earlier value.
			String installReferrer = intent.getExtras().getString("referrer");
            SdkPreferences.persistInstallReferrer(installReferrer);
        }
	}
	
	interface BroadcastReceiverAction{
		void take(Intent intent);
	}


    /**
     * Fires when a scheduled alarm is delivered and sends everything queued by then.
     */
    private BroadcastReceiver alarmReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            Calendar calendar = Calendar.getInstance();
            Logger.e("onReceive(): AlarmManager on receive intent at "
                    + TimeUtility.readableDateTime(calendar.getTimeInMillis()));
            BackgroundTask bgTask = new BackgroundTask() {
                @Override
                protected void doWork() {
                    eventDispatcher.dispatch();
                }
            };

            bgTask.run();
        }
    };

    /**
     * Static and holding the manager explicitly, it sends all pending events as one request while
     * holding the manager's lock.
     */
    private static class SyncEventDispatcher implements Dispatchable {
        private TagManager tagManager;
        /**
         * Seconds to wait for the lock before giving up on this dispatch.
         */
        private static final long LOCK_TIMEOUT = 2; //2 s

        public SyncEventDispatcher(TagManager tagManager) {
            this.tagManager = tagManager;
        }

        @Override
        public void dispatch() {
            try {
                // If the lock is not free within 2 s this dispatch does nothing, and pending
                // events wait for the next alarm, success or fired event.
                if (tagManager.lock.tryLock(LOCK_TIMEOUT, TimeUnit.SECONDS)) {
                    try {
                        EventClient eventClient = SyncEventController.getController(tagManager.appContext);
                        // Starting no request when the queue is empty also leaves earliestTime and
                        // its alarm untouched.
                        if (eventClient.hasAnyPendingEvent()) {
                            //don't need to make problem, so let's reset until next time scheduler is fired.
                            tagManager.earliestTime = -1;

                            SyncEventSpiceRequest request = new SyncEventSpiceRequest(tagManager.appContext);
                            request.setRetryPolicy(new OneShotRetryPolicy());
                            SyncEventSpiceRequest.Listener spiceListener =
                                    new SyncEventSpiceRequest.Listener(tagManager.appContext);
                            // TagManager.singleton is the same object as tagManager here, since
                            // only initialize builds a TagManager.
                            TagManager.singleton.spiceManager.execute(request, spiceListener);
                        } else {
                            Logger.e("dispatch(): we have no pending request at this time.");
                        }
                    } finally {
                        tagManager.lock.unlock();
                    }
                }
            } catch (InterruptedException e) {
                Logger.e("dispatch() was interrupted.");
                // Restores the interrupt flag that tryLock cleared, so code further up can still
                // see the interrupt.
                Thread.currentThread().interrupt();
            }
        }
    }

    /**
     * Fetches the advertising ID and limit-ad-tracking flag on its own thread and saves both to
     * SdkPreferences.
     */
    private static class GoogleAdvertisingTask implements Runnable {
        private Context appContext;

        public GoogleAdvertisingTask(Context appContext) {
            this.appContext = appContext;
        }

        @Override
        public void run() {
            try {
                AdvertisingIdClient.Info googleAdInfo = AdvertisingIdClient
                        .getAdvertisingIdInfo(this.appContext);
                Logger.e("persistAdvertisingId() :" + googleAdInfo.getId());
                // A null ID is ignored by persistAdvertisingId, but the limit-ad-tracking flag is
                // always written.
                SdkPreferences.persistAdvertisingId(googleAdInfo.getId());
                SdkPreferences.persistIsLimitAdTrackingEnabled(googleAdInfo.isLimitAdTrackingEnabled());
            } catch (GooglePlayServicesRepairableException e) {
                // Each exception is rethrown out of run on the worker thread, not to the thread
                // that called initialize.
                throw new GooglePlayServiceIdNotProvidedException(e.getMessage());
            } catch (GooglePlayServicesNotAvailableException e) {
                throw new GooglePlayServiceIdNotProvidedException(e.getMessage());
            } catch (IOException e) {
                throw new GooglePlayServiceIdNotProvidedException(e.getMessage());
            }
        }
    }

    /**
     * <p>If the device loses data connectivity, a request failure with NO_NETWORK is broadcast.</p>
     */
    private BroadcastReceiver networkReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only losing connectivity produces a broadcast; regaining it sends nothing.
            if (!ConnectivityInfo.isConnected(context)) {
                Intent idontHaveNetwork = new RequestFailureIntent(TagErrorCode.NO_NETWORK);
                appContext.sendBroadcast(idontHaveNetwork);
            }
        }
    };
}
