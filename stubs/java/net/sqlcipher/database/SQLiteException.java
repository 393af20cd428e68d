// Stand-in for SQLCipher's database error (the served AAR needs native libraries a JVM can't load):
// carries the android.database.sqlite error the stand-in database hands on; no key errors.
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message, Throwable cause) {
        super(message, cause);
    }

    static SQLiteException of(android.database.sqlite.SQLiteException e) {
        return e instanceof SQLiteException ? (SQLiteException) e : new SQLiteException(e.getMessage(), e);
    }
}
