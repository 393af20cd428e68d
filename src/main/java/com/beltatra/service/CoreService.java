/*
 * Builds the manager references once in onCreate, gives each manager a handler that acts on this
 * service, and loads saved state on a StateTask; onStateLoaded then resumes a saved session by
 * starting CorePushService. CorePushService reports back through onStartCommand extras, which
 * drive re-login, drop handling, and fetches chosen by child protocol. The session flags signed,
 * connecting, reconnecting and dropped, together with loginName and password, are plain fields
 * read by the binder and the static accessors; saveState persists signed, loginName and password
 * to the default SharedPreferences. Results reach the screens only as broadcasts.
 */
package com.beltatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.LongSparseArray;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.activity.CallActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.data.MessageStore;
import com.beltatra.helper.UpdateManager;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.model.Conversation;
import com.beltatra.model.FaceManager;
import com.beltatra.model.Message2;
import com.beltatra.model.PoiLocation;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.AppManager;
import com.beltatra.session.AppSettings;
import com.beltatra.session.Authorizer;
import com.beltatra.session.CallManager;
import com.beltatra.session.CallStateListener;
import com.beltatra.session.ContactManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.session.MessageManager;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.RecentMessageStore;
import com.beltatra.session.StateStore;
import com.beltatra.utils.HashUtils;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.model.GeoLocation;

import java.util.ArrayList;
import java.util.List;

/**
 * The process's hub: owns the session (login, re-login, sign-out), wires the managers' listeners,
 * loads and saves their state, keeps the push service connected and acts on what it reports.
 */
public final class CoreService extends Service {

    /**
     * Preference keys for the three values that saveState writes and onCreate reads back.
     */
    private static final String STATE_SIGNED = "CoreService_Signed";
    private static final String STATE_LOGIN_NAME = "CoreService_LoginName";
    private static final String STATE_PASSWORD = "CoreService_Password";
    /**
     * A fixed notification id, so a new drop notice replaces an older one and
     * cancelDropNotification can remove it.
     */
    private static final int DROP_NOTIFY_ID = -1002;
    /**
     * Notify child protocols (model/NotifyCode): a user's state, a new message, a changed version
     * summary.
     */
    private static final short CHILD_CHANGE_STATE = 0;
    private static final short CHILD_MESSAGE = 8;
    private static final short CHILD_CHECK_UNREAD = 60;
    /**
     * A team's messages are not fetched again while an earlier fetch is younger than this.
     */
    private static final long TEAM_FETCH_INTERVAL = 30000;

    public final class CoreBinder extends Binder {
        /**
         * Lets a bound client reach the service object itself, not only the binder's methods.
         */
        public final CoreService coreService = CoreService.this;

        public boolean isLoggedIn() {
            return signed;
        }

        /**
         * A null password logs in with the saved one.
         */
        public void login(String id, String pw) {
            CoreService.this.login(id, pw);
        }

        public void cancelLogin() {
            // With a live session the ApiHelper requests are left running; before sign-in they are
            // dropped along with the login request.
            connecting = false;
            connectionManager.cancelRequests();
            if (!signed)
                chatManager.cancelAllRequests();
        }

        public void clearDropped() {
            // Only clears the flag; the drop notification is cancelled separately, by login.
            dropped = false;
        }
    }

    /**
     * Saves (or, with save false, loads) every StateStore off the main thread; afterwards a load
     * resumes a saved session, and with notifyChanged the state change is broadcast.
     */
    public final class StateTask extends AsyncTask<Void, Void, Void> {
        /**
         * Set to false before execute to load or save without the state-changed broadcast.
         */
        public boolean notifyChanged = true;
        private final CoreService cs;
        private final boolean save;

        public StateTask(CoreService cs, boolean save) {
            this.cs = cs;
            this.save = save;
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Stores are handled one at a time on the task's thread, in the order onCreate added
            // them.
            for (StateStore store : cs.stores) {
                if (save)
                    store.save(cs.defaultPreferences, cs.getApplicationContext());
                else
                    store.load(cs.defaultPreferences, cs.getApplicationContext());
            }
            // A save also writes the service's own flags and credentials after the stores.
            if (save)
                cs.saveState();
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // onPostExecute runs on the main thread, so onStateLoaded and the broadcast run there
            // too; only a load resumes the session.
            if (!save)
                cs.onStateLoaded();
            if (notifyChanged)
                cs.broadcastStateChanged();
        }
    }

