package com.beltatra.data;

import android.content.ContentValues;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.beltatra.model.AppConfig;
import com.beltatra.model.Message2;
import com.beltatra.model.UserRecordStore;
import com.beltatra.session.LoginInformation;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;

/**
 * Front end of the per-account message database (messages.db). Lookups run on the caller's
 * thread; writes and loads run on one background thread in the order they are queued, and their
 * callbacks run on the main thread.
 * <p>
 * Columns: messageID, splitMessageID (position of a part of a split message, held in readTime),
 * sourceMessageID (sessionId), category and categoryID (kind and receiverId, the conversation),
 * messageType, time, isSender (outgoing), senderID (senderUid), content (payload), contentLength,
 * notifyContent (localText), status (extraJson), isDeleted (history cleared), isRead, isClicked
 * (canceled, the handled flag), isSendSuccess, isSendFail (failed), tag (attachmentPath), uuid
 * (clientId), replies (textJson), atMe, atSomebody (the @ records), isFromRemote (initialized).
 */
public final class MessageStore {

    public interface MessageCacheCallback {
        void onComplete(boolean success);
    }

    public interface MessageListener {
        void onNewMessages(List<Message2> messages);
    }

    private static MessageStore instance = new MessageStore();

    public static MessageStore getInstance() {
        return instance;
    }

    public Context context;
    public ExecutorService executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private MessageDatabase database;

    private MessageStore() {
    }

    /**
     * A new helper is opened when the login server or the user changes, so each account keeps its
     * own file.
     */
    public synchronized MessageDatabase getDatabase() {
        String serverUrl = AppConfig.getLoginServerUrl(context);
        long userId = LoginInformation.getInstance().userId;
        if (database == null || !database.name.equals(serverUrl) || database.ownerId != userId) {
            database = new MessageDatabase(context, serverUrl, userId);
        }
        return database;
    }

    /**
     * With update, the row of the same uuid and part, or else of the same kind, server id and
     * part, is overwritten; a message with no such row, or saved without update, is inserted.
     */
    public void saveMessage(final Message2 message, final boolean update, final MessageCacheCallback callback) {
        writeAsync(sdb -> writeMessage(sdb, message, update), callback);
    }

    /**
     * Saves each message as saveMessage with update does, in one transaction.
     */
    public void saveMessages(final List<Message2> messages, final MessageCacheCallback callback) {
        writeAsync(sdb -> {
            sdb.beginTransaction();
            try {
                for (Message2 message : messages) {
                    writeMessage(sdb, message, true);
                }
                sdb.setTransactionSuccessful();
            } finally {
                sdb.endTransaction();
            }
        }, callback);
    }

    /**
     * Merges the status JSON into the stored status of every row with this server id.
     */
    public void updateStatus(final long messageId, final String statusJson, final MessageCacheCallback callback) {
        writeAsync(sdb -> {
            Cursor cursor = sdb.rawQuery("SELECT id, status FROM message WHERE messageID = ?",
                    new String[]{String.valueOf(messageId)});
            try {
                while (cursor.moveToNext()) {
                    Message2 message = new Message2();
                    message.extraJson = cursor.getString(1);
                    message.mergeExtraJson(statusJson);
                    ContentValues values = new ContentValues();
                    values.put(MessageDatabase.MESSAGE_FIELD_STATUS, message.extraJson);
                    sdb.update(MessageDatabase.MESSAGE_TABLE, values, "id = ?",
                            new String[]{String.valueOf(cursor.getLong(0))});
                }
            } finally {
                cursor.close();
            }
        }, callback);
    }

    /**
     * Replaces the stored status of every row with this server id.
     */
    public void updateExtraJson(long messageId, String extraJson, MessageCacheCallback callback) {
        ContentValues values = new ContentValues();
        values.put(MessageDatabase.MESSAGE_FIELD_STATUS, extraJson);
        updateAsync(values, "messageID = ?", new String[]{String.valueOf(messageId)}, callback);
    }

    /**
     * Hides one message (one part of a split one) on this device, as a cleared history's rows are.
     */
    public void deleteMessage(Message2 message, MessageCacheCallback callback) {
        ContentValues values = new ContentValues();
        values.put(MessageDatabase.MESSAGE_FIELD_IS_DELETED, 1);
        updateAsync(values, "uuid = ? AND splitMessageID = ?", new String[]{message.clientId, String.valueOf(message.readTime)}, callback);
    }

