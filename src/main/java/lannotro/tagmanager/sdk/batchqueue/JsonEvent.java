package lannotro.tagmanager.sdk.batchqueue;

/**
 * A wrapper class of the JSON represents a {@link TagSyncEvent} object
 */
public final class JsonEvent {
	
	/** The unique identifier of this event */
	private long uniqueId;
	
	/** The json string of the event */
	private final String json;

	/**
	 * Constructor 
	 * @param json the JSON string represents a {@link TagSyncEvent} object
	 */
	public JsonEvent(String json) {
		this.json = json;
	}

	/**
	 * @param uniqueId the id to set
	 */
	public void setUniqueId(long uniqueId) {
		// The queue sets this to the SQLite row id after insert. It stays 0 before that and
		// becomes -1 if the insert failed.
		this.uniqueId = uniqueId;
	}

	/**
	 * Obtains the unique identifier of this event
	 * @return the uniqueId
	 */
	public long getUniqueId() {
		return uniqueId;
	}

	/**
	 * Obtains JSON string of this event
	 * @return the json string
	 */
	public String getJson() {
		return json;
	}
}
