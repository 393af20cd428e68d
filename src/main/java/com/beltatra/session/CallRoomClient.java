/*
 * Abstract WebRTC room client that runs a call's signalling over a WebSocket channel and tracks a
 * pending check by its message id. startCall records the message id, opens a fresh channel and
 * asks it to check the room, holding a partial wake lock meanwhile. The onCheck callback posts a
 * message to a Handler that either resets the call or marks the client inactive, then schedules
 * the delayed wake-lock release. resetCallState is the shared teardown reached by every hangup
 * path. createRoom fetches room info through ApiHelper, while joinRoom and leaveRoom reuse the
 * current channel and room information.
 */
package com.beltatra.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.webrtckit.WebRTCCreateRoomResult;
import com.beltatra.webrtckit.WebRTCJoinRoomResult;
import com.beltatra.webrtckit.WebRTCOnSignallingChannelCheckEvents;
import com.beltatra.webrtckit.WebRTCRoomClient;
import com.beltatra.webrtckit.WebRTCRoomInformation;
import com.beltatra.webrtckit.WebRTCSignallingChannel;
import com.beltatra.webrtckit.WebRTCWebSocketClientSignallingChannel;

import java.util.HashMap;

public abstract class CallRoomClient implements WebRTCOnSignallingChannelCheckEvents, WebRTCRoomClient {

	private static final String TAG = "CallRoomClient";
	
	
	public interface CreateRoomCallback {
		void onResult(boolean success, String roomId);
	}
	
	public interface CheckCallback {
		void onResult(boolean send, String messageId);
	}
	
	public interface CallStateListener {
		void onCallEnded();
		void onCallRejected();
		void onCallBusy();		
		void onCallConnected();
	}
	

	public enum CallStatus {
		NONE,
		HANGUP, //对方挂断
		BUSY, //忙
		CALLING, //呼叫中
		CHECKING //查询中
	}
	public enum MediaType {
		Video,
		Audio
	}

	private WebRTCRoomInformation roomInformation;

	private CallStateListener authorizer;
	private Context context;	
	private String roomId;
	private String messageId;
	private WebRTCWebSocketClientSignallingChannel signallingChannel;
	
	/**
	 * Cleared when a check reports a remote room and when a hangup watch starts; nothing here sets
	 * it back to true.
	 */
	private boolean active = true;	
	
	/**
	 * Set by createRoom and cleared only by resetCallState; while it is set, startCall refuses new
	 * checks.
	 */
	private boolean inCall;			
	
	public static final int HANDLE_CALL_ME = 0;
	public static final int HANDLE_HANGUP = 1;
	/**
	 * Built with no Looper argument, so it uses the Looper of the thread that constructs this
	 * client and handles check results on that thread.
	 */
	private final Handler handler = new Handler (new Handler.Callback () {

		@Override
		public boolean handleMessage(Message msg) {
			switch(msg.what) {
				case HANDLE_CALL_ME:
				{
					active = false;
					break;
				}
				case HANDLE_HANGUP:
				{
					final Bundle data = msg.getData();
					final String msgId = data.getString("messageId");
					CallStatus status = CallStatus.HANGUP;
					
					// Resets only for a hangup on the current message id, compared ignoring case;
					// a result for an older or already cleared check is ignored.
					if (msgId != null && msgId.equalsIgnoreCase(messageId)) {
						resetCallState();
					}
					break;
				}
			}
			return false;
		}
	});
		
	
	public abstract CallStatus getStatus();
	public abstract void onEnterCall();
	
	
	/**
	 * Package-private because WakeLockReleaseTask reads keepAwake and releases and clears
	 * wakeLock.
	 */
	PowerManager.WakeLock wakeLock = null;
	boolean keepAwake = false;

	
	private CallStateListener getAuthorizer(){
		return authorizer;
	}
	
	private void setAuthorizer(final CallStateListener authorizer) {
		this.authorizer = authorizer;		
	}
	
	private boolean isActive() {
		return active;
	}
	
	private void setContext(Context context) {
		this.context = context;				
	}	
	
	public abstract String getRoomId();
	
	/**
	 * keepAwake is set even when the lock already exists, so a pending release task finds it true
	 * and keeps the lock.
	 */
	private void acquireWakeLock() {
		keepAwake = true;
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calls");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
	}
	
	private void releaseWakeLock() {
		keepAwake = false;
		if (wakeLock != null) {
			// Release is deferred with a 2000 delay, and calling acquireWakeLock before it fires
			// keeps the lock.
			new WakeLockReleaseTask(this).schedule(2000);
		}		
	}

