/*
 * Whenever the recent message store changes, persists team records and conversations in the
 * background, and broadcasts the change only after both saves finish.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.beltatra.model.BroadcastActions;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.utils.DebugLog;

final class RecentMessageChangeHandler implements RecentMessageStore.ChangeListener {
    private final CoreService cs;

    RecentMessageChangeHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onChanged() {
        DebugLog.d();
        new AsyncTask() {
            protected final Object doInBackground(final Object[] array) {
                // Team records are saved before conversations. onPostExecute runs on the main
                // thread once doInBackground returns, so receivers get the broadcast after both
                // writes.
                RecentMessageChangeHandler.this.cs.teamRecordManager.save(RecentMessageChangeHandler.this.cs.defaultPreferences, RecentMessageChangeHandler.this.cs.getApplicationContext());
                RecentMessageChangeHandler.this.cs.conversationManager.save(RecentMessageChangeHandler.this.cs.defaultPreferences, RecentMessageChangeHandler.this.cs.getApplicationContext());
                return null;
            }

            protected final void onPostExecute(final Object o) {
                final Intent intent = new Intent(BroadcastActions.recentMessagesChanged());
                RecentMessageChangeHandler.this.cs.sendBroadcast(intent);
            }
        }.execute();
    }
}
