/*
 * Turns app-list and badge events from the app manager into service broadcasts, so receivers learn
 * of changes without holding the manager. Only the single-badge event carries a payload.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;

import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.session.AppManager;

final class AppManagerHandler implements AppManager.Listener {
    private final CoreService cs;

    AppManagerHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onAppsChanged() {
        final Intent intent = new Intent(BroadcastActions.appsReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onBadgesChanged() {
        final Intent intent = new Intent(BroadcastActions.appsBadgesReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onBadgeChanged(final AppInfo appInfo) {
        final Intent intent = new Intent(BroadcastActions.appBadgeChange());
        final Bundle extras = new Bundle();
        // The extra key is the broadcast prefix plus "appId", so a receiver must build the same
        // key to read the changed app's id.
        extras.putLong(BroadcastActions.getPrefix() + "appId", appInfo.getId());
        intent.putExtras(extras);
        this.cs.sendBroadcast(intent);
    }
}
