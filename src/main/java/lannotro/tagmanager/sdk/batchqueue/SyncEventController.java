package lannotro.tagmanager.sdk.batchqueue;

import android.content.Context;

import lannotro.tagmanager.sdk.Logger;
import lannotro.tagmanager.sdk.TagSyncEvent;
import lannotro.tagmanager.sdk.request.SyncEventResponse;
import lannotro.tagmanager.sdk.util.concurrent.Shared;
import lannotro.tagmanager.sdk.util.misc.Precondition;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

/**
 * Controller object to manage the service state for a specified client. 
 * This object is used for multiple threads.
 * <p>
 * This class maintains the event batch queue and the latest sync event 
 * response.
 * <p>
 * Thread-safety is achieved by making all operations synchronized.
 */
public class SyncEventController implements EventClient, EventManager {
	
	@Shared
	private static volatile SyncEventController singleton;
	
	@Shared
	private SyncEventResponse response;

	@Shared
	private EventDataSource batchQueue;
	
	private static Object lock = new Object();
	
	/**
	 * Creates a controller.
	 */
	private SyncEventController(Context context) {
		// All event storage for the process goes through this single queue, guarded by this
		// object's monitor.
		batchQueue = new PersistentEventBatchQueue(context);
	}
	
	/**
	 * Obtains the shared controller, creating it on first use. 
	 * @return the shared controller
	 */
	public static SyncEventController getController(Context context){
		if(singleton == null){
			synchronized (lock){
				if(singleton == null){
					// Only the application context is kept, so the singleton does not hold an
					// Activity. Contexts passed on later calls are ignored.
					singleton = new SyncEventController(context.getApplicationContext());
				}
			}
		}
		return singleton;
	}

	@Override
	public synchronized long getExpireTime() {
		// No response has been received yet.
		if (response == null){
			return 0L;
		}	
		return response.getExpireEvents();
	}
	
	@Override
	public synchronized boolean hasQualifiedEventListAvailable() {
		return (response != null && response.hasQualifiedEvent());
	}
	
	@Override
	public synchronized boolean isQualifiedEventListExpired() {
		if(response != null){
			long timeout = response.getExpireEvents();
			// getExpireEvents is compared with currentTimeMillis, so it is an absolute time in
			// epoch milliseconds.
			return timeout < System.currentTimeMillis();
		}
		return false;
	}
	
	@Override
	public synchronized boolean isEventQualified(TagSyncEvent syncEvent) {
		// Until a response with qualified events arrives, every event counts as qualified.
		if (!hasQualifiedEventListAvailable()){
			return true;
		}
		HashSet<String> events = syncEvent.getEvents();
		HashMap<String, Boolean> qualifiedEvents = response.getQualifiedEvents();
		for(String e : events){
			if(qualifiedEvents.containsKey(e)){
				return true;
			}
		}
		return false;
	}
	
	@Override
	public synchronized boolean isIgnoreBatch(TagSyncEvent syncEvent) {
		if(hasQualifiedEventListAvailable()) {
			HashSet<String> events = syncEvent.getEvents();
			HashMap<String, Boolean> qualifiedEvents = response.getQualifiedEvents();
			
			for (String e : events) {
				// Batching is skipped if any of the event's names maps to true. Names that are
				// absent or map to false keep it batched.
				if (qualifiedEvents.containsKey(e) && qualifiedEvents.get(e)){
					return true;
				}
			}
			return false;
		}else{
			// Without a qualified list, batching is always skipped.
			return true;
		}
	}
	
	@Override
	public synchronized long getBatchInterval() {
		if(!hasQualifiedEventListAvailable()){
			return 0L;
		}
		return response.getBatchInterval();
	}
	
	@Override
	public synchronized boolean hasAnyPendingEvent() {
		// The queue reads SQLite, so every queue access here must be off the main thread.
		Precondition.notMainThread("removeEvents");
		return !batchQueue.isEmpty();
	}
	
	@Override
	public synchronized void updateNewResponse(SyncEventResponse response) {
		Logger.e("updateNewResponse(): batchInterval="
				+ response.getBatchInterval() + ", "
				+ response.getQualifiedEvents().toString());
		// The new response replaces the previous one entirely. Expiry and the qualified list are
		// not merged.
		this.response = response;
	}
	
	@Override
	public synchronized SyncEventResponse getSyncEventResponse() {
		return this.response;
	}
	
	@Override
	public synchronized JsonEvent addEvent(JsonEvent event) {
		Precondition.notMainThread("removeEvents");
		return batchQueue.add(event);
	}
	
	@Override
	public synchronized List<JsonEvent> getAllEvents() {
		Precondition.notMainThread("removeEvents");
		return batchQueue.getAllEvents();
	}
	
	@Override
	public synchronized List<JsonEvent> getEvents(int howMany) {
		Precondition.notMainThread("removeEvents");
		return batchQueue.getEvents(howMany);
	}
	
	@Override
	public synchronized List<JsonEvent> getEventsWithinHeapLimit(double percentage) {
		Precondition.notMainThread("removeEvents");
		return batchQueue.getEventsWithinHeapLimit(percentage);
	}
	
	@Override
	public synchronized void removeEvents(String eventIds) {
		Precondition.notMainThread("removeEvents");
		batchQueue.remove(eventIds);
	}
}
