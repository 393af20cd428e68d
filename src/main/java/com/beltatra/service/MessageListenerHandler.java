/*
 * Connects message manager events to the service. Sent and canceled messages are broadcast by
 * client id, and fetch results update messages, notices or team times. Every fetch result also
 * re-evaluates the wake lock.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Message2;
import com.beltatra.session.MessageManager;

final class MessageListenerHandler implements MessageManager.MessageListener {
    private final CoreService cs;

    MessageListenerHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onSyncStarted() {
        // The start of a sync hides the unread notification.
        this.cs.showUnreadNotification(false);
    }

    @Override
    public final void onMessageCanceled(final Message2 message) {
        final Intent intent = new Intent(BroadcastActions.messageCanceled());
        final Bundle extras = new Bundle();
        // Both message broadcasts carry the client-side id under the same extra key, so only the
        // action tells a cancel from an update.
        extras.putString(BroadcastActions.messageSendUuid(), message.clientId);
        intent.putExtras(extras);
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onMessageUpdated(final Message2 message) {
        final Intent intent = new Intent(BroadcastActions.messageSend());
        final Bundle extras = new Bundle();
        extras.putString(BroadcastActions.messageSendUuid(), message.clientId);
        intent.putExtras(extras);
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onUnreadFetched(final boolean changed) {
        if (changed) {
            this.cs.onMessagesChanged();
        }
        this.cs.updateWakeLock();
    }

    @Override
    public final void onTeamMessagesFetched(final boolean changed, final long teamId) {
        // A team's recorded time is dropped only when its fetch changed something and the team is
        // present; indexOfKey returns a negative value for an absent key.
        if (changed && this.cs.teamTimes.indexOfKey(teamId) >= 0) {
            this.cs.teamTimes.remove(teamId);
        }
        // The wake lock is re-evaluated after each fetch, whether or not anything changed.
        this.cs.updateWakeLock();
    }

    @Override
    public final void onAppMessagesFetched(final boolean changed) {
        if (changed) {
            this.cs.onNoticesChanged();
        }
        this.cs.updateWakeLock();
    }

    @Override
    public final void onSyncFinished() {
        this.cs.broadcastStateChanged();
    }
}
