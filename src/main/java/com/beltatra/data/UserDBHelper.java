/*
 * Defines the schema of the encrypted "user" table in users.sqlite and how it moves between
 * versions. onCreate builds the version 8 layout and its indexes in one step for a new file.
 * onUpgrade walks an older file forward one version at a time with ALTER TABLE and CREATE INDEX
 * statements. The constructor passes the account name and owner id with the file name and version
 * to EncryptedDatabaseHelper.
 */
package com.beltatra.data;

import android.content.Context;

import net.sqlcipher.database.SQLiteDatabase;

public final class UserDBHelper extends EncryptedDatabaseHelper {
    private static final String TAG = "UserDBHelper";
    private static final String DATABASE_NAME = "users.sqlite";
    /**
     * Must match the last step in onUpgrade; raising it needs a new step there and the new column
     * in the create statement.
     */
    private static final int DATABASE_VERSION = 8;

    public static final String MESSAGE_TABLE = "user";
    public static final String MESSAGE_FIELD_USER_ID = "userID";
    public static final String MESSAGE_FIELD_OPEN_ID = "openID";
    public static final String MESSAGE_FIELD_USER_STATES = "userStates";
    public static final String MESSAGE_FIELD_USER_INFO = "userInfo";

    public static final String MESSAGE_FIELD_USER_NUMBER = "userNumber";
    public static final String MESSAGE_FIELD_USER_SEX = "userSex";
    public static final String MESSAGE_FIELD_USER_PHOTO = "userPhoto";
    public static final String MESSAGE_FIELD_USER_PHONE = "userPhone";

    public static final String MESSAGE_FIELD_USER_NAME = "userName";
    public static final String MESSAGE_FIELD_USER_PINYIN = "userPinyin";
    public static final String MESSAGE_FIELD_USER_SIGN = "userSign";
    public static final String MESSAGE_FIELD_USER_COMPANY_SIGN = "userCompanySign";
    public static final String MESSAGE_FIELD_USER_POSITION = "userPosition";
    public static final String MESSAGE_FIELD_USER_LEVEL = "userLevel";

    public static final String MESSAGE_FIELD_USER_BGImage = "userBGImage";

    /**
     * Already holds every column up to version 8, so a new database needs no ALTER steps. SQLite
     * ignores the declared lengths, so userPhone being char(60) here and char(20) in the upgrade
     * makes no difference to stored values.
     */
    private static final String CREATE_TABLE_SQL_VER_1 = "CREATE TABLE "
            + MESSAGE_TABLE
            + " ( "
            + MESSAGE_FIELD_USER_ID + " bigint primary key, "
            + MESSAGE_FIELD_OPEN_ID + " char(32), "
            + MESSAGE_FIELD_USER_STATES + " nvarchar(200), "
            + MESSAGE_FIELD_USER_INFO + " nvarchar(4000), "
            + MESSAGE_FIELD_USER_NUMBER + " char(20),"
            + MESSAGE_FIELD_USER_SEX + " int,"
            + MESSAGE_FIELD_USER_PHOTO + " char(50),"
            + MESSAGE_FIELD_USER_PHONE + " char(60),"

            + MESSAGE_FIELD_USER_NAME + " nvarchar(50),"
            + MESSAGE_FIELD_USER_PINYIN + " char(30),"
            + MESSAGE_FIELD_USER_SIGN + " nvarchar(200),"
            + MESSAGE_FIELD_USER_COMPANY_SIGN + " nvarchar(200),"
            + MESSAGE_FIELD_USER_POSITION + " real,"
            + MESSAGE_FIELD_USER_LEVEL + " real, "
            + MESSAGE_FIELD_USER_BGImage + " char(50) "
            + " );";

    /**
     * Index names are the table and column joined by an underscore, e.g. "user_openID".
     */
    private static final String CREATE_INDEX_OPEN_ID_SQL = "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_OPEN_ID + " ON "
            + MESSAGE_TABLE + "(" + MESSAGE_FIELD_OPEN_ID + ");";

