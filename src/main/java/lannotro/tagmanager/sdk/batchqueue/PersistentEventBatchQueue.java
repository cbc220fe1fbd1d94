package lannotro.tagmanager.sdk.batchqueue;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import lannotro.tagmanager.sdk.util.misc.MemoryUtility;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * This queue holds all the events submitted. It is backed by a SQLite 
 * database, so every change goes to persistent storage.
 * <p>
 * This class is not thread safe and caller should make sure the access method
 * are guarded with synchronization/lock.
 */
public class PersistentEventBatchQueue implements EventDataSource {
	
	/**
	 * Tolerance for rounding in the upper bound: 1.0000005 is still accepted, but 1.00001 is
	 * rejected.
	 */
	private static final double EPSILON = 1E-06;
	
	/** The maximum number of events in the queue including persistent storage  */
	private static final int MAX_EVENTS = 1000;
	
	/** The database helper to create/open database */
	private JsonEventDbHelper dbHelper;
	
	/** The database object where all storage operation execute on */
	private SQLiteDatabase db;
	
	/**
	 * Constructor 
	 * @param context the Android context
	 */
	public PersistentEventBatchQueue(Context context) {
		dbHelper= new JsonEventDbHelper(context);
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Open the underlying database for IO operation
	 */
	public void open() {
		db = dbHelper.getWritableDatabase();
	}
	
	/**
	 * Close the underlying database
	 */
	public void close() {
		db.close();	
	}
	
	@Override
	public JsonEvent add(JsonEvent event) {
		// When the queue is full, the single oldest row (lowest _id) is evicted first, so the
		// count never exceeds MAX_EVENTS.
		if(size() == MAX_EVENTS){
			remove(Long.toString( getEvents(1).get(0).getUniqueId()));
		}
		ContentValues cv = new ContentValues();
		cv.put(JsonEventDbTable.COLUMN_JSON, event.getJson());
		// insert returns -1 on failure, and that value becomes the event's id.
		long id = db.insert(JsonEventDbTable.TABLE_NAME, null, cv);
		event.setUniqueId(id);
		return event;
	}
	
	@Override
	public boolean remove(JsonEvent event) {
		return remove(Long.toString(event.getUniqueId()));
	}

	@Override
	public List<JsonEvent> getAllEvents() {		
		List<JsonEvent> events = new ArrayList<JsonEvent>();
		
		Cursor cursor= db.query(JsonEventDbTable.TABLE_NAME, 	// table 
				new String[] {JsonEventDbTable.COLUMN_ID, JsonEventDbTable.COLUMN_JSON}, // columns
				null, //selection 
				null, // selection args
				null, //groupby
				null, //having
				null // order by		
				);
		
		if(cursor == null) {
			events = Collections.emptyList();
		} else {
			// On an empty result, moveToFirst leaves the cursor after the last row, so the loop is
			// skipped and an empty list is returned.
			cursor.moveToFirst();
			while (!cursor.isAfterLast()) {
				JsonEvent e = new JsonEvent(cursor.getString(1));
				e.setUniqueId(cursor.getLong(0));
				events.add(e);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		}
		return events;
	}
	
	@Override
	public List<JsonEvent> getEventsWithinHeapLimit(double percentage) {
		// Accepts percentages in [0.0, 1.0 + EPSILON]. A percentage of 0 gives a zero budget and
		// therefore an empty list.
		if (percentage < 0 || percentage - 1.0 > EPSILON) {
			throw new IllegalArgumentException(
					"Percentage must be between [0.0, 1.0]");
		}

		// basic idea
		// determine the number of bytes availble
		long bytesAvailable = (long) (MemoryUtility.currentFreeMemory() * percentage);
		// Example: 10,000,000 free bytes at 0.5 gives a budget of 5,000,000 bytes.
		List<JsonEvent> events = new ArrayList<JsonEvent>();

		Cursor cursor = db.query(JsonEventDbTable.TABLE_NAME, 	// table
				new String[] { JsonEventDbTable.COLUMN_ID,
						JsonEventDbTable.COLUMN_JSON }, // columns
				null, // selection
				null, // selection args
				null, // groupby
				null, // having
				null // order by
				);

		if (cursor == null) {
			events = Collections.emptyList();
		} else {

			cursor.moveToFirst();

			// The budget is checked before an event is subtracted, so the last event may overshoot
			// it. With a 100-byte budget, an 80-char event (160 bytes) is still returned.
			while (!cursor.isAfterLast() && bytesAvailable > 0) {
				JsonEvent e = new JsonEvent(cursor.getString(1));

				// a Java char takes up 2 bytes
				bytesAvailable -= 2 * e.getJson().length();

				e.setUniqueId(cursor.getLong(0));
				events.add(e);
				cursor.moveToNext();
			}
			// Make sure to close the cursor
			cursor.close();
		}
		return events;
	}
	
	/**
	 * Returns a list of {@link JsonEvent}.  If <code>limit</code> 
	 * > <code>{@link #size()}</code> the list returned will have a size 
	 * <code>{@link #size()}</code>. Lastly, if the queue as a size 
	 * of 0 then the list will be empty.
	 * 
	 * @param limit  the maximum number of elements in the returned list.
	 * @return a list of {@link JsonEvent}
	 */
	public List<JsonEvent> getEvents(int limit) {
		
		List<JsonEvent> events = new ArrayList<JsonEvent>();
		
		Cursor cursor= db.query(JsonEventDbTable.TABLE_NAME, 	// table 
						new String[] {JsonEventDbTable.COLUMN_ID, JsonEventDbTable.COLUMN_JSON}, // columns
						null, //selection 
						null, // selection args
						null, //groupby
						null, //having
						JsonEventDbTable.COLUMN_ID + " ASC LIMIT " + Integer.toString(limit) // order by
				);
		
		if(cursor == null) {
			events = Collections.emptyList();
			
		} else {
			
			cursor.moveToFirst();
			
			while (!cursor.isAfterLast()) {
				
				JsonEvent e = new JsonEvent(cursor.getString(1));
				e.setUniqueId(cursor.getLong(0));
				events.add(e);
				cursor.moveToNext();
			}
			
			// Make sure to close the cursor
			cursor.close();
		}

		return events;
	}
	
	/**
	 * Removes events with specified unique ids. The format of the ids 
	 * must be value in a string list of the format "id1, id2, .. , idN"  
	 * 
	 * @param ids the list of ids to remove in "id1, id2, .. , idN" format
	 * @return <code>true</code> if there records deleted, <code>false</code> otherwise
	 */
	public boolean remove(String ids) {
		// ids is placed into the SQL unquoted, so it must be a comma-separated list of numeric ids
		// such as "3, 7, 9".
		int rows = db.delete(JsonEventDbTable.TABLE_NAME,
				String.format("_id in (%s)", ids),
				new String[0]
				);
		return (rows != 0);
	}
	
	@Override
	public int size() {
		Cursor c = null;
		try{
			// The count comes from fetching every id, so the cost grows with the queue length.
			c= db.query(JsonEventDbTable.TABLE_NAME, 	// table 
					 	new String[] {JsonEventDbTable.COLUMN_ID}, // columns
					 	null, //selection 
					 	null, // selection args
					 	null, //groupby
					 	null, //having
					 	null // order by		
					);
			return c.getCount();
		}finally{
			if (c!= null){
				 c.close();
			}
		}
	}
	

	@Override
	public boolean isEmpty() {
		return (size() == 0);
	}
	
	@Override
	public int getMaxEvents() {
		return MAX_EVENTS;
	}
	
	public void recreate(){
		// Drops and recreates the table, which deletes all queued events, then reopens the
		// database.
		dbHelper.recreate(db);
		db = dbHelper.getWritableDatabase();
	}
}
