/*
 * Opens SQLCipher databases whose file name and password depend on a name, an owner id and a
 * database name. The constructor first calls resolveDatabaseFile, which picks the older or the
 * newer file name and parks the matching password in the static databaseVersions map under an MD5
 * key. The constructor then removes that entry into its own password field. openWritableDatabase
 * and openReadableDatabase use that password and, if SQLCipher rejects it, switch once to the
 * other candidate. Subclasses supply the schema through onCreate and onUpgrade.
 */
package com.beltatra.data;

import android.content.Context;

import com.beltatra.utils.HashUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import net.sqlcipher.database.SQLiteOpenHelper;

public abstract class EncryptedDatabaseHelper extends SQLiteOpenHelper {
	
	/**
	 * Guarded by loadLock, so SQLiteDatabase.loadLibs runs at most once per process, however many
	 * helpers are built.
	 */
	private static boolean libsLoaded = false;
	private static Object loadLock = new Object();
	/**
	 * Passes a password from resolveDatabaseFile to the constructor of the same helper. Entries
	 * are removed when read, so the map only holds ones not yet collected.
	 */
	private static Map<String, String> databaseVersions = new HashMap<String, String>();
	private String password = "";
	public String name;
	public long ownerId;
	private final ReentrantReadWriteLock rwLock = new ReentrantReadWriteLock();
	private final Lock readLock = rwLock.readLock();
	private final Lock writeLock = rwLock.writeLock();
	private AtomicInteger refCount = new AtomicInteger(0);
	
	public static void loadLibraries(Context context)
	{
		synchronized (loadLock)
		{
			if (!libsLoaded) {
				SQLiteDatabase.loadLibs(context);
				libsLoaded = true;
			}
		}
	}
	
	private String getName() { return name; }
	private long getOwnerId() { return ownerId; }
	
	public EncryptedDatabaseHelper(Context context, String name, long ownerId, String databaseName, int version)
	{
		// resolveDatabaseFile runs as an argument to super, before any field is set, so its map
		// entry is put before the lookup below.
		super(context, resolveDatabaseFile(context, name, ownerId, databaseName), null, version);
		loadLibraries(context);
		this.name = name;
		this.ownerId = ownerId;
		String key = buildDatabaseKey(name, ownerId, databaseName);
		synchronized (databaseVersions) {
			password = databaseVersions.remove(key);
		}
	}
	
	private static String buildDatabaseKey(String name, long ownerId, String databaseName)
	{
		// Lowercases the name and joins the parts exactly as resolveDatabaseFile builds fileName1,
		// so both produce the same map key.
		String key = name.toLowerCase() + "_" + String.valueOf(ownerId) + "_" + databaseName;
		key = HashUtils.md5(key);
		return key;
	}

	// An existing file under the older name scheme keeps an empty password;
	// otherwise the newer name is used and the owner id becomes the password.
	private static String resolveDatabaseFile(Context context, String name, long ownerId, String databaseName)
	{
		name = name.toLowerCase();
		String fileName1 = HashUtils.md5(name + "_" + String.valueOf(ownerId) + "_" + databaseName);
		String fileName0 = HashUtils.md5(name) + "_" + HashUtils.md5(String.valueOf(ownerId)) + "_" + databaseName;
		String key = fileName1;
		
		File dbFile0 = context.getDatabasePath(fileName0);
		synchronized (databaseVersions) {
			boolean isV0 = false;
            if (dbFile0.exists()) {
            	// A file of 1024 bytes or less does not count as an older database, and the newer
            	// name is used instead.
            	if (dbFile0.length() > 1024) {
            		isV0 = true;
            	}
            }
			if (isV0) {
			 	databaseVersions.put(key, "");
			}
			else {
			 	fileName0 = fileName1;
			 	databaseVersions.put(key, String.valueOf(ownerId));
			}
		}
		return fileName0;
	}
	
	// On failure, retry once with the other password and remember it.
	public final synchronized SQLiteDatabase openWritableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getWritableDatabase(password);
		}
		catch (SQLiteException ex) {
			// Example: with ownerId 42 and an empty password that fails, the retry uses "42", and
			// any non-empty password falls back to "". If the retry also throws, the exception
			// propagates and password keeps its old value.
			String newPassword = (password == null || password.length() == 0) ? String.valueOf(ownerId) : "";
            db = super.getWritableDatabase(newPassword);
            password = newPassword;
		}
		return db;
	}
	
	public final synchronized SQLiteDatabase openReadableDatabase() {
		SQLiteDatabase db = null;
		try {
			db = super.getReadableDatabase(password);
		}
		catch (SQLiteException ex) {
			String newPassword = (password == null || password.length() == 0) ? String.valueOf(ownerId) : "";
			db = super.getReadableDatabase(newPassword);
            password = newPassword;
		}
		return db;
	}
	
	public final void lockRead() { readLock.lock(); }
	public final void unlockRead() { readLock.unlock(); }
	
	public final void lockWrite() { writeLock.lock(); }
	public final void unlockWrite() { writeLock.unlock(); }
}
