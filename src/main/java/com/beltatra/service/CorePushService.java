/*
 * Keeps a long-lived push connection alive through NotifyClient and relays its events to
 * CoreService. Connection arguments (signed flag, ip, port, uid, token id and key) arrive through
 * start intents or the IPushService binder, are persisted to default SharedPreferences by
 * saveState, and are reloaded in onCreate to reconnect after a restart. A change of arguments goes
 * through restartHeartbeatTimer, which debounces a reset-and-connect. A repeating AlarmManager
 * broadcast drives heartbeat checks, every minute in background mode and every five minutes
 * otherwise. prefs is set only in onCreate, so saveState must not run before it.
 */
package com.beltatra.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.IPushService;
import com.beltatra.model.BroadcastActions;
import com.beltatra.receiver.AlarmServiceReceiver;
import com.beltatra.session.NotifyClient;
import com.beltatra.util.NetworkUtils;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;

import java.util.Calendar;

public class CorePushService extends Service {

	/**
	 * Each INTENT_EXTRA_* key below serves both as an intent extra name and as the
	 * SharedPreferences key under which saveState stores the same value.
	 */
	private static final String TAG = "CorePushService";
	public static final String INTENT_EXTRA_IP = "push_service_ip";
	public static final String INTENT_EXTRA_PORT = "push_service_port";
	public static final String INTENT_EXTRA_UID = "push_service_uid";
	public static final String INTENT_EXTRA_TOKEN_ID = "push_service_tokenId";
	public static final String INTENT_EXTRA_TOKEN_KEY = "push_service_tokenKey";
	public static final String INTENT_EXTRA_SIGNED = "push_service_signed";

	public static final String INTENT_EXTRA_RECONNECT = "push_service_reconnect";
	public static final String INTENT_EXTRA_FOREGROUND = "push_service_foreground";
	public static final String INTENT_EXTRA_STOP = "push_service_stop";
	public static final String INTENT_EXTRA_FROM_PUSH_SERVICE = "push_service_from_push_service";

	/**
	 * Used as the extra key on intents sent to CoreService; NotifyListener callbacks use the other
	 * ON_* names the same way.
	 */
	public static final String ON_RECEIVE_TRANSFER_MESSAGE = "ON_RECEIVE_TRANSFER_MESSAGE";

	private NotifyClient notifyClient;
	private ServiceReceiver receiver;

	/**
	 * Set while merging start-intent extras in onStartCommand; when true after the merge, the
	 * arguments are saved and the connection is restarted.
	 */
	private boolean argumentsChanged = false;
	private boolean signed = false;
	/**
	 * The initial values "", -1 and false act as unset markers; onCreate connects only when signed
	 * is true, ip and tokenId are non-empty and port and tokenKey are positive.
	 */
	private String ip = "";
	private int port = -1;
	/**
	 * Read on demand by the LoginInfo built in initNotifyClient, so NotifyClient always gets the
	 * current uid, tokenId and tokenKey rather than a copy.
	 */
	long uid = -1;
	String tokenId = "";
	long tokenKey = -1;

	private PushBinder binder = new PushBinder();

	/**
	 * Handles app foreground and background switches, the heartbeat alarm and connectivity
	 * changes; registered in registerReceivers and unregistered in onDestroy.
	 */
	public class ServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {

			new StringBuilder("ServiceReceiver intent").append(intent);
			DebugLog.d();

			// Switching to background mode re-arms the alarm at the shorter one-minute interval,
			// because scheduleHeartbeat reads the background flag.
			if (intent.getAction().equals("com.dalvinor.im.enterBackground")) {
				notifyClient.setBackground(true);
				new StringBuilder("notifyClient.setForegroundMode ")
						.append(notifyClient.background);
				DebugLog.d();
				scheduleHeartbeat();
			}

			if (intent.getAction().equals("com.dalvinor.im.enterForeground")) {
				notifyClient.setBackground(false);
				new StringBuilder("notifyClient.setForegroundMode ")
						.append(notifyClient.background);
				DebugLog.d();
				scheduleHeartbeat();
			}