    /**
     * True from sign-in until signOut; saveState persists it and onCreate restores it before the
     * stores load.
     */
    public boolean signed;
    /**
     * Set once the first StateTask load has finished; isSignedState reports this flag, not signed.
     */
    boolean stateLoaded;
    public boolean connecting;
    public boolean reconnecting;
    public boolean loginPending;
    /**
     * Set when another device takes the session; login and onSignedIn clear it.
     */
    boolean dropped;
    public String loginName = "";
    /**
     * Holds the MD5 hash, never the plain text; it is empty after signOut, which makes
     * tryReconnect return false.
     */
    public String password = "";
    public SharedPreferences defaultPreferences;
    public Authorizer connectionManager;
    public LoginInformation sessionManager;
    public ApiHelper chatManager;
    /**
     * The contact manager: friends, teams, structure and statuses.
     */
    public ContactManager messageManager;
    public RecentMessageStore conversationManager;
    /**
     * The message sync cursors, saved with the recent list.
     */
    public StateStore teamRecordManager;
    /**
     * Team id to the time its messages were last asked for.
     */
    public LongSparseArray<Long> teamTimes = new LongSparseArray<>();
    /**
     * Int-folded ids of messages already notified; showUnreadNotification skips any message whose
     * folded id is in this list.
     */
    public List<Integer> notifiedIds = new ArrayList<>();
    /**
     * The moments SDK callbacks that wait for the photo picker and the location picker to reply.
     */
    public MomentsSdk.TagsCallback selectCallback;
    public MomentsSdk.MomentCallback locationCallback;
    public BroadcastReceiver selectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Each registration answers one reply: the receiver unregisters itself before calling
            // the callback, and the callback is cleared even when it was null.
            unregisterReceiver(this);
            if (selectCallback != null)
                selectCallback.onSelected(intent.getStringArrayListExtra("photos"));
            selectCallback = null;
        }
    };
    public BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            unregisterReceiver(this);
            // The picked place arrives as a PoiLocation under the baiduMapLocation extra, and its
            // Baidu coordinates and names are copied into the SDK's GeoLocation; a missing place
            // clears the callback without calling it.
            PoiLocation poi = (PoiLocation) intent.getSerializableExtra("baiduMapLocation");
            if (locationCallback != null && poi != null) {
                GeoLocation location = new GeoLocation();
                location.latitude = poi.getBaiduLat();
                location.longitude = poi.getBaiduLng();
                location.address = poi.getAddress();
                location.city = poi.getCity();
                location.name = poi.getName();
                locationCallback.onLocationSelected(location);
            }
            locationCallback = null;
        }
    };

    private final CoreBinder binder = new CoreBinder();
    /**
     * Every StateStore in load order; StateTask and signOut walk this list.
     */
    private final List<StateStore> stores = new ArrayList<>();
    private AuthStateHandler authStateHandler;
    private LoginStartHandler loginStartHandler;
    private PowerManager.WakeLock wakeLock;

    public static String getLoginName(CoreService cs) {
        return cs.loginName;
    }

    public static String getPassword(CoreService cs) {
        return cs.password;
    }

    public static boolean isConnecting(CoreService cs) {
        // Counts as connecting during both a first login and a renewal.
        return cs.connecting || cs.reconnecting;
    }

    public static boolean isDropped(CoreService cs) {
        return cs.dropped;
    }

    /**
     * Whether the saved state is loaded, signed in or not: the splash and a share wait for it
     * before they route.
     */
    public static boolean isSignedState(CoreService cs) {
        return cs.stateLoaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        IMClientApplication app = (IMClientApplication) getApplication();
        // Each manager comes from its getInstance; the service keeps the references and wires
        // their listeners.
        defaultPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        connectionManager = Authorizer.getInstance();
        sessionManager = LoginInformation.getInstance();
        chatManager = ApiHelper.getInstance();
        messageManager = ContactManager.getInstance();
        conversationManager = RecentMessageStore.getInstance();
        teamRecordManager = MessageManager.getInstance();
        // The session stores come first: the others name their files after its user.
        stores.add(connectionManager);
        stores.add(sessionManager);
        stores.add(chatManager);
        stores.add(messageManager);
        stores.add(OnlineUserManager.getInstance());
        stores.add(AppManager.getInstance());
        stores.add(teamRecordManager);
        stores.add(CallManager.getInstance());
        stores.add(conversationManager);
        stores.add(AppSettings.getInstance());
        stores.add(UpdateManager.getInstance());

        // The handlers are all created and registered before the StateTask starts, so events
        // raised while loading already find them.
        chatManager.errorCallback = new ApiErrorCallback(this);
        authStateHandler = new AuthStateHandler(this);
        loginStartHandler = new LoginStartHandler(this);
        // These two are list entries and are removed again in onDestroy; the other listeners are
        // single fields that the next instance replaces.
        connectionManager.stateListeners.add(authStateHandler);
        connectionManager.loginStartListeners.add(loginStartHandler);
        sessionManager.listener = new LoginInfoListener(this);
        MessageManager.getInstance().listener = new MessageListenerHandler(this);
        messageManager.listener = new ContactEventHandler(this);
        conversationManager.listener = new RecentMessageChangeHandler(this);
        AppManager.getInstance().listener = new AppManagerHandler(this);
        CallManager.getInstance().listener = new CallListenerHandler(this);
        MomentsSdk.getInstance().init(getApplication());
        // The moments editor and comment bar offer the app's own faces.
        for (FaceManager.FaceInfo face : FaceManager.getInstance().getFaces()) {
            MomentsSdk.getInstance().cacheUserInfo(face.mark, face.file);
        }
        MomentsSdk.getInstance().listener = new MomentsSdkListener(this);
        MomentsSdk.setRefreshListener(new MomentsRefreshListener(this, app));
        CallStateListener.listen(this);

        // The session fields are read synchronously here, so isLoggedIn can answer before the
        // store load finishes.
        signed = defaultPreferences.getBoolean(STATE_SIGNED, false);
        loginName = defaultPreferences.getString(STATE_LOGIN_NAME, "");
        password = defaultPreferences.getString(STATE_PASSWORD, "");
        // The application's reference is set before the load finishes, so other code can reach the
        // service while stateLoaded is still false.
        app.coreService = this;
        new StateTask(this, false).execute();
    }

    @Override
    public void onDestroy() {
        connectionManager.stateListeners.remove(authStateHandler);
        connectionManager.loginStartListeners.remove(loginStartHandler);
        IMClientApplication app = (IMClientApplication) getApplication();
        // Clears the reference only if it still points to this instance, so a newer instance's
        // reference is kept.
        if (app.coreService == this)
            app.coreService = null;
        // A wake lock still held for a fetch is released here.
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * Handles what CorePushService reports: its sign-in, failures, a drop, and transfer messages.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system delivers a null intent when it restarts a sticky service after the process
        // was killed; START_STICKY asks for that restart.
        if (intent == null)
            return START_STICKY;
        // The extras name the event; only the first matching branch runs, in this order.
        if (intent.hasExtra(CorePushService.ON_SIGN_SUCCESS)) {
            // The push connection is back: catch up with what changed meanwhile.
            if (signed)
                sessionManager.refreshUserData(false);
            broadcastStateChanged();
        } else if (intent.hasExtra(CorePushService.ON_SIGN_FAIL)) {
            // The server no longer knows the token: log in again.
            tryReconnect();
            broadcastStateChanged();
        } else if (intent.hasExtra(CorePushService.ON_DROP)) {
            // A drop reported while signed out is ignored.
            if (signed)
                onDropped();
        } else if (intent.hasExtra(CorePushService.ON_CONNECTING) || intent.hasExtra(CorePushService.ON_CONNECT_FAIL)
                || intent.hasExtra(CorePushService.ON_DISCONNECT)) {
            broadcastStateChanged();
        } else if (intent.hasExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE)) {
            // A missing child protocol reads as -1 and matches no case; a null parse result is
            // ignored by onTransferMessage.
            onTransferMessage(intent.getShortExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL, (short) -1),
                    JSON.parseObject(intent.getStringExtra(CorePushService.ON_RECEIVE_TRANSFER_MESSAGE)));
        }
        return START_STICKY;
    }

    private void onTransferMessage(short child, JSONObject data) {
        if (!signed || data == null)
            return;
        MessageManager messages = MessageManager.getInstance();
        switch (child) {
            case CHILD_CHANGE_STATE:
                // The status JSON is applied to the contact it names; statusReady is broadcast
                // even when no contact matched.
                Contact user = OnlineUserManager.applyStatusJson(data);
                if (user != null)
                    OnlineUserManager.getInstance().updateOnlineSet(user);
                sendBroadcast(new Intent(BroadcastActions.statusReady()));
                break;
            case CHILD_MESSAGE:
                // Kind picks the fetch: team messages, app messages, or otherwise unread user and
                // team messages starting from the saved max ids.
                int kind = data.getIntValue("Kind");
                if (kind == Message2.ChatKind.TEAM_MESSAGE.value()) {
                    long teamId = data.getLongValue("TeamID");
                    long now = System.currentTimeMillis();
                    // Each team is fetched at most once per TEAM_FETCH_INTERVAL. Notices at 0 s,
                    // 10 s and 31 s fetch at 0 s and 31 s: 10 s is within 30000 ms of the last
                    // fetch, and 31000 is greater than 30000. A skipped notice does not move the
                    // stored time.
                    if (teamTimes.indexOfKey(teamId) < 0 || now - teamTimes.get(teamId) > TEAM_FETCH_INTERVAL) {
                        teamTimes.put(teamId, now);
                        messages.fetchTeamMessages(teamId);
                    }
                } else if (kind == Message2.ChatKind.APP_MESSAGE.value()) {
                    messages.fetchAppMessages(messages.appStatusMaxId);
                } else {
                    messages.fetchUnreadMessages(messages.userStatusMaxId, messages.teamStatusMaxId);
                }
                // Rechecked after fetches are started, so a pending count that is now above zero
                // acquires the lock.
                updateWakeLock();
                break;
            case CHILD_CHECK_UNREAD:
                syncVersions(data);
                break;
        }
    }

    /**
     * Starts every fetch a version summary (GetLoginInfo's Versions, or a CHECK_UNREAD) calls for;
     * parts whose version is unchanged are not fetched.
     */
    public void syncVersions(JSONObject v) {
        LoginInformation.syncMessages(v);
        // Missing long versions read as 0 through fastjson's getLongValue, and a missing string
        // version reaches refreshIfChanged as the text null through String.valueOf.
        messageManager.refreshIfChanged(String.valueOf(v.getString("FriendsVer")), String.valueOf(v.getString("FGV")),
                v.getLongValue("RelevancysVer"), v.getLongValue("JoinTeamsVer"), v.getLongValue("StatusVer"),
                v.getLongValue("RemarksVer"), v.getLongValue("StructureVer"), v.getLongValue("TeamStatusVer"));
        AppManager.getInstance().checkVersions(v.getLongValue("AppsVer"), v.getLongValue("AppBadgesVer"), v.getLongValue("SubscriptionsVer"));
        updateWakeLock();
    }

    /**
     * A first login: the password is sent as its MD5 hash, which is what gets saved.
     */
    void login(String id, String pw) {
        loginName = id;
        if (pw != null)
            password = HashUtils.md5(pw);
        dropped = false;
        connecting = true;
        // A new login removes any drop notice left over from before.
        cancelDropNotification();
        // The last argument is true for a first login; tryReconnect passes false for a renewal.
        connectionManager.login(getApplicationContext(), id, password, true);
    }

    /**
     * Logs in again with the saved credentials (Renew), keeping the queued API requests for the new
     * token. False when not signed in.
     */
    public boolean tryReconnect() {
        // Needs both a session and a stored hash; after signOut the empty password makes this
        // return false.
        if (!signed || password.length() == 0)
            return false;
        reconnecting = true;
        connecting = true;
        chatManager.moveQueuesToBuffers();
        connectionManager.login(getApplicationContext(), loginName, password, false);
        return true;
    }

    /**
     * These two relay the start of a login and a successful authorization to the screens as
     * broadcasts.
     */
    public void onLoginStarted() {
        sendBroadcast(new Intent(BroadcastActions.loginStart()));
    }

    public void onAuthorized() {
        sendBroadcast(new Intent(BroadcastActions.authorizeSuccess()));
    }

    /**
     * Ends a login: before sign-in the queued requests go, and the screens hear the result.
     */
    public void onLoginFailed(Authorizer.AuthResult result, int status, String response) {
        connecting = false;
        reconnecting = false;
        // Only a first login cancels the requests; a failed renewal keeps the signed session and
        // its queued requests.
        if (!signed) {
            connectionManager.cancelRequests();
            chatManager.cancelAllRequests();
        }
        broadcastLoginResult(result, status);
    }

    /**
     * The renewal was refused (the password changed elsewhere): sign out to the login screen.
     */
    public void onReauthFailed() {
        // In order: the session ends and is saved, the screens hear VALID_FAIL with status -1,
        // then every screen except login is closed.
        signOut();
        broadcastLoginResult(Authorizer.AuthResult.VALID_FAIL, -1);
        handleLogout();
    }

    /**
     * The session now belongs to another device.
     */
    public void onSessionExists() {
        // With a live session this counts as a drop; during a first login it is reported as a
        // login result instead.
        if (signed) {
            onDropped();
        } else {
            broadcastLoginResult(Authorizer.AuthResult.SESSION_ALREADY_EXISTS, -1);
        }
    }

    private void onDropped() {
        // dropped is set after signOut, and saveState does not store it, so the flag lasts only
        // for this process until a login clears it.
        signOut();
        dropped = true;
        showDropNotification();
        broadcastLoginResult(Authorizer.AuthResult.SESSION_ALREADY_EXISTS, -1);
        handleLogout();
    }

    /**
     * Called once the login info is loaded and the service has marked itself signed.
     */
    public void onSignedIn() {
        connecting = false;
        reconnecting = false;
        dropped = false;
        sessionManager.signed = true;
        // The moments account key is the MD5 of the user id's decimal text, the same key
        // onStateLoaded uses when resuming.
        MomentsSdk.switchAccount(HashUtils.md5(String.valueOf(sessionManager.getUserId())));
        broadcastLoginResult(Authorizer.AuthResult.VALID_SUCCESS, 200);
        // The version summary from the login info starts every fetch this login calls for.
        syncVersions(sessionManager.versions);
    }

    /**
     * After a renewal saved the session: bring the stores up to the new version summary.
     */
    public void onStateSaved() {
        reconnecting = false;
        syncVersions(sessionManager.versions);
        broadcastStateChanged();
    }

    private void onStateLoaded() {
        stateLoaded = true;
        // A saved signed session resumes without a new login; the push service gets the stored
        // server, user and token.
        if (signed) {
            sessionManager.signed = true;
            MomentsSdk.switchAccount(HashUtils.md5(String.valueOf(sessionManager.getUserId())));
            startPushService(true);
        }
        // Sent whether signed in or not; screens that wait on isSignedState route after this.
        sendBroadcast(new Intent(BroadcastActions.coreServiceReady()));
    }

    private void broadcastLoginResult(Authorizer.AuthResult result, int status) {
        Intent intent = new Intent(BroadcastActions.loginResult());
        // The result travels as its enum name, with status -1 where there is no HTTP status and
        // 200 on success.
        intent.putExtra(BroadcastActions.result(), result.name());
        intent.putExtra(BroadcastActions.stateCode(), status);
        sendBroadcast(intent);
    }

    /**
     * Hands the notify server, the user and the token to CorePushService.
     */
    public void startPushService(boolean signed) {
        Intent intent = new Intent(this, CorePushService.class);
        // The signed flag is passed through as given; onStateLoaded passes true.
        intent.putExtra(CorePushService.INTENT_EXTRA_SIGNED, signed);
        intent.putExtra(CorePushService.INTENT_EXTRA_IP, sessionManager.notifyHost);
        intent.putExtra(CorePushService.INTENT_EXTRA_PORT, sessionManager.notifyPort);
        intent.putExtra(CorePushService.INTENT_EXTRA_UID, connectionManager.userId);
        intent.putExtra(CorePushService.INTENT_EXTRA_TOKEN_ID, connectionManager.tokenId);
        intent.putExtra(CorePushService.INTENT_EXTRA_TOKEN_KEY, connectionManager.tokenKey);
        // startService can throw when the app may not start services, for example in the
        // background; the failure is logged and no push connection is started.
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Ends the session: requests stop, the push connection closes, every store forgets the
     * session, and the saved password is dropped.
     */
    public void signOut() {
        // The flags and the password are cleared first, so anything that runs during the teardown
        // sees a signed-out service.
        signed = false;
        connecting = false;
        reconnecting = false;
        password = "";
        sessionManager.signed = false;
        connectionManager.cancelRequests();
        chatManager.cancelAllRequests();
        Intent intent = new Intent(this, CorePushService.class);
        // The stop goes out as a start command carrying INTENT_EXTRA_STOP, so CorePushService
        // handles it in its own onStartCommand.
        intent.putExtra(CorePushService.INTENT_EXTRA_STOP, true);
        try {
            startService(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
        for (StateStore store : stores)
            store.isReady(defaultPreferences, getApplicationContext());
        // Saving afterwards persists signed false and an empty password, so the next start does
        // not resume the session.
        saveState();
        broadcastStateChanged();
    }

    /**
     * Back to the first screen, closing the others.
     */
    public void handleLogout() {
        IMClientApplication app = (IMClientApplication) getApplication();
        app.finishActivitiesExceptLogin();
        app.openFirstScreen();
    }

    public void saveState() {
        // commit writes synchronously; StateTask calls this on its background thread, and signOut
        // on its caller's thread.
        defaultPreferences.edit().putBoolean(STATE_SIGNED, signed).putString(STATE_LOGIN_NAME, loginName)
                .putString(STATE_PASSWORD, password).commit();
    }

    private void showDropNotification() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // With no launch intent the notice gets no tap action.
        PendingIntent pending = intent == null ? null : PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        // setAutoCancel removes the notice when it is tapped.
        Notification notification = new NotificationCompat.Builder(this, IMClientApplication.getStandaloneType())
                .setAutoCancel(true).setSmallIcon(R.drawable.ic_notify).setContentTitle(getString(R.string.session_offline))
                .setContentText(getString(R.string.login_session_dropped)).setContentIntent(pending).build();
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).notify(DROP_NOTIFY_ID, notification);
    }

    public void cancelDropNotification() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DROP_NOTIFY_ID);
    }

    /**
     * Shows an incoming call that is ringing and not yet taken.
     */
    public void updateCallState() {
        CallManager callManager = CallManager.getInstance();
        // Only a current call that is not yet taken opens the call screen; FLAG_ACTIVITY_NEW_TASK
        // is needed because an activity started from a service has no task to join.
        if (callManager.currentCall != null && !callManager.inCall) {
            Intent intent = new Intent(this, CallActivity.class);
            intent.putExtra("call_type", "callMe");
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        }
    }

    /**
     * Notifies the newest unread message of each conversation not notified yet.
     */
    public void showUnreadNotification(boolean silent) {
        List<Message2> unread = new ArrayList<>();
        // The recent list is walked under its lock, so code that takes the same lock cannot change
        // it mid-loop.
        synchronized (conversationManager.lock) {
            for (Conversation c : conversationManager.messages) {
                if (c.getUnreadCount(this) <= 0)
                    continue;
                Message2 m = MessageStore.getInstance().getLastMessage(c.getCategory(), c.getCategoryID());
                // A message qualifies only when it is unread, incoming, and its id folded into an
                // int (messageId modulo 2147483647) is not in notifiedIds; for example, id
                // 2147483650 folds to 3.
                if (m != null && !m.read && !m.outgoing && !notifiedIds.contains((int) (m.messageId % 2147483647L)))
                    unread.add(m);
            }
        }
        // The collected messages go to a new listener, with silent passed through.
        new CoreServiceMessageListener(this, silent, (IMClientApplication) getApplication()).onNewMessages(unread);
    }

    /**
     * New user messages may hold incoming calls.
     */
    public void onMessagesChanged() {
        CallManager.getInstance().fetchPendingCalls();
    }

    /**
     * New app messages change the apps' badges.
     */
    public void onNoticesChanged() {
        AppManager.getInstance().fetchAppBadges();
    }

    /**
     * Keeps the CPU awake while message fetches are under way.
     */
    public void updateWakeLock() {
        // The lock follows MessageManager's pending request count. It is acquired once when the
        // count is above zero and released once when the count is back at zero; a null wakeLock
        // means none is held.
        boolean busy = MessageManager.getInstance().pendingRequestCount.get() > 0;
        if (busy && wakeLock == null) {
            wakeLock = ((PowerManager) getSystemService(POWER_SERVICE)).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "CoreService");
            wakeLock.acquire();
        } else if (!busy && wakeLock != null) {
            wakeLock.release();
            wakeLock = null;
        }
    }

    public void broadcastStateChanged() {
        // The broadcast carries no data, so receivers must read the current state themselves.
        sendBroadcast(new Intent(BroadcastActions.notifyClientStateChanged()));
    }
}
