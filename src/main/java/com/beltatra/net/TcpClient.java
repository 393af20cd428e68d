package com.beltatra.net;

import android.content.Context;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Non-blocking TCP client on one worker thread. It connects to host:port, hands every read to
 * onRead (the buffer is flipped; bytes that onRead leaves unread, a partial frame, are kept and
 * the next read is appended to them), writes out what callers put into sendBuffer under sendLock,
 * and reconnects after timeoutMs when the connection fails or drops, until stop() or close().
 */
public abstract class TcpClient {

    private static final int BUFFER_SIZE = 64 * 1024;

    /** The socket is connected. */
    public final AtomicBoolean connected = new AtomicBoolean(false);
    /** Connected and onConnected has run, so sends may go out. */
    public final AtomicBoolean ready = new AtomicBoolean(false);
    /** The worker thread runs. */
    public final AtomicBoolean alive = new AtomicBoolean(false);
    /** A connect is under way. */
    public final AtomicBoolean connecting = new AtomicBoolean(false);
    /** Wait before the next connect after a failure or a drop. */
    public final AtomicLong timeoutMs = new AtomicLong(3000L);

    public String host;
    public int port;

    public final Object sendLock = new Object();
    public final ByteBuffer sendBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    public SocketChannel channel;
    public Selector selector;
    public Thread thread;

    protected final Context context;

    private final ByteBuffer readBuffer = ByteBuffer.allocate(BUFFER_SIZE);
    private volatile boolean running;
    private volatile boolean background;
    private volatile boolean reconnectNow;

    public TcpClient(Context context) {
        this.context = context;
    }

    protected abstract void onRead(ByteBuffer buffer) throws Exception;

    protected abstract void onConnected() throws Exception;

    protected abstract void onDisconnect();

    protected abstract void onConnecting();

    protected abstract void onConnectFail();

    /** Starts the worker thread unless it runs already. */
    public synchronized void start() throws Exception {
        if (thread != null && thread.isAlive()) {
            if (running || thread == Thread.currentThread()) {
                running = true;
                return;
            }
            thread.join();
        }
        running = true;
        selector = Selector.open();
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                loop();
            }
        }, "TcpClient");
        alive.set(true);
        thread.start();
    }

    /** Asks the worker thread to end after its current step. */
    public void stop() {
        running = false;
        Selector s = selector;
        if (s != null)
            s.wakeup();
    }

    /** Stops the worker thread, waits for it and closes the connection. */
    public void close() throws IOException, InterruptedException {
        stop();
        Thread t = thread;
        if (t != null && t != Thread.currentThread())
            t.join(5000);
        closeChannel();
        Selector s = selector;
        if (s != null)
            s.close();
    }

    /** Drops the current connection; the worker connects again at once. */
    public void reconnect() {
        reconnectNow = true;
        Selector s = selector;
        if (s != null)
            s.wakeup();
    }

    public void setBackground(boolean background) {
        this.background = background;
    }

    /** The network came back: a client that waits to reconnect tries now. */
    public void onNetworkConnected() {
        if (!connected.get())
            reconnect();
    }

    private void loop() {
        try {
            while (running) {
                if (host == null || host.length() == 0 || port <= 0) {
                    waitBeforeRetry();
                    continue;
                }
                if (connect()) {
                    serve();
                    connected.set(false);
                    ready.set(false);
                    closeChannel();
                    onDisconnect();
                }
                if (running)
                    waitBeforeRetry();
            }
        } finally {
            alive.set(false);
        }
    }

    private boolean connect() {
        connecting.set(true);
        onConnecting();
        try {
            reconnectNow = false;
            readBuffer.clear();
            synchronized (sendLock) {
                sendBuffer.clear();
            }
            channel = SocketChannel.open();
            channel.configureBlocking(false);
            channel.connect(new InetSocketAddress(host, port));
            channel.register(selector, SelectionKey.OP_CONNECT);
            long deadline = System.currentTimeMillis() + 10000;
            while (running && !reconnectNow && !channel.finishConnect()) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0)
                    throw new IOException("connect timeout");
                selector.select(left);
                selector.selectedKeys().clear();
            }
            if (!channel.isConnected())
                throw new IOException("connect cancelled");
            channel.register(selector, SelectionKey.OP_READ);
            connecting.set(false);
            connected.set(true);
            onConnected();
            ready.set(true);
            return true;
        } catch (Exception e) {
            connecting.set(false);
            connected.set(false);
            closeChannel();
            onConnectFail();
            return false;
        }
    }

    private void serve() {
        try {
            while (running && !reconnectNow) {
                selector.select(1000);
                Iterator<SelectionKey> it = selector.selectedKeys().iterator();
                while (it.hasNext()) {
                    SelectionKey key = it.next();
                    it.remove();
                    if (!key.isValid())
                        continue;
                    if (key.isReadable()) {
                        int n = channel.read(readBuffer);
                        if (n < 0)
                            return;
                        readBuffer.flip();
                        try {
                            onRead(readBuffer);
                        } finally {
                            readBuffer.compact();
                        }
                    }
                    if (key.isValid() && key.isWritable())
                        flushSendBuffer(key);
                }
            }
        } catch (Exception e) {
            // the connection is dropped; loop() reports it and reconnects
        }
    }

    private void flushSendBuffer(SelectionKey key) throws IOException {
        synchronized (sendLock) {
            sendBuffer.flip();
            channel.write(sendBuffer);
            sendBuffer.compact();
            if (sendBuffer.position() == 0)
                key.interestOps(SelectionKey.OP_READ);
        }
    }

    private void waitBeforeRetry() {
        long wait = background ? timeoutMs.get() * 2 : timeoutMs.get();
        long until = System.currentTimeMillis() + wait;
        try {
            while (running && !reconnectNow && System.currentTimeMillis() < until) {
                selector.select(Math.max(1, until - System.currentTimeMillis()));
                selector.selectedKeys().clear();
            }
        } catch (Exception e) {
            running = false;
        }
    }

    private void closeChannel() {
        SocketChannel c = channel;
        if (c != null) {
            try {
                c.close();
            } catch (IOException e) {
                // closed already
            }
        }
    }
}