    private static final String UPDATE_TABLE_SQL_VER_1_TO_2 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_PHONE + " char(20)";

    private static final String CREATE_INDEX_PHONE_SQL_VER_1_TO_2 = "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_PHONE + " ON "
            + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_PHONE + ");";


    private static final String UPDATE_TABLE_SQL_VER_2_TO_3_NAME = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_NAME + " nvarchar(50)";
    private static final String CREATE_INDEX_NAME_SQL_VER_2_TO_3 = "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_NAME + " ON "
            + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_NAME + ");";

    private static final String UPDATE_TABLE_SQL_VER_2_TO_3_PINYIN = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_PINYIN + " char(30)";
    private static final String CREATE_INDEX_PINYIN_SQL_VER_2_TO_3 = "CREATE INDEX " + MESSAGE_TABLE + "_" + MESSAGE_FIELD_USER_PINYIN + " ON "
            + MESSAGE_TABLE + "(" + MESSAGE_FIELD_USER_PINYIN + ");";

    private static final String UPDATE_TABLE_SQL_VER_3_TO_4 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_POSITION + " real";


    private static final String UPDATE_TABLE_SQL_VER_4_TO_5 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_SIGN + " nvarchar(200)";

    private static final String UPDATE_TABLE_SQL_VER_5_TO_6 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_COMPANY_SIGN + " nvarchar(200)";


    private static final String UPDATE_TABLE_SQL_VER_6_TO_7 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_LEVEL + " real";


    private static final String UPDATE_TABLE_SQL_VER_7_TO_8 = "ALTER TABLE " + MESSAGE_TABLE
            + " ADD COLUMN " + MESSAGE_FIELD_USER_BGImage + " char(50)";

    /**
     * name and ownerId pick the account this database belongs to; the file name and version are
     * fixed by this class.
     */
    public UserDBHelper(Context context, String name, long ownerId) {
        super(context, name, ownerId, DATABASE_NAME, DATABASE_VERSION);
    }


    @Override
    public void onCreate(SQLiteDatabase db) {
        // Runs only when the file is new; it creates the same four indexes the upgrade steps add,
        // and no others.
        db.execSQL(CREATE_TABLE_SQL_VER_1);
        db.execSQL(CREATE_INDEX_OPEN_ID_SQL);
        db.execSQL(CREATE_INDEX_PHONE_SQL_VER_1_TO_2);
        db.execSQL(CREATE_INDEX_NAME_SQL_VER_2_TO_3);
        db.execSQL(CREATE_INDEX_PINYIN_SQL_VER_2_TO_3);
    }


    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each block raises version by one so the next block runs, e.g. oldVersion 5 runs the 5 to
        // 6, 6 to 7 and 7 to 8 steps. The first test reads oldVersion, which still equals version
        // at that point.
        int version = oldVersion;
        if (oldVersion == 1) {
            db.execSQL(UPDATE_TABLE_SQL_VER_1_TO_2);
            db.execSQL(CREATE_INDEX_PHONE_SQL_VER_1_TO_2);
            version++;
        }
        if (version == 2) {
            db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_NAME);
            db.execSQL(CREATE_INDEX_NAME_SQL_VER_2_TO_3);
            db.execSQL(UPDATE_TABLE_SQL_VER_2_TO_3_PINYIN);
            db.execSQL(CREATE_INDEX_PINYIN_SQL_VER_2_TO_3);
            version++;
        }

        if (version == 3) {
            db.execSQL(UPDATE_TABLE_SQL_VER_3_TO_4);
            version++;
        }

        if (version == 4) {
            db.execSQL(UPDATE_TABLE_SQL_VER_4_TO_5);
            version++;
        }

        if (version == 5) {
            db.execSQL(UPDATE_TABLE_SQL_VER_5_TO_6);
            version++;
        }

        if (version == 6) {
            db.execSQL(UPDATE_TABLE_SQL_VER_6_TO_7);
            version++;
        }

        // The last step does not bump version because no later block reads it.
        if (version == 7) {
            db.execSQL(UPDATE_TABLE_SQL_VER_7_TO_8);
        }
    }
}
