/*
 * Stores string values by string key in one encrypted table, kv, where key is the primary key.
 * Each getValue or putValue call opens the database, runs one statement and closes it again.
 */
package com.beltatra.data;

import android.content.ContentValues;
import android.content.Context;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

public final class KeyValueStore extends EncryptedDatabaseHelper {

	private static final String DATABASE_DBNAME = "kvs.db";
	private static final String DATABASE_TABLENAME = "kv";
	private static final int DATABASE_VERSION = 1;
	
	private KeyValueStore(Context context, String userID, long accountID) {
		super(context, userID, accountID, DATABASE_DBNAME, DATABASE_VERSION);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE " + DATABASE_TABLENAME + " ( " +
			    "key nvarchar(32) primary key, " +
			    "value text " +
			    " );");
	}

	@Override
	public final void onUpgrade(SQLiteDatabase database, int oldVerion, int newVersion) {
		// Upgrades drop the table and recreate it, so every stored pair is lost.
		database.execSQL("DROP TABLE IF EXISTS " + DATABASE_TABLENAME);
		onCreate(database);
	}
	
	private void putValue(String key, String value)
	{
		ContentValues cv = new ContentValues();
		cv.put("key", key);
		cv.put("value", value);
		
		SQLiteDatabase db = openWritableDatabase();		
		try {
			// replace inserts the row or overwrites the one with the same key, so a second put for
			// a key keeps only the newer value.
			db.replace(DATABASE_TABLENAME, null, cv);
		}
		finally {
			db.close();
		}
	}
	
	public final String getValue(String key) {
		String value = null;
		
		SQLiteDatabase db = openReadableDatabase();
		Cursor c = null;
		try {
			c = db.query(DATABASE_TABLENAME, new String[] { "value" }, "key=?", new String[] { key }, null, null, null);
			// Only the first matching row is read. With no match, the method returns null.
			if (c.moveToNext()) {
				value = c.getString(c.getColumnIndex("value"));
			}
		}
		finally {
			if (c != null) {
				c.close();
			}
			db.close();
		}		
		return value;
	}
	
	public static KeyValueStore open(Context context, String userID, long accountID)
	{
		return new KeyValueStore(context, userID, accountID);
	}
}
