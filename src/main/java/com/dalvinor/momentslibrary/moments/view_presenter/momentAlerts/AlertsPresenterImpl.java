/*
 * Loads alert messages newer than a given cursor from the local message database and hands them to
 * the alerts view. The constructor registers this presenter with its view. loadAlerts runs the
 * query under the database's read lock and looks up each row's moment through the moments manager,
 * dropping rows that have none. It delivers the list through a callback, which does nothing once
 * detach has cleared the view. The other lifecycle hooks are empty.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.store.Callbacks;
import com.dalvinor.momentslibrary.moments.store.MessageDatabase;
import com.dalvinor.momentslibrary.moments.store.MomentMessageManager;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;

import java.util.ArrayList;
import java.util.List;

public final class AlertsPresenterImpl implements AlertsContract.AlertsPresenter {

    private MomentMessageManager model;

    AlertsContract.AlertsView view;

    public AlertsPresenterImpl(MomentMessageManager model, AlertsContract.AlertsView view) {
        this.model = model;
        this.view = view;
        // The view gets this presenter during construction, so it can call loadAlerts as soon as
        // the presenter exists.
        view.setPresenter(this);
    }

    @Override
    public final void detach() {
        this.view = null;
    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void loadAlerts(final long maxMessageCursor) {
        Callbacks.MessageListCallback callback = new Callbacks.MessageListCallback() {
            @Override
            public final void onMessagesLoaded(List<AlertMessage> messages) {
                // A detached presenter has a null view, so a load finishing after detach is
                // dropped instead of reaching a dead fragment.
                if (view != null) {
                    view.showAlerts(messages);
                }
            }
        };
        MessageDatabase database = model.getMessageDatabase();
        // Only rows strictly newer than the cursor come back, newest first: with maxMessageCursor
        // 40 and rows 38, 41, 45, the list is 45 then 41.
        String sql = "SELECT * FROM messages WHERE cursorID > " + maxMessageCursor + " ORDER BY cursorID DESC ";
        // The lock is held through the whole read, including the synchronous callback, so the view
        // receives its list while the lock is still taken.
        database.readLock.lock();
        try {
            SQLiteDatabase readableDatabase = database.getReadableDatabase();
            Cursor cursor = null;
            try {
                cursor = readableDatabase.rawQuery(sql, null);
                List<AlertMessage> messages = new ArrayList<>();
                while (cursor.moveToNext()) {
                    try {
                        AlertMessage message = MessageDatabase.messageFromCursor(cursor);
                        message.moment = MomentsManager.getInstance().getMomentById(message.momentId);
                        // skip messages whose moment is not available
                        if (message.moment == null) {
                            continue;
                        }
                        messages.add(message);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                callback.onMessagesLoaded(messages);
            } finally {
                // The inner finally closes the cursor before the outer one releases the read lock.
                if (cursor != null) {
                    cursor.close();
                }
            }
        } finally {
            database.readLock.unlock();
        }
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onTitleChanged(String momentOpenId) {

    }
}
