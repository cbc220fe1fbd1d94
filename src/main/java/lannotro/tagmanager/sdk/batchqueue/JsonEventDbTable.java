package lannotro.tagmanager.sdk.batchqueue;

import android.database.sqlite.SQLiteDatabase;

import lannotro.tagmanager.sdk.Logger;

public class JsonEventDbTable {

	/**
	 * autoincrement keeps ids increasing and never reused, so ordering by _id gives oldest-first.
	 */
	private static final String QUERY_CREATE = "create table " + JsonEventDbTable.TABLE_NAME
			+ "(" + JsonEventDbTable.COLUMN_ID + " integer primary key autoincrement, "
			+ JsonEventDbTable.COLUMN_JSON + " text not null " + ");";

	private static final String QUERY_DROP = "drop table if exists "
			+ JsonEventDbTable.TABLE_NAME;

	public static final String TABLE_NAME = "tmsyncevent";
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_JSON = "json";
	
	public static void onCreate(SQLiteDatabase database) {
		Logger.e("onCreate(database)");
		database.execSQL(QUERY_CREATE);
	}

	public static void onUpgrade(SQLiteDatabase database, int oldVersion,
			int newVersion) {
		// No migration is done: every stored event is lost on any version change.
		database.execSQL(QUERY_DROP);
		onCreate(database);
	}
	
	public static void recreate(SQLiteDatabase database) {
		database.execSQL(QUERY_DROP);
		onCreate(database);
	}
}
