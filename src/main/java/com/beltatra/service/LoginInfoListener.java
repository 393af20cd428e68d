/*
 * Drives the service through login once the account information arrives. onLoginInfoLoaded chooses
 * between failing, finishing a sign-in and flipping the reconnect flag. onLoginCompleted either
 * persists state for a signed service or, for an unsigned one, loads stored conversations and then
 * fires the full set of contact, team, structure and status fetches. The remaining callbacks save
 * session data and broadcast the matching readiness action, and canUseCache lets fetchers use
 * cached data once the first login is over.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.AsyncTask;

import com.beltatra.model.BroadcastActions;
import com.beltatra.model.TeamGroup;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.Authorizer;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.StarlistCallback;
import com.beltatra.session.TeamStore;
import com.beltatra.utils.DebugLog;

import java.util.HashMap;

final class LoginInfoListener implements LoginInformation.Listener {
    private final CoreService cs;

    LoginInfoListener(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onLoginInfoLoaded(final boolean reconnecting) {
        if (!this.cs.signed) {
            // Without a reconnect, info loaded for an unsigned service counts as a server-side
            // login failure.
            if (!reconnecting) {
                this.cs.onLoginFailed(Authorizer.AuthResult.SERVER_ERROR, -1, "");
            }
            else {
                // On the reconnect path the unsigned service completes its sign-in here.
                // notifyChanged has to be set before execute, because the task can begin running
                // as soon as it is executed.
                this.cs.signed = true;
                this.cs.onSignedIn();
                ServiceConnector.getInstance(this.cs.getApplication()).reset();
                this.cs.startPushService(true);
                final CoreService.StateTask task = this.cs.new StateTask(this.cs, true);
                task.notifyChanged = false;
                task.execute();
            }
        }
        else {
            // For a signed service the flag is the inverse of the argument: a load with
            // reconnecting true leaves reconnecting false, and a load with false sets it true.
            this.cs.reconnecting = !reconnecting;
        }
    }

    @Override
    public final void onLoginCompleted() {
        DebugLog.d();
        // Cleared up front in both branches, since login has finished whether or not the service
        // is signed.
        this.cs.connecting = false;
        if (this.cs.signed) {
            this.cs.startPushService(true);
            // The three stores are written on a background thread. onStateSaved runs on the main
            // thread only after all three saves return.
            new AsyncTask() {
                protected final Object doInBackground(final Object[] array) {
                    LoginInfoListener.this.cs.connectionManager.save(LoginInfoListener.this.cs.defaultPreferences, LoginInfoListener.this.cs.getApplicationContext());
                    LoginInfoListener.this.cs.sessionManager.save(LoginInfoListener.this.cs.defaultPreferences, LoginInfoListener.this.cs.getApplicationContext());
                    LoginInfoListener.this.cs.chatManager.save(LoginInfoListener.this.cs.defaultPreferences, LoginInfoListener.this.cs.getApplicationContext());
                    return null;
                }

                protected final void onPostExecute(final Object o) {
                    LoginInfoListener.this.cs.onStateSaved();
                }
            }.execute();
        }
        else {
            // Stored conversations are loaded in the background first, and every fetch below
            // starts on the main thread only after that load returns.
            new AsyncTask() {
                protected final Object doInBackground(final Object[] array) {
                    LoginInfoListener.this.cs.conversationManager.load(LoginInfoListener.this.cs.defaultPreferences, LoginInfoListener.this.cs.getApplicationContext());
                    return null;
                }

                protected final void onPostExecute(final Object o) {
                    LoginInfoListener.this.cs.sessionManager.fetchTabs();
                    // Every fetch receives firstLogin. ContactEventHandler.onStatusLoaded clears it
                    // once status arrives.
                    LoginInfoListener.this.cs.messageManager.fetchFriends(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    LoginInfoListener.this.cs.messageManager.fetchRemarks(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    LoginInfoListener.this.cs.messageManager.getUnjoinedTeamRoot();
                    // A team count of zero takes the else branch instead of fetching joined teams.
                    if (LoginInfoListener.this.cs.sessionManager.teamCount > 0) {
                        LoginInfoListener.this.cs.messageManager.fetchJoinTeams(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    }
                    else {
                        // No teams: drop every cached team
                        final ContactManager contactManager = LoginInfoListener.this.cs.messageManager;
                        contactManager.joinedTeams.clear();
                        contactManager.unjoinedTeams.clear();
                        // Each group is cleared before the list itself is emptied, and then the
                        // shared team store drops its teams and members.
                        for (TeamGroup group : contactManager.teamGroups) {
                            group.clear();
                        }
                        contactManager.teamGroups.clear();
                        TeamStore.clearTeams();
                        TeamStore.clearMembers();
                    }
                    LoginInfoListener.this.cs.messageManager.fetchOrgStructure(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    LoginInfoListener.this.cs.messageManager.fetchRelevancys(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    LoginInfoListener.this.cs.messageManager.fetchFriends(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    final ContactManager starlistManager = LoginInfoListener.this.cs.messageManager;
                    // Starlist user data is requested with version -1, through a StarlistCallback
                    // bound to the contact manager.
                    final HashMap<String, Object> params = new HashMap<>(2);
                    params.put("Key", "Starlist");
                    params.put("Ver", -1);
                    ApiHelper.getInstance().addRequest("/api/User/GetUserData", params, true, false, new StarlistCallback(starlistManager));
                    LoginInfoListener.this.cs.messageManager.fetchRemarks(LoginInfoListener.this.cs.connectionManager.firstLogin);
                    LoginInfoListener.this.cs.messageManager.fetchStatus(LoginInfoListener.this.cs.connectionManager.firstLogin);
                }
            }.execute();
        }
    }

    @Override
    public final void onUserInfoChanged() {
        // Settings-type callbacks only persist the session data, while the menu, app and tab
        // callbacks also broadcast.
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
    }

    @Override
    public final void onMeMenusChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        final Intent intent = new Intent(BroadcastActions.meMenusReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onContactsMenusChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        final Intent intent = new Intent(BroadcastActions.contactsMenusReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onSettingsChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
    }

    @Override
    public final void onAppsChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        final Intent intent = new Intent(BroadcastActions.appsReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onTabsChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
        final Intent intent = new Intent(BroadcastActions.tabsReady());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onConfigChanged() {
        this.cs.sessionManager.save(this.cs.defaultPreferences, this.cs.getApplicationContext());
    }

    @Override
    public final void onPasswordChanged(final String password) {
        // The new password is kept on the service and saved along with the rest of its state.
        this.cs.password = password;
        this.cs.saveState();
    }

    @Override
    public final boolean canUseCache() {
        // Caches are allowed only after firstLogin is cleared, which
        // ContactEventHandler.onStatusLoaded does.
        return !this.cs.connectionManager.firstLogin;
    }
}
