/*
 * Keeps one TCP session to a notification server: it connects through a TcpClient subclass, logs
 * in with the uid and token from LoginInfo, keeps the link alive with heartbeats and turns
 * incoming frames into NotifyListener callbacks. Each frame on the wire is one protocol byte, a
 * little-endian 16-bit payload length and the payload. Frames are read in onRead, decrypted and
 * routed by handlePacket. Outgoing frames are built by sendPacket and written into the TcpClient's
 * shared send buffer under its sendLock. Network-side callbacks post Message codes to
 * eventHandler, so listener calls and connection resets run on that handler's thread, while
 * checkHeartBeat is polled from outside to drive timeouts and reconnects.
 */
package com.beltatra.session;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.net.TcpClient;
import com.beltatra.util.CryptoKeys;
import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.DebugLog;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.SelectionKey;
import java.util.concurrent.atomic.AtomicLong;

public final class NotifyClient
{
	/**
	 * getSeed supplies the 8-byte starting key for both directions of the cipher once the first
	 * data arrives after a connect.
	 */
	public interface LoginInfo
	{
		public long getUid();

		public String getTokenId();

		public long getSeed();
	}

	/**
	 * Every callback is invoked from eventHandler, so it runs on the thread whose Looper the
	 * handler was built on, not on the socket thread.
	 */
	public interface NotifyListener
	{
		public void onConnecting();

		public void onDrop();

		public void onConnectFail();

		public void onDisconnect();

		public void onSignFail();

		public void onSignSuccess();

		public void onTransferMessage(short messageType, JSONObject json);
	}

	private static final int EVENT_HANDLE_SIGN_SUCCESS = 1;

	private static final int EVENT_HANDLE_SIGN_FAIL = 2;

	private static final int EVENT_HANDLE_DROP = 3;

	private static final int EVENT_HANDLE_CONNECTING = 4;

	private static final int EVENT_HANDLE_DISCONNECT = 5;

	private static final int EVENT_HANDLE_CONNECT_FAIL = 6;

	private static final int EVENT_HANDLE_TRANSFER_MESSAGE = 7;

	private static final int EVENT_HANDLE_NEED_DISCONNECT = 8;

	private static final byte JSON_PROTOCOL = 1;

	private static final byte TRANSFER_DATA_PROTOCOL = 2;

	private static final byte HEARTBEAT_PROTOCOL = 3;

	private static final byte RENEW_SESSION_PROTOCOL = 4;

	private static final short JSON_CHILD_PROTOCOL_LOGIN = 1;

	private static final short JSON_CHILD_PROTOCOL_LOGIN_RESULT = 1;

	private static final short JSON_CHILD_PROTOCOL_DROP = 3;

	private Context context;

	private CryptoKeys cipher = new CryptoKeys();

	/**
	 * False from each onConnected until the first onRead, so the login frame goes out unencrypted
	 * and later sends are encrypted.
	 */
	private boolean encrypted = false;

	private String host;

	private int port;

	public TcpClient client;

	public LoginInfo loginInfo;

	public NotifyListener listener;

	public boolean signed = false;

	private boolean connected = false;

	private static Handler workHandler = new Handler();

