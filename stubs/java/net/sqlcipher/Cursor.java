// Stand-in for SQLCipher's cursor type (the served AAR needs native libraries a JVM can't load):
// an Android cursor; rows come from android.database.sqlite.
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
