package lannotro.tagmanager.sdk.batchqueue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * onCreate runs only when the database file is new. onUpgrade runs when DB_VERSION is higher than
 * the stored version.
 */
public class JsonEventDbHelper extends SQLiteOpenHelper {
	
	private static final String DB_NAME = "tmsyncevent.db";
	/**
	 * Raising this wipes every queued event, because onUpgrade drops and recreates the table.
	 */
	private static final int DB_VERSION = 1;
	
	public JsonEventDbHelper(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}
	
	public void onCreate(SQLiteDatabase dbHandle) {
		JsonEventDbTable.onCreate(dbHandle);
	}
	
	public void onUpgrade(SQLiteDatabase dbHandle, int oldVersion, int newVersion) {
		JsonEventDbTable.onUpgrade(dbHandle, oldVersion, newVersion);
	}
	
	public void recreate(SQLiteDatabase dbHandle) {
		JsonEventDbTable.recreate(dbHandle);
	}
}