	/**
	 * If no listener is set, every event is dropped, including the reset and reconnect work that
	 * the DROP and NEED_DISCONNECT cases would do.
	 */
	private final Handler eventHandler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg)
		{
			if (listener == null)
				return false;

			switch (msg.what)
			{
			case EVENT_HANDLE_SIGN_SUCCESS:
				listener.onSignSuccess();
				break;
			case EVENT_HANDLE_SIGN_FAIL:
				client.timeoutMs.set(5000L);
				listener.onSignFail();
				break;

			// Clears host and port, so scheduleReconnect stays idle until connect is called again
			// with a new address.
			case EVENT_HANDLE_DROP:
				resetConnection(true);
				listener.onDrop();
				break;
			case EVENT_HANDLE_CONNECTING:
				listener.onConnecting();
				break;
			case EVENT_HANDLE_DISCONNECT:
				listener.onDisconnect();
				break;
			case EVENT_HANDLE_CONNECT_FAIL:
				listener.onConnectFail();
				break;
			case EVENT_HANDLE_TRANSFER_MESSAGE:
				try
				{
					// An empty Message string gives a null JSONObject; text that fails to parse is
					// only printed and no callback happens.
					listener.onTransferMessage(msg.getData().getShort("Protocol"), msg.getData().getString("Message").length() > 0 ? JSON.parseObject(msg
							.getData().getString("Message")) : null);
				}
				catch (JSONException e)
				{

					e.printStackTrace();
				}
				break;
			// Rebuilds the TcpClient but keeps host and port, then clears lastActionAt so the
			// 10-second throttle in scheduleReconnect does not block the reconnect that connect
			// triggers.
			case EVENT_HANDLE_NEED_DISCONNECT:
				DebugLog.d();
				resetConnection(false);
				lastActionAt.set(-1);
				connect(host, port);
				break;
			}

			return false;
		}
	});

	public boolean background = false;

	public NotifyClient(Context context)
	{
		this.context = context;
		createClient();
	}

	private boolean isSigned()
	{
		return signed;
	}

	private boolean isConnected()
	{
		return client.connected.get();
	}

	private boolean isClientReady()
	{
		return client.ready.get();
	}

	private NotifyListener getListener()
	{
		return listener;
	}

	private void setListener(NotifyListener listener)
	{
		this.listener = listener;
	}

	private LoginInfo getLoginInfo()
	{
		return loginInfo;
	}

	private void setLoginInfo(LoginInfo loginInfo)
	{
		this.loginInfo = loginInfo;
	}

	private boolean isBackground()
	{
		return background;
	}

	/**
	 * Entering the background while the socket is down also starts a reconnect.
	 */
	public final void setBackground(boolean background)
	{
		this.background = background;
		client.setBackground(background);
		if (!client.connected.get() && background)
			scheduleReconnect();
	}

	/**
	 * Polled from outside; returns true when the session is signed and connected or when this call
	 * started a reconnect, false otherwise.
	 */
	public boolean checkHeartBeat()
	{
		// heartBeatSentAt is cleared by any onRead, so any incoming data counts as the reply; 20
		// seconds with no data after a heartbeat forces a reconnect.
		if (heartBeatSentAt.get() > 0 && SystemClock.elapsedRealtime() - heartBeatSentAt.get() >= 20000)
		{
			DebugLog.event(this.context, "NotifyClient", "heartbeat timeout " + heartBeatSentAt.get() + " elapsedRealtime " + SystemClock.elapsedRealtime());
			client.reconnect();
			return true;
		}

		boolean result = false;

		if (signed && connected)
		{

			// Interval is 60 s in the background and 90 s in the foreground; for example in the
			// foreground, with the last heartbeat at 100000 ms, the next one goes out once
			// elapsedRealtime passes 190000.
			if (lastHeartBeatAt.get() <= 0 || SystemClock.elapsedRealtime() -  lastHeartBeatAt.get() > (background ? 60 * 1000 : 90 * 1000))
			{
				lastHeartBeatAt.set(SystemClock.elapsedRealtime());
				heartBeatSentAt.set(SystemClock.elapsedRealtime());
				DebugLog.d();
				new HeartBeatTask(this).execute();

			}
			result = true;
		}
		else if (connected)
		{
			// Connected but not yet signed: if the login result has not come within 20 seconds of
			// onConnected, the connection is restarted.
			if (loginSentAt.get() > 0 && SystemClock.elapsedRealtime() - loginSentAt.get() >= 20000)
			{
				DebugLog.event(this.context, "NotifyClient", "connected. but wait result timeout " + loginSentAt.get() + " elapsedRealtime "
						+ SystemClock.elapsedRealtime());
				client.reconnect();
				return true;
			}

		}

		if (!client.alive.get())
		{
			scheduleReconnect();
			return true;
		}

		return result;
	}

	/**
	 * Same interval test and timestamps as the signed branch of checkHeartBeat.
	 */
	private void sendHeartBeat()
	{
		if (lastHeartBeatAt.get() <= 0 || SystemClock.elapsedRealtime() -  lastHeartBeatAt.get() > (background ? 60 * 1000 : 90 * 1000))
		{
			lastHeartBeatAt.set(SystemClock.elapsedRealtime());
			heartBeatSentAt.set(SystemClock.elapsedRealtime());
			DebugLog.d();
			new HeartBeatTask(this).execute();
		}
	}

	/**
	 * -1 means no heartbeat is awaiting a reply; otherwise the elapsedRealtime when it was sent.
	 */
	private AtomicLong heartBeatSentAt = new AtomicLong(-1);

	private AtomicLong lastHeartBeatAt = new AtomicLong(-1);

	private AtomicLong loginSentAt = new AtomicLong(-1);

	/**
	 * The target may be null, in which case nothing is sent.
	 */
	final class HeartBeatTask extends WeakAsyncTask<NotifyClient>
	{

		public HeartBeatTask(NotifyClient target)
		{
			super(target);
		}

		@Override
		public Object computeInBackground(NotifyClient client)
		{

			if (client != null)
				client.sendHeartBeatPacket();

			return null;
		}

		@Override
		public void deliverResult(NotifyClient client, Object result)
		{

		}

	}

	private void stopClient()
	{
		client.stop();
	}

	/**
	 * client is set to null first because createClient returns early while a client exists; if
	 * close throws, the old client stays and no new one is made.
	 */
	public void resetConnection(boolean resetHost)
	{
		DebugLog.d();
		if (resetHost)
		{
			host = "";
			port = 0;
		}
		try
		{
			client.close();
			client = null;
			createClient();

		}
		catch (IOException e)
		{

			e.printStackTrace();
		}
		catch (InterruptedException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * An empty host or non-positive port is ignored; otherwise the address is copied onto the
	 * current client before the reconnect is scheduled.
	 */
	public void connect(String host, int port)
	{
		if (host.length() == 0 || port <= 0)
			return;

		this.host = host;
		this.port = port;

		client.host = this.host;
		client.port = this.port;

		scheduleReconnect();
	}

	/**
	 * Time of the last reconnect attempt; -1 means none is pending, so the throttle in
	 * scheduleReconnect lets the next attempt through at once.
	 */
	private AtomicLong lastActionAt = new AtomicLong(-1);

	// 记录启动时间并启动连接
	private Runnable startClientTask = new Runnable() {
		@Override
		public void run()
		{
			lastActionAt.set(SystemClock.elapsedRealtime());
			try
			{
				DebugLog.d();
				client.start();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	};

	/**
	 * Throttled to one attempt per 10 seconds; the close, a 1-second pause and the start run
	 * inside the WeakAsyncTask, and deliverResult stamps lastActionAt again when that finishes.
	 */
	private void scheduleReconnect()
	{
		if (host != null && host.length() != 0 && port > 0)
		{
			if (Math.abs(SystemClock.elapsedRealtime() - lastActionAt.get()) < 10000)
				return;

			lastActionAt.set(SystemClock.elapsedRealtime());

			new WeakAsyncTask<NotifyClient>(this) {

				@Override
				public void deliverResult(NotifyClient client, Object result)
				{
					if (client != null)
						client.lastActionAt.set(SystemClock.elapsedRealtime());

				}

				@Override
				public Object computeInBackground(NotifyClient client)
				{
					try
					{
						DebugLog.d();
						if (client != null)
							client.client.close();
						Thread.sleep(1000);
						if (client != null)
							client.client.start();
						
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
			
					return null;
				}

			}.execute();
			
		}
	}

	private static final int kSequenceHeaderSize = 3;
	
	/**
	 * The new client's connection callbacks update the shared flags and timestamps of the
	 * enclosing NotifyClient and post events to eventHandler.
	 */
	private void createClient()
	{
		if (client != null)
			return;

		client = new TcpClient(this.context) {
			@Override
			protected void onRead(ByteBuffer buffer) throws Exception
			{

				DebugLog.d();

				// A read of more than 8192 bytes is not parsed; the connection is restarted
				// instead.
				if (buffer.limit() > 8 * 1024)
				{
					client.reconnect();
					return;
				}

				{
					heartBeatSentAt.set(-1);
				}

				// The seed is written as 8 little-endian bytes, each stored as 0..255 in both
				// keys; for example seed 0x0102 gives 02 01 00 00 00 00 00 00.
				if (encrypted == false)
				{
					encrypted = true;
					// 以登录信息中的种子作为初始收发密钥
					ByteBuffer nb = ByteBuffer.allocate(8);
					nb.order(ByteOrder.LITTLE_ENDIAN);
					nb.putLong(loginInfo.getSeed());
					byte[] nb2 = nb.array();
					for (int i = 0; i < nb2.length; i++)
					{
						cipher.mSendKey[i] = (short) (nb2[i] & 0xFF);
						cipher.mRecvKey[i] = (short) (nb2[i] & 0xFF);
					}
					cipher.setEnableNewRecvKey(false);
					cipher.setEnableNewSendKey(true);
				}

				int limit = buffer.limit();

				buffer.order(ByteOrder.LITTLE_ENDIAN);

				int loops = 0;

				// At most 100 frames are handled per read; a 3-byte header followed by too few
				// payload bytes moves position back to the header and stops, leaving that frame
				// unread by this call.
				while (buffer.position() <= limit - kSequenceHeaderSize && loops < 100)
				{
					loops++;

					int p = buffer.get();

					int len = buffer.getShort();

					// A length of zero or less is handled as a frame with no payload, which is how
					// heartbeat frames arrive.
					if (len > 0)
					{
						if (limit - buffer.position() >= len)
						{
							byte[] dst = new byte[len];
							buffer.get(dst);

							handlePacket(dst, (byte) p);
						}
						else
						{
							buffer.position(buffer.position() - kSequenceHeaderSize);
							break;
						}
					}
					else
					{
						handlePacket(null, (byte) p);
					}
				}
			}

			@Override
			protected void onConnected() throws Exception
			{
				// Each new connection restarts with login pending: plain-text sending, signed
				// cleared and the login timestamp set for the 20-second check in checkHeartBeat.
				encrypted = false;
				NotifyClient.this.connected = true;
				signed = false;

				heartBeatSentAt.set(-1);
				loginSentAt.set(SystemClock.elapsedRealtime());
				sendLogin();
			}

			@Override
			protected void onDisconnect()
			{
				DebugLog.d();
				// Clearing lastActionAt lets the next scheduleReconnect run without waiting for
				// the 10-second throttle.
				lastActionAt.set(-1);
				heartBeatSentAt.set(-1);
				NotifyClient.this.connected = false;
				signed = false;
				Message msg = new Message();
				msg.what = EVENT_HANDLE_DISCONNECT;
				eventHandler.sendMessage(msg);

			}

			@Override
			protected void onConnecting()
			{
				Message msg = new Message();
				msg.what = EVENT_HANDLE_CONNECTING;
				eventHandler.sendMessage(msg);
			}

			@Override
			protected void onConnectFail()
			{
				DebugLog.d();
				lastActionAt.set(-1);
				Message msg = new Message();
				msg.what = EVENT_HANDLE_CONNECT_FAIL;
				eventHandler.sendMessage(msg);

			}

		};

		client.setBackground(background);
	}

	private void handlePacket(byte[] data, byte protocol)
	{
		// Every payload is decrypted with the receive key before dispatch, whichever protocol it
		// carries.
		if (data != null)
			decrypt(data);

		switch (protocol)
		{
		case JSON_PROTOCOL:
			handleJsonPacket(data);
			break;

		case TRANSFER_DATA_PROTOCOL:
			handleTransferPacket(data);
			break;

		case HEARTBEAT_PROTOCOL:
			break;

		// A renew-session frame is reported to the listener as a sign failure.
		case RENEW_SESSION_PROTOCOL:
			Message msg = new Message();
			msg.what = EVENT_HANDLE_SIGN_FAIL;
			eventHandler.sendMessage(msg);
			break;
		}
	}

	private void handleJsonPacket(byte[] data)
	{
		String json = new String(data);
		DebugLog.event(this.context, "NotifyClient", "receive json " + json);
		try
		{
			JSONObject packet = JSON.parseObject(json);
			if (packet == null)
				return;

			switch (packet.getIntValue("P"))
			{
			case JSON_CHILD_PROTOCOL_LOGIN:
				// Field "D" must contain a boolean "Result"; true marks the session signed and
				// enables heartbeats in checkHeartBeat.
				if (packet.getJSONObject("D").getBoolean("Result"))
				{
					signed = true;
					// 校验成功
					Message msg = new Message();
					msg.what = EVENT_HANDLE_SIGN_SUCCESS;
					eventHandler.sendMessage(msg);
				}
				else
				{
					signed = false;
					Message msg = new Message();
					msg.what = EVENT_HANDLE_SIGN_FAIL;
					eventHandler.sendMessage(msg);
				}
				break;
			case JSON_CHILD_PROTOCOL_DROP:
				signed = false;
				Message msg = new Message();
				msg.what = EVENT_HANDLE_DROP;
				eventHandler.sendMessage(msg);
				break;
			}
		}
		catch (JSONException e)
		{

			e.printStackTrace();
		}
	}

	/**
	 * The first two payload bytes are a little-endian child protocol and the rest is JSON text;
	 * for example bytes 05 00 7B 7D give protocol 5 and "{}".
	 */
	private void handleTransferPacket(byte[] data)
	{
		ByteBuffer bb = ByteBuffer.allocate(2);
		bb.put(data, 0, 2);
		bb.flip();// 读之前调用flip将limit指向position的位置，再把position位置置为0。
		bb.order(ByteOrder.LITTLE_ENDIAN);
		short childProtocol = bb.getShort();
		String json = new String(data, 2, data.length - 2);

		DebugLog.event(this.context, "NotifyClient", "transferData childProtocol = " + childProtocol + " json = " + json);

		Message msg = new Message();
		Bundle bd = new Bundle();
		bd.putShort("Protocol", childProtocol);
		bd.putString("Message", json);
		msg.setData(bd);
		msg.what = EVENT_HANDLE_TRANSFER_MESSAGE;
		eventHandler.sendMessage(msg);
	}

	/**
	 * Sends {"P":1,"D":{"UID":..,"TokenID":..}}; without loginInfo no login is sent and the
	 * connection waits for the login timeout.
	 */
	private void sendLogin()
	{
		if (loginInfo == null)
		{
			DebugLog.d();
			return;
		}

		JSONObject data = new JSONObject();
		try
		{
			data.put("UID", loginInfo.getUid());
			data.put("TokenID", loginInfo.getTokenId());

			DebugLog.d();

		}
		catch (JSONException e)
		{
			e.printStackTrace();
			return;
		}

		JSONObject root = new JSONObject();
		try
		{
			root.put("P", (int) JSON_CHILD_PROTOCOL_LOGIN);
			root.put("D", data);
			sendPacket(root.toString(), JSON_PROTOCOL);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	private void sendJson(JSONObject data)
	{
		JSONObject root = new JSONObject();
		try
		{
			root.put("P", (int) JSON_CHILD_PROTOCOL_LOGIN);
			root.put("D", data);
			sendPacket(root.toString(), JSON_PROTOCOL);
		}
		catch (JSONException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Empty payload, so the frame is just the 3-byte header and is never encrypted.
	 */
	private void sendHeartBeatPacket()
	{
		sendPacket("", HEARTBEAT_PROTOCOL);
	}

	private void sendPacket(String json, byte protocol)
	{
		byte[] data = null;
		try
		{
			data = json.getBytes("utf-8");
		}
		catch (UnsupportedEncodingException e)
		{

			e.printStackTrace();
			return;
		}
		// The header is 3 bytes, so a 10-byte payload gives a 13-byte frame.
		short len = (short) data.length;
		ByteBuffer bb = ByteBuffer.allocate(kSequenceHeaderSize + len);

		bb.order(ByteOrder.LITTLE_ENDIAN);

		// 将消息的长度发送出去。
		bb.put(protocol);
		bb.putShort(len);
		if (len > 0)
		{
			encryptIfEnabled(data);
			bb.put(data);
		}

		bb.flip();
		try
		{
			// A frame built while the socket is not connected is dropped without notice.
			TcpClient tcp = client;
			if (tcp.connected.get())
			{
				synchronized (tcp.sendLock)
				{
					// 空间不足时先尽量写出已缓冲的数据
					if (tcp.sendBuffer.remaining() < bb.remaining())
					{
						tcp.sendBuffer.flip();
						while (tcp.sendBuffer.hasRemaining() && tcp.channel.write(tcp.sendBuffer) > 0)
						{
						}
						tcp.sendBuffer.compact();
					}
					// Other threads poll every 100 ms until the send buffer has room; the
					// TcpClient's own thread throws instead of waiting.
					if (Thread.currentThread().getId() != tcp.thread.getId())
					{
						// 没有线程会 notify sendLock，故定时醒来再检查空间
						while (tcp.sendBuffer.remaining() < bb.remaining())
							tcp.sendLock.wait(100);
					}
					else if (tcp.sendBuffer.remaining() < bb.remaining())
					{
						throw new IOException("send buffer full");
					}
					tcp.sendBuffer.put(bb);
					tcp.sendBuffer.flip();
					while (tcp.sendBuffer.hasRemaining() && tcp.channel.write(tcp.sendBuffer) > 0)
					{
					}
					tcp.sendBuffer.compact();
					// Bytes the channel did not accept stay in sendBuffer; OP_WRITE is added and
					// the selector woken so the client's select loop can finish the write.
					if (tcp.sendBuffer.hasRemaining())
					{
						SelectionKey key = tcp.channel.keyFor(tcp.selector);
						key.interestOps(key.interestOps() | SelectionKey.OP_WRITE);
						tcp.selector.wakeup();
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any failure while writing asks eventHandler to rebuild the client and reconnect to
			// the same address.
			e.printStackTrace();
			eventHandler.sendEmptyMessage(EVENT_HANDLE_NEED_DISCONNECT);
		}
	}

	/**
	 * Encrypts the array in place, so the caller must put it into the frame after this call.
	 */
	private void encryptIfEnabled(byte[] data)
	{
		if (encrypted)
			cipher.Encrypt(data, 0, data.length);
	}

	private void encrypt(byte[] data)
	{
		cipher.Encrypt(data, 0, data.length);
	}

	private void decrypt(byte[] data)
	{
		cipher.Decrypt(data, 0, data.length);
	}

}