    /**
     * Stores the reply list of a system message.
     */
    public void saveSystemTexts(Message2.ChatKind kind, long messageId, String json, MessageCacheCallback callback) {
        ContentValues values = new ContentValues();
        values.put(MessageDatabase.MESSAGE_FIELD_REPLIES, json);
        updateAsync(values, "category = ? AND messageID = ?",
                new String[]{String.valueOf(kind.value()), String.valueOf(messageId)}, callback);
    }

    /**
     * Loads every message of this content type, newest first, and hands the list to the listener.
     */
    public void getMessageAsync(Message2.MessageType type, MessageListener listener) {
        executor.execute(new MessageStoreTask(this, type, getDatabase(), listener));
    }

    /**
     * Prepares a message that comes from the server outside a sync (such as a part of a history
     * message) as the store's own are: marked as read from remote, and saved when save is set.
     */
    public void processMessage(Message2 message, boolean save, MessageCacheCallback callback) {
        message.initialized = true;
        if (save) {
            saveMessage(message, true, callback);
        }
    }

    /**
     * The first part of the message with this kind and server id, or null.
     */
    public Message2 findMessage(Message2.ChatKind kind, long messageId) {
        return queryOne("SELECT * FROM message WHERE category = ? AND messageID = ? ORDER BY splitMessageID ASC LIMIT 1",
                String.valueOf(kind.value()), String.valueOf(messageId));
    }

    /**
     * The last part of the message with this kind and server id, or null.
     */
    public Message2 findLastMessage(Message2.ChatKind kind, long messageId) {
        return queryOne("SELECT * FROM message WHERE category = ? AND messageID = ? ORDER BY splitMessageID DESC LIMIT 1",
                String.valueOf(kind.value()), String.valueOf(messageId));
    }

    public Message2 findMessageByUuid(String uuid) {
        return queryOne("SELECT * FROM message WHERE uuid = ? ORDER BY splitMessageID ASC LIMIT 1", uuid);
    }

    /**
     * The newest message of a conversation whose history is not cleared, or null.
     */
    public Message2 getLastMessage(Message2.ChatKind kind, long categoryId) {
        return queryOne("SELECT * FROM message WHERE category = ? AND categoryID = ? AND isDeleted = 0 ORDER BY time DESC, id DESC LIMIT 1",
                String.valueOf(kind.value()), String.valueOf(categoryId));
    }

    /**
     * The messages of a conversation whose history is not cleared, oldest first.
     */
    public List<Message2> getMessages(Message2.ChatKind kind, long categoryId) {
        return readMessages(getDatabase(), "SELECT * FROM message WHERE category = ? AND categoryID = ? AND isDeleted = 0 ORDER BY time ASC, id ASC",
                String.valueOf(kind.value()), String.valueOf(categoryId));
    }

    /**
     * The highest server id of a kind, 0 when there is none. Cleared history still counts, so it
     * is not fetched again.
     */
    public long getMaxMessageId(Message2.ChatKind kind) {
        return queryLong("SELECT MAX(messageID) FROM message WHERE category = ?", String.valueOf(kind.value()));
    }

    public long getMaxMessageId(Message2.ChatKind kind, long categoryId) {
        return queryLong("SELECT MAX(messageID) FROM message WHERE category = ? AND categoryID = ?",
                String.valueOf(kind.value()), String.valueOf(categoryId));
    }

    /**
     * Unread messages of a conversation; the parts of a split message count once.
     */
    public int getUnreadCount(Message2.ChatKind kind, long categoryId) {
        return (int) queryLong("SELECT COUNT(DISTINCT messageID) FROM message WHERE category = ? AND categoryID = ? AND isDeleted = 0 AND isRead = 0",
                String.valueOf(kind.value()), String.valueOf(categoryId));
    }

    /**
     * Unread messages of a conversation that mention the user or everyone.
     */
    public int getAtMeCount(Message2.ChatKind kind, long categoryId) {
        return (int) queryLong("SELECT COUNT(DISTINCT messageID) FROM message WHERE category = ? AND categoryID = ? AND isDeleted = 0 AND isRead = 0 AND atMe = 1",
                String.valueOf(kind.value()), String.valueOf(categoryId));
    }

