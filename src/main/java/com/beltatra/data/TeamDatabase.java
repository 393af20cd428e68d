/*
 * Defines the encrypted teams.sqlite schema: one team table keyed by teamID and indexed on
 * teamName and teamPinyin, with public column-name constants for queries. onCreate builds the
 * version-4 table directly, and onUpgrade adds the missing columns step by step.
 */
package com.beltatra.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class TeamDatabase extends EncryptedDatabaseHelper {
	
	public static final String TABLE = "team";
	public static final String FIELD_TEAM_ID = "teamID";
	public static final String FIELD_TEAM_NAME = "teamName";
	public static final String FIELD_TEAM_SHORT_NAME = "teamShortName";
	public static final String FIELD_TEAM_NAME_PINYIN = "teamPinyin";
	public static final String FIELD_TEAM_ORDER = "teamOrder";
	public static final String FIELD_TEAM_INFO = "teamInfo";
	public static final String FIELD_TEAM_BGImage = "teamBGImage";
	
	/**
	 * This statement already contains teamOrder, teamShortName and teamBGImage, the columns the
	 * upgrade steps add, so a freshly created table matches version 4 without any upgrade.
	 */
	private static final String CREATE_TABLE_SQL_VER_1 = 
			"CREATE TABLE " + TABLE + " ( " + 
			FIELD_TEAM_ID + " bigint primary key, " + 
			FIELD_TEAM_NAME + " nvarchar(100), " +
			FIELD_TEAM_SHORT_NAME + " nvarchar(50), " +
		    FIELD_TEAM_NAME_PINYIN + " char(30), " + 
		    FIELD_TEAM_ORDER + " real, " +
		    FIELD_TEAM_INFO + " text, " + 
		    FIELD_TEAM_BGImage + " char(50) " +
			" );";
	
	private static final String CREATE_INDEX_TEAM_NAME_SQL = "CREATE INDEX team_teamName ON " + TABLE + "(" + FIELD_TEAM_NAME + ");";
	private static final String CREATE_INDEX_TEAM_PINYIN_SQL = "CREATE INDEX team_teamPinyin ON " + TABLE + "(" + FIELD_TEAM_NAME_PINYIN + ");";
	private static final String UPDATE_TABLE_SQL_VER_1_TO_2_ORDER = "ALTER TABLE " + TABLE + " ADD COLUMN " + FIELD_TEAM_ORDER + " real";
	private static final String UPDATE_TABLE_SQL_VER_2_TO_3_SHORT_NAME = "ALTER TABLE " + TABLE + " ADD COLUMN " + FIELD_TEAM_SHORT_NAME + " nvarchar(50)";
	private static final String UPDATE_TABLE_SQL_VER_3_TO_4 = "ALTER TABLE " + TABLE + " ADD COLUMN " + FIELD_TEAM_BGImage + " char(50)";
	
	private static final String DATABASE_NAME = "teams.sqlite";
	private static final int DATABASE_VERSION = 4;
	
	public TeamDatabase(Context context, String userID, long accountID) { 
		super(context, userID, accountID, DATABASE_NAME, DATABASE_VERSION);
	}
	
	@Override
	public final void onCreate(SQLiteDatabase db) {
		db.execSQL(CREATE_TABLE_SQL_VER_1);
		db.execSQL(CREATE_INDEX_TEAM_NAME_SQL);
		db.execSQL(CREATE_INDEX_TEAM_PINYIN_SQL);
	}

	@Override
	public final void onUpgrade(SQLiteDatabase db, int oldVerion, int newVersion) {
		// Each step bumps oldVerion so the following if runs too. From 1, all three ALTERs run,
		// adding teamOrder, teamShortName and teamBGImage in turn. From 3, only teamBGImage is
		// added.
		if (oldVerion == 1) {
			db.execSQL(UPDATE_TABLE_SQL_VER_1_TO_2_ORDER);
			++oldVerion;
		}
		if (oldVerion == 2) {
			db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_SHORT_NAME);
			++oldVerion;
		}
		if (oldVerion == 3) {
			db.execSQL(UPDATE_TABLE_SQL_VER_3_TO_4);
			++oldVerion;
		}
	}
}
