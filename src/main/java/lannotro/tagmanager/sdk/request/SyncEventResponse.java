package lannotro.tagmanager.sdk.request;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Immutable value object to represent a SyncEventResponse
 */
public final class SyncEventResponse {
	
	/* json-decoded */
	private boolean hasQualifiedEvent;
	/**
	 * When the response omits a key, its field keeps the default: null for strings, 0 for numbers,
	 * empty for collections.
	 */
	private String jsonRpc;
	private String id;
	private long expireEvents;
	private long batchInterval;
	private Map<String,Boolean> qualifiedEvents = new HashMap<String,Boolean>();
	private Collection<EventAction> actions = new ArrayList<EventAction>();
	
	/**
	 * Only Parser creates instances, and nothing changes the fields after parsing.
	 */
	private SyncEventResponse() {
		hasQualifiedEvent = false;
	}	
	
	/**
	 * Tells true if this response has qualified event, false otherwise.
	 * 
	 * @return true if this response has qualified event, false otherwise.
	 */
	public boolean hasQualifiedEvent() {
		return this.hasQualifiedEvent;
	}		
	
	/**
	 * Gets json rpc type of this response.
	 * 
	 * @return the jsonRpc of this response
	 */
	public String getJsonRpcVersion() {
		return jsonRpc;
	}

	/**
	 * Gets id of this response.
	 * 
	 * @return the id of this response
	 */
	public String getId() {
		return id;
	}
		
	/**
	 * Gets the list of {@link EventAction} of this response.
	 * 
	 * @return the actions of this response.
	 */
	public ArrayList<EventAction> getActions() {		
		// Returns a copy, so callers cannot alter this response's actions.
		return new ArrayList<EventAction>(actions);
	}

	/**
	 * Gets the map where the key is the qualified event name and 
	 * the value is whether that event should be synced immediately 
	 * upon the fulfillment of trigger rule.
	 * 
	 * @return the qualify events
	 */
	public HashMap<String, Boolean> getQualifiedEvents() {
		// Returns a copy for the same reason as getActions.
		return new HashMap<String, Boolean>(qualifiedEvents);
	}
	
	/**
	 * Gets the batch interval of which triggered event should wait to be synced for.
	 * 
     * @return the batch interval
	 */
	public long getBatchInterval() {
		return batchInterval;
	}
	
	
	/**
	 * Events older than this time stamp are considered expired
	 * 
     * @return the expiry time stamp of events
	 */
	public long getExpireEvents() {
		return expireEvents;
	}
	
	/**
	 * Representation of an action to perform after the SyncRequest has occurred
	 */
	public static class EventAction {
		final String actionName;
		/**
		 * Holds whatever JSON type the server sent: a string, number, boolean, object, array or
		 * JSONObject.NULL.
		 */
		final Object actionData;
		
		public EventAction(String actionName, Object actionData) {
			this.actionName = actionName;
			this.actionData = actionData;
		}

		public String getActionName() {
			return actionName;
		}

		public Object getActionData() {
			return actionData;
		}

	}

	public static class Parser implements JsonParser<SyncEventResponse> {

		@Override
		public List<SyncEventResponse> parseArray(String json) throws Exception {
			JSONArray jsonArray = new JSONArray(json);
			List<SyncEventResponse> result = new ArrayList<SyncEventResponse>();
			// Walks the array from the end, so the result list runs in reverse order of the JSON
			// array.
			for (int i = jsonArray.length() - 1; i>= 0; i--) {
				result.add(parse(jsonArray.getJSONObject(i)));
			}
			return result;
		}

		@Override
		public SyncEventResponse parse(String json) throws JSONException {
			return parse(new JSONObject(json));
		}
		
		public SyncEventResponse parse(JSONObject jObj) throws JSONException {
			
			//retrieve response fields from JSONObject
			SyncEventResponse r = new SyncEventResponse();
			if (jObj.has(JsonKeyword.JSON_RPC)) {
				r.jsonRpc = jObj.getString(JsonKeyword.JSON_RPC);
			}			
			if (jObj.has(JsonKeyword.ID)) {
				r.id = jObj.getString(JsonKeyword.ID);
			}		
			
			// Without "result" only jsonrpc and id are read, and hasQualifiedEvent stays false.
			if(jObj.has(JsonKeyword.RESULT)) {
				JSONObject result  = jObj.getJSONObject(JsonKeyword.RESULT);					
				
				//check whether response includes a list of qualified events
				if(result.has(JsonKeyword.QUALIFIED_EVENTS)) {
					// Set as soon as the key exists, even when the array is empty.
					r.hasQualifiedEvent = true;
					JSONArray eventJsonArray = result.getJSONArray(JsonKeyword.QUALIFIED_EVENTS);
					// Because of the reverse walk, the earliest entry wins when event names
					// repeat. Each entry needs eventName and ignoreBatch, or the whole parse fails
					// with a JSONException.
					for (int i = eventJsonArray.length() - 1; i >= 0; i--) {
						JSONObject eventJsonObj = eventJsonArray.getJSONObject(i);
						r.qualifiedEvents.put(eventJsonObj.getString(JsonKeyword.EVENT_NAME), eventJsonObj.getBoolean(JsonKeyword.IGNORE_BATCH));				
					}				
				}
		
				//check whether response includes a batch interval
				if(result.has(JsonKeyword.BATCH_INTERVAL)) {					
					r.batchInterval = result.getLong(JsonKeyword.BATCH_INTERVAL);
				}

				//check whether response includes a expire event
				if(result.has(JsonKeyword.EXPIRE_EVENTS)) {					
					// The server sends a relative offset in milliseconds, which becomes an
					// absolute time at parse. For example, 60000 gives now plus one minute.
					r.expireEvents = new Date().getTime() + result.getLong(JsonKeyword.EXPIRE_EVENTS);
				}
				
				//retrieve post-SyncRequest actions from JSONArray
				if(result.has(JsonKeyword.ACTIONS)) {
					JSONArray actionArray = result.getJSONArray(JsonKeyword.ACTIONS);
					// Actions are stored in reverse array order. Each action needs actionName and
					// actionData, or the parse fails.
					for (int i = actionArray.length() - 1; i >= 0; i--) {
						JSONObject action = actionArray.getJSONObject(i);				
						EventAction synEventAction = new EventAction(action.getString(JsonKeyword.ACTION_NAME), 
								action.get(JsonKeyword.ACTION_DATA));
						r.actions.add(synEventAction);
					}
				}			
			}
						
			return r;
		}		
	}
	
	/**
	 * Keys read from the JSON-RPC response.
	 */
	final class JsonKeyword {
		public static final String JSON_RPC = "jsonrpc";
		public static final String ID = "id";
		public static final String RESULT = "result";
		public static final String QUALIFIED_EVENTS = "qualifiedEvents";
		public static final String ACTIONS = "actions";
		public static final String ACTION_DATA = "actionData";
		public static final String ACTION_NAME = "actionName";
		public static final String BATCH_INTERVAL = "batchInterval";
		public static final String EXPIRE_EVENTS = "expireEvents";
		public static final String EVENT_NAME = "eventName";
		public static final String IGNORE_BATCH = "ignoreBatch";
		
		
		private JsonKeyword() {
			throw new AssertionError("JsonKeyword can't be instantiated!");
		}
	}
}