    void postComplete(final MessageCacheCallback callback, final boolean success) {
        if (callback == null) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                callback.onComplete(success);
            }
        });
    }

    void postMessages(final MessageListener listener, final List<Message2> messages) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onNewMessages(messages);
            }
        });
    }

    private void updateAsync(final ContentValues values, final String where, final String[] whereArgs,
                             final MessageCacheCallback callback) {
        writeAsync(sdb -> sdb.update(MessageDatabase.MESSAGE_TABLE, values, where, whereArgs), callback);
    }

    /** A write that runs on the store's thread with the database open for writing. */
    private interface Write {
        void run(SQLiteDatabase sdb);
    }

    /**
     * Runs the write on the executor against the database of the current session, and reports
     * whether it finished without throwing.
     */
    private void writeAsync(final Write write, final MessageCacheCallback callback) {
        final MessageDatabase db = getDatabase();
        executor.execute(new Runnable() {
            @Override
            public void run() {
                boolean success = true;
                try {
                    write.run(db.openWritableDatabase());
                } catch (Exception e) {
                    e.printStackTrace();
                    success = false;
                }
                postComplete(callback, success);
            }
        });
    }

    private Message2 queryOne(String sql, String... args) {
        List<Message2> list = readMessages(getDatabase(), sql, args);
        return list.isEmpty() ? null : list.get(0);
    }

    private long queryLong(String sql, String... args) {
        Cursor cursor = getDatabase().openReadableDatabase().rawQuery(sql, args);
        try {
            return cursor.moveToNext() && !cursor.isNull(0) ? cursor.getLong(0) : 0;
        } finally {
            cursor.close();
        }
    }

    static List<Message2> readMessages(MessageDatabase db, String sql, String... args) {
        List<Message2> list = new ArrayList<Message2>();
        Cursor cursor = db.openReadableDatabase().rawQuery(sql, args);
        try {
            while (cursor.moveToNext()) {
                list.add(readMessage(cursor));
            }
        } finally {
            cursor.close();
        }
        return list;
    }

    static Message2 readMessage(Cursor cursor) {
        Message2 message = new Message2();
        message.messageId = getLong(cursor, MessageDatabase.MESSAGE_FIELD_MID);
        message.readTime = getLong(cursor, MessageDatabase.MESSAGE_FIELD_SPLIT_MID);
        message.sessionId = getLong(cursor, MessageDatabase.MESSAGE_FIELD_SOURCE_MID);
        message.kind = Message2.ChatKind.valueOf((int) getLong(cursor, MessageDatabase.MESSAGE_FIELD_CATEGORY));
        message.receiverId = getLong(cursor, MessageDatabase.MESSAGE_FIELD_CATEGORY_ID);
        message.contentType = Message2.MessageType.valueOf((int) getLong(cursor, MessageDatabase.MESSAGE_FIELD_MESSAGE_TYPE));
        message.date = new Date(getLong(cursor, MessageDatabase.MESSAGE_FIELD_TIME));
        message.outgoing = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_SENDER) != 0;
        message.senderUid = getLong(cursor, MessageDatabase.MESSAGE_FIELD_SENDER_ID);
        message.setPayload(getString(cursor, MessageDatabase.MESSAGE_FIELD_CONTENT));
        message.localText = getString(cursor, MessageDatabase.MESSAGE_FIELD_NOTIFY_CONTENT);
        message.read = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_READ) != 0;
        message.canceled = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_CLICKED) != 0;
        message.sendSuccess = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_SEND_SUCCESS) != 0;
        message.failed = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_SEND_FAIL) != 0;
        message.attachmentPath = getString(cursor, MessageDatabase.MESSAGE_FIELD_TAG);
        String uuid = getString(cursor, MessageDatabase.MESSAGE_FIELD_UUID);
        if (uuid != null) {
            message.clientId = uuid;
        }
        message.textJson = getString(cursor, MessageDatabase.MESSAGE_FIELD_REPLIES);
        String records = getString(cursor, MessageDatabase.MESSAGE_FIELD_AT_SOMEBODY);
        if (records != null) {
            message.extraInfo = new UserRecordStore();
            message.extraInfo.loadJson(records);
        }
        message.initialized = getLong(cursor, MessageDatabase.MESSAGE_FIELD_IS_FROM_REMOTE) != 0;
        // Last, so a call message parses its status against the type and payload read above.
        message.setExtraJson(getString(cursor, MessageDatabase.MESSAGE_FIELD_STATUS));
        return message;
    }

    private static long getLong(Cursor cursor, String column) {
        int index = cursor.getColumnIndex(column);
        return cursor.isNull(index) ? 0 : cursor.getLong(index);
    }

    private static String getString(Cursor cursor, String column) {
        return cursor.getString(cursor.getColumnIndex(column));
    }

    private static void writeMessage(SQLiteDatabase db, Message2 message, boolean update) {
        ContentValues values = toValues(message);
        String part = String.valueOf(message.readTime);
        if (update) {
            if (db.update(MessageDatabase.MESSAGE_TABLE, values, "uuid = ? AND splitMessageID = ?",
                    new String[]{message.clientId, part}) > 0) {
                return;
            }
            if (message.messageId > 0 && db.update(MessageDatabase.MESSAGE_TABLE, values,
                    "category = ? AND messageID = ? AND splitMessageID = ?",
                    new String[]{String.valueOf(message.kind.value()), String.valueOf(message.messageId), part}) > 0) {
                return;
            }
        }
        values.put(MessageDatabase.MESSAGE_FIELD_IS_DELETED, 0);
        db.insert(MessageDatabase.MESSAGE_TABLE, null, values);
    }

    private static ContentValues toValues(Message2 message) {
        ContentValues values = new ContentValues();
        values.put(MessageDatabase.MESSAGE_FIELD_MID, message.messageId);
        values.put(MessageDatabase.MESSAGE_FIELD_SPLIT_MID, message.readTime);
        values.put(MessageDatabase.MESSAGE_FIELD_SOURCE_MID, message.sessionId);
        values.put(MessageDatabase.MESSAGE_FIELD_CATEGORY, message.kind.value());
        values.put(MessageDatabase.MESSAGE_FIELD_CATEGORY_ID, message.receiverId);
        values.put(MessageDatabase.MESSAGE_FIELD_MESSAGE_TYPE, message.contentType.value());
        values.put(MessageDatabase.MESSAGE_FIELD_TIME, message.date == null ? 0 : message.date.getTime());
        values.put(MessageDatabase.MESSAGE_FIELD_IS_SENDER, message.outgoing ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_SENDER_ID, message.senderUid);
        values.put(MessageDatabase.MESSAGE_FIELD_CONTENT, message.payload);
        values.put(MessageDatabase.MESSAGE_FIELD_CONTENT_LENGTH, message.payload == null ? 0 : message.payload.length());
        values.put(MessageDatabase.MESSAGE_FIELD_NOTIFY_CONTENT, message.localText);
        values.put(MessageDatabase.MESSAGE_FIELD_STATUS, message.extraJson);
        values.put(MessageDatabase.MESSAGE_FIELD_IS_READ, message.read ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_IS_CLICKED, message.canceled ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_IS_SEND_SUCCESS, message.sendSuccess ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_IS_SEND_FAIL, message.failed ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_TAG, message.attachmentPath);
        values.put(MessageDatabase.MESSAGE_FIELD_UUID, message.clientId);
        // The reply list read from the message, if any, is newer than the text it was read from.
        values.put(MessageDatabase.MESSAGE_FIELD_REPLIES,
                message.systemTexts != null ? message.getSystemTextsJson() : message.textJson);
        UserRecordStore records = message.extraInfo;
        values.put(MessageDatabase.MESSAGE_FIELD_AT_SOMEBODY, records == null ? null : records.records.toJSONString());
        // A team message another user sent that names this user, or everyone (stored as 0).
        boolean atMe = records != null && !message.outgoing
                && (records.containsUser(0) || records.containsUser(LoginInformation.getInstance().userId));
        values.put(MessageDatabase.MESSAGE_FIELD_AT_ME, atMe ? 1 : 0);
        values.put(MessageDatabase.MESSAGE_FIELD_IS_FROM_REMOTE, message.initialized ? 1 : 0);
        return values;
    }
}