			// Heartbeat alarm tick. Nothing is done until the service holds signed arguments.
			if (intent.getAction().equals(
					BroadcastActions.imClientNotifyClientAlarm())) {
				if (signed == false) {
					return;
				}
				new StringBuilder("notifyClient.checkTimeoutAndSendHeartBeat ")
						.append(toString());
				DebugLog.d();
				notifyClient.checkHeartBeat();
				// When push is enabled, the client is disconnected and not in background mode, the
				// repeating alarm is cancelled. It is armed again only by a later enterBackground
				// or enterForeground broadcast, which calls scheduleHeartbeat.
				if (IMClientApplication.getInstance().pushEnabled) {
					if (notifyClient.client.connected.get() == false) {
						// stop the heartbeat alarm while disconnected and not in foreground
						if (notifyClient.background == false) {
							cancelHeartbeat();
						}
					}
				}
			}
			if (intent.getAction().equals(
					ConnectivityManager.CONNECTIVITY_ACTION)) {
				DebugLog.event(getApplicationContext(), "NetworkStatus",
						"isNetworkConnected "
								+ NetworkUtils
										.isNetworkConnected(getApplicationContext())
								+ " ConnectedType is "
								+ NetworkUtils
										.getConnectedType(getApplicationContext()));
				// Only a transition to a connected network is passed on to the client; loss of
				// connectivity is logged and otherwise ignored.
				if (NetworkUtils.isNetworkConnected(getApplicationContext())) {
					notifyClient.client.onNetworkConnected();
				}
			}
		}
	};

	/**
	 * Binder methods run on binder threads, so the ones that reconnect post message 0 to handler
	 * instead of touching the connection directly.
	 */
	public final class PushBinder extends IPushService.Stub {
		@Override
		public final boolean isConnected() throws RemoteException {
			// Reports the NotifyClient's own signed state, not the service's signed field that
			// setSigned below changes.
			return notifyClient != null && notifyClient.signed ? true : false;

		}

		@Override
		public final void setSigned(boolean signed) throws RemoteException {
			// Only the field changes: nothing is saved and no reconnect is scheduled, so the new
			// value reaches prefs at the next saveState.
			CorePushService.this.signed = signed;
		}

		@Override
		public final boolean getConnecting() throws RemoteException {
			return notifyClient != null && notifyClient.client.connecting.get() ? true
					: false;
		}

		@Override
		public final void reconnect() throws RemoteException {
			Message.obtain(handler, 0).sendToTarget();
		}

		@Override
		public final void setArguments(boolean signed, String ip, int port,
				long uid, String tokenId, long tokenKey)
				throws RemoteException {
			// Identical arguments are ignored, so repeated calls with the same values neither
			// reconnect nor reset the debounce backoff.
			if (CorePushService.this.signed == signed &&
					ip.equals(CorePushService.this.ip)
					&& port == CorePushService.this.port
					&& uid == CorePushService.this.uid
					&& tokenId.equals(CorePushService.this.tokenId)
					&& tokenKey == CorePushService.this.tokenKey) {
				// not changed
				return;
			}
			CorePushService.this.signed = signed;
			CorePushService.this.ip = ip;
			CorePushService.this.port = port;
			CorePushService.this.uid = uid;
			CorePushService.this.tokenId = tokenId;
			CorePushService.this.tokenKey = tokenKey;
			// Message 0 makes the handler save state and restart the heartbeat timer, which resets
			// and reconnects the client.
			Message.obtain(handler, 0).sendToTarget();
			argumentsChanged = false;
		}
	}

	/**
	 * Created during service construction, so it is bound to the main looper and serializes the
	 * save and reconnect work requested from binder threads.
	 */
	private final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			if (msg.what == 0) {
				saveState();
				restartHeartbeatTimer();
			}
			return false;
		}
	});

	private void setSigned(boolean signed) {
		if (signed != this.signed) {
			this.signed = signed;
			argumentsChanged = true;
		}
		this.signed = signed;
	}

	private void setIp(String ip) {
		if (ip == null || !ip.equals(this.ip)) {
			this.ip = ip;
			argumentsChanged = true;
		}
	}

	private void setPort(int port) {
		if (port != this.port) {
			this.port = port;
			argumentsChanged = true;
		}
	}

	private void setUid(long uid) {
		if (uid != this.uid) {
			this.uid = uid;
			argumentsChanged = true;
		}
	}

	private void setTokenId(String tokenId) {
		if (tokenId == null || !tokenId.equals(this.tokenId)) {
			this.tokenId = tokenId;
			argumentsChanged = true;
		}
	}

	private void setTokenKey(long tokenKey) {
		if (tokenKey != this.tokenKey) {
			this.tokenKey = tokenKey;
			argumentsChanged = true;
		}
	}

	/**
	 * The PendingIntent is rebuilt with the same action, request code 0 and flags, so it matches
	 * the one from scheduleHeartbeat and cancel removes that alarm.
	 */
	private void cancelHeartbeat() {
		Intent _intent = new Intent(
				BroadcastActions.imClientNotifyClientAlarm());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				_intent, 0);
		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		alarmMgr.cancel(pendingIntent);
	}

	/**
	 * Cancels first so only one repeating alarm exists. Background mode gives 60 * 1 * 1000 =
	 * 60000 ms and foreground mode 60 * 5 * 1000 = 300000 ms; with skipCount 1 the divisions leave
	 * the minutes unchanged.
	 */
	private void scheduleHeartbeat() {
		cancelHeartbeat();
		Intent _intent = new Intent(
				BroadcastActions.imClientNotifyClientAlarm());
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0,
				_intent, 0);

		AlarmManager alarmMgr = (AlarmManager) getSystemService(ALARM_SERVICE);
		int secondsOfMinute = 60;
		int minutes = 5;
		int skipCount = 1;
		if (notifyClient.background) {
			minutes = 1 / skipCount;
		} else {
			minutes = 5 / skipCount;
		}
		int intervalTimeInSec = secondsOfMinute * minutes;
		int intervalTimeInMills = intervalTimeInSec * 1000;

		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(System.currentTimeMillis());
		calendar.add(Calendar.SECOND, intervalTimeInMills);

		// ELAPSED_REALTIME_WAKEUP wakes the device; the first tick comes one full interval from
		// now, not immediately.
		alarmMgr.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
				SystemClock.elapsedRealtime() + intervalTimeInMills, intervalTimeInMills, pendingIntent);
	}

	private AlarmServiceReceiver alarmReceiver = null;

	private void registerReceivers() {
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.dalvinor.im.enterBackground");
		filter.addAction("com.dalvinor.im.enterForeground");
		filter.addAction(BroadcastActions.imClientNotifyClientAlarm());
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);

		receiver = new ServiceReceiver();
		registerReceiver(receiver, filter);

		// A second receiver, separate from ServiceReceiver, for the service alarm action that
		// onDestroy broadcasts.
		alarmReceiver = new AlarmServiceReceiver();
		registerReceiver(alarmReceiver, new IntentFilter(BroadcastActions.imClientServiceAlarm()));
	}

	public static final String ON_DISCONNECT = "ON_DISCONNECT";
	public static final String ON_CONNECTING = "ON_CONNECTING";
	public static final String ON_CONNECT_FAIL = "ON_CONNECT_FAIL";
	public static final String ON_SIGN_SUCCESS = "ON_SIGN_SUCCESS";
	public static final String ON_SIGN_FAIL = "ON_SIGN_FAIL";
	public static final String ON_DROP = "ON_DROP";

	public static final String ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL = "ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL";

	/**
	 * The client starts in background mode, so the alarm armed right after in onCreate uses the
	 * one-minute interval.
	 */
	private void initNotifyClient() {
		notifyClient = new NotifyClient(getApplicationContext());
		notifyClient.setBackground(true);
		notifyClient.loginInfo = new NotifyClient.LoginInfo() {
			@Override
			public long getUid() {
				return uid;
			}

			@Override
			public String getTokenId() {
				return tokenId;
			}

			@Override
			public long getSeed() {
				return tokenKey;
			}
		};
		notifyClient.listener = new NotifyClient.NotifyListener() {
			@Override
			public void onSignSuccess() {
				DebugLog.d();
				sendCoreServiceExtra(ON_SIGN_SUCCESS, "", (short) -1);
			}

			@Override
			public void onSignFail() {
				DebugLog.d();
				sendCoreServiceExtra(ON_SIGN_FAIL, "", (short) -1);
			}

			@Override
			public void onDrop() {
				DebugLog.d();
				sendCoreServiceExtra(ON_DROP, "", (short) -1);
			}

			@Override
			public void onConnecting() {
				DebugLog.d();
				sendCoreServiceExtra(ON_CONNECTING, "", (short) -1);
			}

			@Override
			public void onConnectFail() {
				DebugLog.d();
				sendCoreServiceExtra(ON_CONNECT_FAIL, "", (short) -1);
			}

			@Override
			public void onDisconnect() {
				DebugLog.d();
				sendCoreServiceExtra(ON_DISCONNECT, "", (short) -1);
			}

			@Override
			public void onTransferMessage(short childProtocol, JSONObject data) {
				// Transfer payloads are sent as JSON text, with a null payload sent as "{}",
				// together with the child protocol number.
				sendCoreServiceExtra(ON_RECEIVE_TRANSFER_MESSAGE,
						data == null ? "{}" : data.toString(), childProtocol);
			}
		};

	}

	/**
	 * Delivers an event to CoreService as an extra named by the event, with the JSON as its value.
	 * The lifecycle callbacks pass -1, so only a transfer message with a non-negative
	 * childProtocol gets the extra child protocol field. Failures of startService are ignored.
	 */
	private void sendCoreServiceExtra(String action, String json,
			short childProtocol) {
		final Intent intent = new Intent();
		intent.setClass(this, CoreService.class);
		intent.putExtra(action, json);
		if (childProtocol >= 0) {
			intent.putExtra(ON_RECEIVE_TRANSFER_MESSAGE_CHILD_PROTOCOL,
					childProtocol);
		}
		try {
			this.startService(intent);
		} catch (Exception e) {
		}
	}

	private static void doNothing() {

	}

	private static void doNothingElse() {

	}

	@Override
	public void onCreate() {
		DebugLog.d();
		super.onCreate();

		// The client must exist before scheduleHeartbeat, which reads its background flag, and
		// before the receivers, which call into it.
		initNotifyClient();

		scheduleHeartbeat();

		registerReceivers();

		
		// Restores the persisted arguments so a restart by the system can reconnect without new
		// intents.
		prefs = PreferenceManager.getDefaultSharedPreferences(this);
		ip = prefs.getString(INTENT_EXTRA_IP, "");
		port = prefs.getInt(INTENT_EXTRA_PORT, -1);
		uid = prefs.getLong(INTENT_EXTRA_UID, -1);
		tokenId = prefs.getString(INTENT_EXTRA_TOKEN_ID, "");
		tokenKey = prefs.getLong(INTENT_EXTRA_TOKEN_KEY, -1);
		signed = prefs.getBoolean(INTENT_EXTRA_SIGNED, false);
		if (signed && ip.length() > 0 && port > 0 && tokenId.length() > 0
				&& tokenKey > 0) {
			notifyClient.connect(ip, port);
		}

		// On API levels below 18 the service runs in the foreground with an empty Notification.
		if (Build.VERSION.SDK_INT < 18) {
			// before Android 4.3
			startForeground(-1001, new Notification());
		}
	}

	private void restartSelf() {
		Intent intent = new Intent();
		intent.setClass(this, CorePushService.class);
		try {
			this.startService(intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * The connection is closed and the state saved before unregistering. If the arguments were
	 * signed, CoreService and this service are started again and the service alarm is broadcast.
	 */
	@Override
	public void onDestroy() {
		DebugLog.d();

		if (notifyClient != null) {
			notifyClient.resetConnection(true);
		}
		saveState();
		if (alarmReceiver != null) {
			unregisterReceiver(alarmReceiver);
		}
		if (receiver != null) {
			unregisterReceiver(receiver);
		}

		if (signed) {
			startCoreService();
			// 重启 PushService
			restartSelf();
			Intent _intent = new Intent(BroadcastActions.imClientServiceAlarm());
			sendBroadcast(_intent);
			DebugLog.d();
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		DebugLog.d();
		return binder;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		DebugLog.d();
		// Returning true asks Android to call onRebind when clients bind again later.
		return true;
	}

	private SharedPreferences prefs = null;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		new StringBuilder("onStartCommand ").append(intent != null ? (Object) intent : "");
		DebugLog.d();
		// Without a client (onCreate not done) the start request is ignored.
		if (notifyClient == null) {
			return START_STICKY;
		}
		// A null intent, as on a sticky restart, skips the merge and the CoreService start and
		// relies on the state restored in onCreate.
		if (intent != null) {

			if (intent.hasExtra(CorePushService.INTENT_EXTRA_STOP)) {
				// The stop extra is acted on alone: other extras in the same intent are ignored
				// and the connection is dropped without a reconnect.
				signed = false;
				saveState();
				notifyClient.resetConnection(true);

			} else {
				// The reconnect extra forces a restart even when no argument differs; each extra
				// below that differs from the stored value also sets the flag.
				argumentsChanged = intent.getBooleanExtra(
						CorePushService.INTENT_EXTRA_RECONNECT, false);

				if (intent.hasExtra(CorePushService.INTENT_EXTRA_SIGNED)) {
					boolean _signed = intent.getBooleanExtra(
							INTENT_EXTRA_SIGNED, false);
					if (_signed != signed) {
						signed = _signed;
						argumentsChanged = true;
					}
					signed = _signed;
				}

				if (intent.hasExtra(CorePushService.INTENT_EXTRA_IP)) {
					String _ip = intent.getStringExtra(INTENT_EXTRA_IP);
					if (_ip == null || !_ip.equals(ip)) {
						ip = _ip;
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(CorePushService.INTENT_EXTRA_PORT)) {
					int _port = intent.getIntExtra(INTENT_EXTRA_PORT, -1);
					if (_port != port) {
						port = _port;
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(CorePushService.INTENT_EXTRA_UID)) {
					long _uid = intent.getLongExtra(INTENT_EXTRA_UID, -1);
					if (_uid != uid) {
						uid = _uid;
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(CorePushService.INTENT_EXTRA_TOKEN_ID)) {
					String _tokenId = intent
							.getStringExtra(INTENT_EXTRA_TOKEN_ID);
					if (_tokenId == null || !_tokenId.equals(tokenId)) {
						tokenId = _tokenId;
						argumentsChanged = true;
					}
				}
				if (intent.hasExtra(CorePushService.INTENT_EXTRA_TOKEN_KEY)) {
					long _tokenKey = intent.getLongExtra(INTENT_EXTRA_TOKEN_KEY,
							-1);
					if (_tokenKey != tokenKey) {
						tokenKey = _tokenKey;
						argumentsChanged = true;
					}
				}

				if (intent.hasExtra(CorePushService.INTENT_EXTRA_FOREGROUND)) {
					boolean background = intent.getBooleanExtra(
							INTENT_EXTRA_FOREGROUND, false);
					// The foreground extra's value goes straight into setBackground without being
					// inverted.
					notifyClient.setBackground(background);
				}

				if (argumentsChanged) {
					new StringBuilder("argumentsChanged ").append(signed);
					DebugLog.d();
					saveState();
					restartHeartbeatTimer();
					argumentsChanged = false;
				} else if (signed) {
					notifyClient.checkHeartBeat();
				}
			}
			startCoreService();
		}
		return START_STICKY;
	}

	private void startCoreService() {
		try {
			final Intent _intent = new Intent();
			_intent.setClass(this, CoreService.class);
			_intent.putExtra(INTENT_EXTRA_FROM_PUSH_SERVICE, true);
			this.startService(_intent);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Always drops the current connection first, then reconnects only if signed, so an unsigned
	 * restart just leaves the client disconnected.
	 */
	private DebounceTask heartbeatTimer = new DebounceTask() {
		@Override
		protected final void onTriggered() {
			notifyClient.resetConnection(true);
			if (signed) {
				new StringBuilder("notifyClient.connect ").append(ip).append(" ")
						.append(port);
				DebugLog.d();
				notifyClient.connect(ip, port);
			}
		}
	};

	private long lastHeartbeatTime = 0L;

	/**
	 * Debounces reconnects: the default delay is 500 ms, but a restart within 15 s of the previous
	 * one waits 3000 ms. For example, restarts at 0 s and 10 s wait 500 ms and 3000 ms, and a
	 * third at 30 s waits 500 ms again.
	 */
	private void restartHeartbeatTimer() {
		heartbeatTimer.cancel();
		int nextDelay = 500;
		if (lastHeartbeatTime != 0
				&& SystemClock.elapsedRealtime() - lastHeartbeatTime <= 15 * 1000) {
			// 15s内经历了2次重连
			nextDelay = 3000;
		}
		heartbeatTimer.schedule(nextDelay);
		// Stamped at each scheduling, not when the task runs, so the 15 s window is measured
		// between restart requests.
		lastHeartbeatTime = SystemClock.elapsedRealtime();
	}

	public final void saveState() {
		final SharedPreferences.Editor edit = prefs.edit();
		edit.putString(INTENT_EXTRA_IP, ip);
		edit.putInt(INTENT_EXTRA_PORT, port);
		edit.putLong(INTENT_EXTRA_UID, uid);
		edit.putString(INTENT_EXTRA_TOKEN_ID, tokenId);
		edit.putLong(INTENT_EXTRA_TOKEN_KEY, tokenKey);
		edit.putBoolean(INTENT_EXTRA_SIGNED, signed);
		// commit writes synchronously, so the state is on disk before onDestroy goes on to restart
		// the services.
		edit.commit();
	}

	/**
	 * Rereads every persisted argument and connects under the same conditions as onCreate, without
	 * resetting any existing connection first.
	 */
	private void reloadState() {
		ip = prefs.getString(INTENT_EXTRA_IP, "");
		port = prefs.getInt(INTENT_EXTRA_PORT, -1);
		uid = prefs.getLong(INTENT_EXTRA_UID, -1);
		tokenId = prefs.getString(INTENT_EXTRA_TOKEN_ID, "");
		tokenKey = prefs.getLong(INTENT_EXTRA_TOKEN_KEY, -1);
		signed = prefs.getBoolean(INTENT_EXTRA_SIGNED, false);
		if (signed && ip.length() > 0 && port > 0 && tokenId.length() > 0
				&& tokenKey > 0) {
			notifyClient.connect(ip, port);
		}

	}
}
