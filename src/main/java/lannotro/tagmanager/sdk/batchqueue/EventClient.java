package lannotro.tagmanager.sdk.batchqueue;

import lannotro.tagmanager.sdk.TagSyncEvent;

import java.util.List;

/**
 * The interface for a client where it get the state of the sync event service
 */
public interface EventClient {
	
	/**
	 *	Check whether this client has any event to send or not 
	 * @return <code>true</code> if there at least one event in the queue to send
	 */
	boolean hasAnyPendingEvent();

	/**
	 * Check whether batching should be skipped for the given event
	 * @param syncEvent the event to check
	 * @return <code>true</code> if batching should be skipped for the event
	 */
	boolean isIgnoreBatch(TagSyncEvent syncEvent);
	
	/**
	 * Check whether the given event is in the qualified event list
	 * @param syncEvent the event to check
	 * @return <code>true</code> if the event is qualified
	 */
	boolean isEventQualified(TagSyncEvent syncEvent);
	
	/**
	 *	Obtains the number of milliseconds for the posting time interval between prior
	 * selected event and the newly selected one
	 * @return  the number of milliseconds for the posting time interval between prior
	 * selected event and the newly selected one. 
	 * @see #getExpireTime()
	 */
	long getBatchInterval();
	
	/**
	 * Obtains the expiration time of the qualified event list
	 * @return  the expiration time of the qualified event list
	 */
	long getExpireTime();
	
	/**
	 * Check whether this client has response from Event server or not
	 * @return <code>true</code> if this client has response from Event server
	 */
	boolean hasQualifiedEventListAvailable();
	
	/**
	 * Check whether this client has current batch expired or not
	 * @return <code>true</code> if this client has current batch expired
	 */
	boolean isQualifiedEventListExpired();
	
	/**
	 * Obtains the {@link JsonEvent} list from the batch queue with the size 
	 * limiting by the <code>number</code> param
	 * @param number  the maximum number of events to retrieve
	 * @return a list of events from the batch queue
	 */
	List<JsonEvent> getEvents(int number);
	
	/**
	 * Obtains the {@link JsonEvent} list from the batch queue with the size limiting 
	 * the <code>percentage</code> param. The size of the list is calculated from current
	 * free heap size of the VM. For example, if the current free heap size is <code>10MB</code>
	 * and <code>percentage=0.5</code> then the max size of the list is <code>5MB</code>.
	 * 
	 * @param percentage the percentage of current VM's free heap
	 * @return a list of events from the batch queue
	 * @throws IllegalArgumentException as if the <code>percentage</code> is less than zero or 
	 * 									greater than 1
	 */
	List<JsonEvent> getEventsWithinHeapLimit(double percentage);
	
	/**
	 * Obtains all {@link JsonEvent} from the batch queue
	 * @return a list contains all events in the batch queue
	 */
	List<JsonEvent> getAllEvents();
}
