/*
 * Holds recent messages in the encrypted recentMessages.db, one text column per row beside an
 * autoincrement id.
 */
package com.beltatra.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class RecentMessageDatabase extends EncryptedDatabaseHelper {

	public static final String MESSAGE_TABLE = "recentMessage";
	public static final String MESSAGE_FIELD_ID = "id";
	public static final String MESSAGE_FIELD_MESSAGE = "message";
	
	private static final String CREATE_TABLE_SQL_VER_1 =
			"CREATE TABLE " + MESSAGE_TABLE + " ( " +
		    MESSAGE_FIELD_ID + " integer primary key autoincrement, " +
		    MESSAGE_FIELD_MESSAGE + " nvarchar(8000) " +
		    " );";
	
	private static final String DATABASE_NAME = "recentMessages.db";
	/**
	 * While this stays 1, onUpgrade never runs.
	 */
	private static final int DATABASE_VERSION = 1;

	public RecentMessageDatabase(Context context, String userID, long longUserID) { 
		super(context, userID, longUserID, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL_VER_1);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVerion, int newVersion) {
		// An upgrade drops the table and recreates it, discarding every stored row rather than
		// migrating it.
		db.execSQL("DROP TABLE IF EXISTS " + MESSAGE_TABLE);
		onCreate(db);
	}
}
