package lannotro.tagmanager.sdk.batchqueue;

import java.util.List;

/**
 * Storage of the {@link JsonEvent}s waiting to be sent, oldest first.
 */
public interface EventDataSource {

	JsonEvent add(JsonEvent event);

	boolean remove(JsonEvent event);

	/**
	 * @param ids the ids to remove in "id1, id2, .. , idN" format
	 */
	boolean remove(String ids);

	List<JsonEvent> getAllEvents();

	List<JsonEvent> getEvents(int limit);

	List<JsonEvent> getEventsWithinHeapLimit(double percentage);

	int size();

	boolean isEmpty();

	int getMaxEvents();
}
