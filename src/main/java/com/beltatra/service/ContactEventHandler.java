/*
 * Relays contact manager events as broadcasts, saving the contact data to preferences before most
 * of them. Contact changes always save, while structure and team loads save only when signed. A
 * status load clears the first-login flag, then either refreshes unread counts (unsigned) or
 * broadcasts readiness (signed).
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.session.ContactManager;
import com.beltatra.utils.DebugLog;

final class ContactEventHandler implements ContactManager.ContactListener {
    private final CoreService cs;

    ContactEventHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onChanged() {
        DebugLog.d();
        // The save runs on the calling thread and finishes before the broadcast goes out.
        this.cs.messageManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        final Intent intent = new Intent(BroadcastActions.friendReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onStructureLoaded() {
        DebugLog.d();
        if (this.cs.signed) {
            this.cs.messageManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        }
        final Intent intent = new Intent(BroadcastActions.structureReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onTeamsLoaded() {
        DebugLog.d();
        if (this.cs.signed) {
            this.cs.messageManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        }
        final Intent intent = new Intent(BroadcastActions.teamReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onStatusLoaded() {
        // Cleared before the branch, so canUseCache in LoginInfoListener allows cached data from
        // here on.
        this.cs.connectionManager.firstLogin = false;
        if (!this.cs.signed) {
            // While not yet signed, a status load starts an unread refresh instead of notifying
            // receivers.
            this.cs.sessionManager.refreshUnread(true);
        }
        else {
            DebugLog.d();
            final Intent intent = new Intent(BroadcastActions.statusReady());
            this.cs.sendBroadcast(intent);
        }
    }

    @Override
    public final void onUserInfo(final Contact contact) {
        // Recent-message receivers are told only when a direct conversation with this user exists.
        // The base-info broadcast with the user id is sent in every case.
        if (this.cs.conversationManager.containsConversation(Message2.ChatKind.USER_MESSAGE, contact.userId)) {
            final Intent intent = new Intent(BroadcastActions.recentMessagesChanged());
            this.cs.sendBroadcast(intent);
        }
        final Intent intent2 = new Intent(BroadcastActions.userBaseInfoReady());
        final Bundle extras = new Bundle();
        extras.putLong(BroadcastActions.userId(), contact.userId);
        intent2.putExtras(extras);
        this.cs.sendBroadcast(intent2);
    }
}
