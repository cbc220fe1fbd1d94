package lannotro.tagmanager.sdk.batchqueue;

import lannotro.tagmanager.sdk.request.SyncEventResponse;

/**
 * The interface for a manager that changes the state of the sync event service
 */
public interface EventManager {

	/**
	 * Adds an event to the batch queue
	 * @param event the event to add
	 * @return the event, with its unique id set
	 */
	JsonEvent addEvent(JsonEvent event);

	/**
	 * Removes events from the batch queue
	 * @param eventIds the ids in "id1,id2,..,idN" format
	 */
	void removeEvents(String eventIds);

	/**
	 * Replaces the latest response from the Event server
	 * @param response the new response
	 */
	void updateNewResponse(SyncEventResponse response);

	/**
	 * @return the latest response from the Event server, or null
	 */
	SyncEventResponse getSyncEventResponse();
}
