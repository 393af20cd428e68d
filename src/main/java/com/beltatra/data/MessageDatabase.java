/*
 * Defines the encrypted messages.db schema: one message table and its indexes, with public
 * column-name constants for use in queries. onCreate builds the full version-10 schema in one go,
 * while onUpgrade walks an older database forward one version at a time. Column and index names
 * are built from the constants, so renaming a constant changes every SQL string it appears in.
 */
package com.beltatra.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class MessageDatabase extends EncryptedDatabaseHelper {
	
	public static final String MESSAGE_TABLE = "message";
	public static final String MESSAGE_FIELD_ID = "id";
	public static final String MESSAGE_FIELD_MID = "messageID";
	public static final String MESSAGE_FIELD_SPLIT_MID = "splitMessageID";
	public static final String MESSAGE_FIELD_SOURCE_MID = "sourceMessageID";
	public static final String MESSAGE_FIELD_CATEGORY = "category";
	public static final String MESSAGE_FIELD_CATEGORY_ID = "categoryID";
	public static final String MESSAGE_FIELD_MESSAGE_TYPE = "messageType";
	public static final String MESSAGE_FIELD_TIME = "time";
	public static final String MESSAGE_FIELD_IS_SENDER = "isSender";
	public static final String MESSAGE_FIELD_SENDER_ID = "senderID";
	public static final String MESSAGE_FIELD_CONTENT = "content";
	public static final String MESSAGE_FIELD_CONTENT_LENGTH = "contentLength";
	public static final String MESSAGE_FIELD_NOTIFY_CONTENT = "notifyContent";
	public static final String MESSAGE_FIELD_STATUS = "status";
	public static final String MESSAGE_FIELD_IS_DELETED = "isDeleted";
	public static final String MESSAGE_FIELD_IS_READ = "isRead";
	public static final String MESSAGE_FIELD_IS_CLICKED = "isClicked";
	public static final String MESSAGE_FIELD_IS_SEND_SUCCESS = "isSendSuccess";
	public static final String MESSAGE_FIELD_IS_SEND_FAIL = "isSendFail";
	public static final String MESSAGE_FIELD_TAG = "tag";
	public static final String MESSAGE_FIELD_UUID = "uuid";
	public static final String MESSAGE_FIELD_REPLIES = "replies";
	public static final String MESSAGE_FIELD_AT_ME = "atMe";
	public static final String MESSAGE_FIELD_AT_SOMEBODY = "atSomebody";
	public static final String MESSAGE_FIELD_IS_FROM_REMOTE = "isFromRemote";
	/**
	 * Fresh databases already get replies, atMe, atSomebody and isFromRemote, which upgrades add
	 * later with ALTER TABLE. Column positions differ between the two paths: here isFromRemote
	 * sits after isRead, while an upgraded table has it last. Rows should therefore be read by
	 * column name, not by position.
	 */
	private static final String CREATE_TABLE_SQL = 
			"CREATE TABLE " + MESSAGE_TABLE + " ( " +
		    MESSAGE_FIELD_ID + " integer primary key autoincrement, " +
		    MESSAGE_FIELD_MID + " bigint not null, " +
		    MESSAGE_FIELD_SPLIT_MID + " bigint, " +
		    MESSAGE_FIELD_SOURCE_MID + " bigint, " +
		    MESSAGE_FIELD_CATEGORY + " integer, " +
		    MESSAGE_FIELD_CATEGORY_ID + " bigint not null, " +
		    MESSAGE_FIELD_MESSAGE_TYPE + " int, " +
		    MESSAGE_FIELD_TIME + " bigint, " +
		    MESSAGE_FIELD_IS_SENDER + " integer, " +
		    MESSAGE_FIELD_SENDER_ID + " bigint, " +
		    MESSAGE_FIELD_CONTENT + " nvarchar(8000), " +
		    MESSAGE_FIELD_CONTENT_LENGTH + " bigint, " +
		    MESSAGE_FIELD_NOTIFY_CONTENT + " nvarchar(500), " +
		    MESSAGE_FIELD_STATUS + " nvarchar(500), " +
		    MESSAGE_FIELD_IS_DELETED + " integer, " +
		    MESSAGE_FIELD_IS_READ + " integer, " +
		    MESSAGE_FIELD_IS_FROM_REMOTE + " integer, " +
		    MESSAGE_FIELD_IS_CLICKED + " integer, " +
		    MESSAGE_FIELD_IS_SEND_SUCCESS + " integer, " +
		    MESSAGE_FIELD_IS_SEND_FAIL + " integer, " +
		    MESSAGE_FIELD_TAG + " nvarchar(100), " +
		    MESSAGE_FIELD_UUID + " nvarchar(50), " +
		    MESSAGE_FIELD_REPLIES + " text, " +
		    MESSAGE_FIELD_AT_ME + " integer, " +
		    MESSAGE_FIELD_AT_SOMEBODY + " text " +
		    " );";
	/**
	 * Composite index on messageID, then splitMessageID. Lookups by messageID alone can use it,
	 * but lookups by splitMessageID alone cannot.
	 */
	private static final String CREATE_INDEX_MID_SQL = "CREATE INDEX message_messageID ON " + MESSAGE_TABLE + "(" + MESSAGE_FIELD_MID + "," + MESSAGE_FIELD_SPLIT_MID + ");";
	private static final String CREATE_INDEX_UUID_SQL = "CREATE INDEX message_uuid ON " + MESSAGE_TABLE + "(" + MESSAGE_FIELD_UUID + ");";
	/**
	 * Covers category, categoryID, isDeleted and isRead in that order. The 9-to-10 step also
	 * recreates it under the same name.
	 */
	private static final String CREATE_INDEX_CATEGORY_SQL = "CREATE INDEX message_category ON " + MESSAGE_TABLE + "(" + MESSAGE_FIELD_CATEGORY + "," + MESSAGE_FIELD_CATEGORY_ID + "," + MESSAGE_FIELD_IS_DELETED + "," + MESSAGE_FIELD_IS_READ + ");";
	
	private static final String UPDATE_TABLE_SQL_VER_6_TO_7 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_REPLIES + " text";
	private static final String UPDATE_TABLE_SQL_VER_7_TO_8_1 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_SOMEBODY + " text";
	private static final String UPDATE_TABLE_SQL_VER_7_TO_8_2 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_AT_ME + " integer";
	private static final String UPDATE_TABLE_SQL_VER_8_TO_9 = "ALTER TABLE " + MESSAGE_TABLE + " ADD COLUMN " + MESSAGE_FIELD_IS_FROM_REMOTE + " integer";
	
	/**
	 * Each DROP INDEX has no IF EXISTS, so the upgrade expects every named index to be present,
	 * and execSQL throws otherwise.
	 */
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_1 = "DROP INDEX " + "message_splitMessageID";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_2 = "DROP INDEX " + "message_category";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_3 = "DROP INDEX " + "message_categoryID";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_4 = "DROP INDEX " + "message_isRead";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_5 = "DROP INDEX " + "message_sourceMessageID";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_6 = "DROP INDEX " + "message_isDeleted";
	private static final String UPDATE_TABLE_SQL_VER_9_TO_10_7 = "DROP INDEX " + "message_messageType";
	
	private static final String DATABASE_NAME = "messages.db";
	/**
	 * Raising this makes SQLiteOpenHelper call onUpgrade on existing files, so onUpgrade needs a
	 * step for the new number.
	 */
	private static final int DATABASE_VERSION = 10;
	
	public MessageDatabase(Context context, String userID, long longUserID) { 
		super(context, userID, longUserID, DATABASE_NAME, DATABASE_VERSION);
	}

	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL);
		db.execSQL(CREATE_INDEX_MID_SQL);
		db.execSQL(CREATE_INDEX_UUID_SQL);
		db.execSQL(CREATE_INDEX_CATEGORY_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVerion, int newVersion) {
		// The steps are separate ifs, not else-ifs, and each bumps oldVerion, so one call chains
		// through every later step. Example: from 7, atSomebody and atMe are added and oldVerion
		// becomes 8; then isFromRemote is added, and then the 9-to-10 step runs. A version below 6
		// matches no step.
		if (oldVerion == 6) {
			db.execSQL(UPDATE_TABLE_SQL_VER_6_TO_7);
			oldVerion++;
		}
		if (oldVerion == 7) {
			db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_1);
			db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8_2);
			oldVerion++;
		}
		if (oldVerion == 8) {
			db.execSQL(UPDATE_TABLE_SQL_VER_8_TO_9);
			oldVerion++;
		}
		
		if (oldVerion == 9) {
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_1);
			// Drops the old message_category before it is recreated below with the four-column
			// definition, since CREATE INDEX fails on an existing name.
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_2);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_3);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_4);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_5);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_6);
			db.execSQL(UPDATE_TABLE_SQL_VER_9_TO_10_7);
			
			db.execSQL(CREATE_INDEX_CATEGORY_SQL);
		}
	}
}