	/**
	 * 开始通话
	 * @param messageId	
	 */	
	private void startCall(String messageId) {
		// Refused while the subclass reports any status but NONE, while in a call, or while an
		// earlier message id is pending; only resetCallState clears inCall and messageId.
		if (getStatus() != CallStatus.NONE) {
			return;
		}
		//检查
		CallStatus status = CallStatus.CHECKING;

		//已在通话中
		if (inCall) {
			CallStatus busyStatus = CallStatus.BUSY;
			return;
		}

		//如果还有查询
		if (this.messageId != null) {								
			CallStatus busyStatus = CallStatus.BUSY;
			return;
		}

		this.messageId = messageId;
		roomInformation = new WebRTCRoomInformation(getRoomId());

		//如果还有通道
		if (signallingChannel != null) {
			// The old channel is hung up and dropped, so getSignallingChannel below creates a new
			// one for this check.
			signallingChannel.hangup();
			signallingChannel = null;							
		}
		
		//查询期间保持唤醒
		keepAwake = true;
		// Same steps as acquireWakeLock; the lock is held until onCheck schedules its release.
		if (wakeLock == null) {
			final PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
			wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "Calls");
			if (wakeLock != null) {
				wakeLock.acquire();
			}
		}
		getSignallingChannel().check(roomInformation, messageId, this);
		return;
		
	}
	
	private void hangupIfMatches(String messageId, boolean forced) {
		// messageId must be non-null while a check is pending; the forced and normal paths both
		// reset the call.
		if (this.messageId != null && messageId.equalsIgnoreCase(this.messageId) ) {
			if (forced) {
				resetCallState();
				return;
			}
			resetCallState();
		}
	}

	@Override
	public void onCheck(Object userData, String remoteRoomId) {
		Message msg = new Message();
		// remoteRoomId must be non-null; the literal "false" becomes a hangup carrying the current
		// message id, and anything else marks the client inactive.
		if (remoteRoomId.equals("false")) {								
			msg.what = HANDLE_HANGUP;
			
			Bundle data = new Bundle();
			data.putString("messageId", messageId);
			msg.setData(data);		
		}
		else {
			msg.what = HANDLE_CALL_ME;
		}
		handler.sendMessage(msg);	
		
		keepAwake = false;
		if (wakeLock != null) {
			new WakeLockReleaseTask(this).schedule(2000);
		}
	}
	
	/**
	 * 在通话状态下也能收到挂断请求
	 */	
	private void startHangupWatch() {
		if (!inCall)
			return;
		
		active = false;
		if (messageId != null) {
			CallStatus status = CallStatus.HANGUP;
		}
		new CheckCallback() {

			@Override
			public void onResult(boolean send, String newMsgId) {
				if (!inCall)
					return;
				
				if (send) {
					messageId = newMsgId;
				}
			}
			
		};
		
	}
	
	//检测到对方消息得已读状态	
	private void onMessageStatusChanged(String messageId, CallStatus status) {
		// Statuses for any other message id are ignored, and only HANGUP and BUSY reset the call.
		if (!(this.messageId != null && this.messageId.equalsIgnoreCase(messageId)))
				return;
			
		//只接受部分状态
		new StringBuilder("MessageStatusChanged:").append(messageId).append(" ").append(status);
		switch (status) {
		case HANGUP:
			resetCallState();
			break;
		case BUSY:
			resetCallState();
			break;
		default:
			break;
		}
	}
			
	
	/**
	 * Every branch ends in resetCallState, in or out of a call.
	 */
	private void sendHangup(CallStatus status) {
		new StringBuilder("sendHangup:").append(status.toString());
		if (inCall) {
			if (messageId == null) {
				resetCallState();
			}
			else {
				CallStatus hangupStatus = CallStatus.HANGUP;
				resetCallState();
			}
		}
		else {
			if (messageId != null) {
				CallStatus hangupStatus = CallStatus.HANGUP;
			}
			resetCallState();
		}
	}
	
	private void endCall() {
		resetCallState();
	}
	
	private void abortCall() {
		resetCallState();
	}

	/**
	 * Clearing inCall also makes a pending createRoom reply drop its result.
	 */
	public final void resetCallState() {
		inCall = false;
		messageId = null;
		roomId = null;
		roomInformation =null;
		
		if (this.signallingChannel != null) {
			this.signallingChannel.hangup();
			this.signallingChannel = null;
		}
		
	}
	
	@Override
	public void createRoom(final WebRTCCreateRoomResult result) {
		inCall = true;
		final CreateRoomCallback callback = new CreateRoomCallback() {

			@Override
			public void onResult(boolean success, String roomId) {
				// A reply arriving after resetCallState is dropped, so result is never called for
				// it.
				if (!inCall)
					return;
				
				if (success && roomId != null) {
					try {
						roomInformation = null;
						CallRoomClient.this.roomId = roomId;
						// RoomInfo is decoded by the application's room-info codec, and a decoding
						// exception reports "create room error".
						roomInformation = new WebRTCRoomInformation(IMClientApplication.getInstance().getRoomInfoCodec().decode(CallRoomClient.this.roomId));
						result.onCreateRoom(roomInformation, null);
					} catch (Exception e) {
						e.printStackTrace();
						result.onCreateRoom(null, "create room error");
					}
				} else {
					result.onCreateRoom(null, "create room error");
				}
			}};
		ApiHelper.getInstance().addRequest("/api/webrtc/createroom", new HashMap<String, Object>(), true, false, new ApiHelper.ResultCallback() {

			@Override
			public boolean onResult(boolean success, int statusCode, JSONObject data) {
				// Success needs both a successful request and a non-null data object.
				callback.onResult(success && data != null, data == null ? null : data.getString("RoomInfo"));
				return true;
			}
		});
	}

	@Override
	public void joinRoom(String roomId, final WebRTCJoinRoomResult result) {
		// The roomId argument is not used; joining succeeds only when a signalling channel exists
		// and returns the current room information.
		if (signallingChannel == null) 
			result.onJoinRoom(null, "join room error");
		else 
			result.onJoinRoom(roomInformation, null);
	}

	/**
	 * Unlike resetCallState, this keeps inCall, messageId and roomId.
	 */
	@Override
	public void leaveRoom() {
		if (signallingChannel!=null) {
			this.signallingChannel.hangup();
			this.signallingChannel = null;
		}		
		roomInformation = null;
	}

	/**
	 * Creates the WebSocket channel lazily; it lives until a hangup path sets it back to null.
	 */
	@Override
	public WebRTCSignallingChannel getSignallingChannel() {
		if (signallingChannel == null) {
			signallingChannel = new WebRTCWebSocketClientSignallingChannel();
		}
		return signallingChannel;
	}
	
	public abstract void onLeaveCall();

	public abstract void onDestroy();
	
}
