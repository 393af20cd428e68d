// Stands in for the obfuscated WebSocket client library's connection (b.a.a.h), under the field and
// method names the signalling channel uses, handing on to Java-WebSocket; events reach the handler on the main thread.
package b.a.a;

import android.os.Handler;
import android.os.Looper;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.drafts.Draft_6455;
import org.java_websocket.exceptions.WebsocketNotConnectedException;
import org.java_websocket.extensions.IExtension;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;
import org.java_websocket.protocols.IProtocol;
import org.java_websocket.protocols.Protocol;

import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class h {
    /** Sends messages over this connection. */
    public final Writer a = new Writer();
    /** The ws or wss URI to connect to. */
    public URI b_4;
    /** Sub-protocols to offer, or null for none. */
    public String[] c;
    /** The handler that hears this connection's events. */
    public WeakReference<g.a_2> d;
    public m e;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile WebSocketClient client;

    /** Starts connecting to b_4; the handler hears of the result. */
    public void d() {
        Draft_6455 draft = new Draft_6455();
        if (c != null) {
            List<IProtocol> protocols = new ArrayList<>();
            for (String protocol : c) {
                protocols.add(new Protocol(protocol));
            }
            draft = new Draft_6455(Collections.<IExtension>emptyList(), protocols);
        }
        final WeakReference<g.a_2> handlerRef = d;
        client = new WebSocketClient(b_4, draft) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                post(handlerRef, new Event() {
                    public void deliver(g.a_2 handler) {
                        handler.a();
                    }
                });
            }

            @Override
            public void onMessage(final String text) {
                post(handlerRef, new Event() {
                    public void deliver(g.a_2 handler) {
                        handler.a(text);
                    }
                });
            }

            @Override
            public void onClose(int code, final String reason, boolean remote) {
                final g.a_2.a_3 closeCode = code == CloseFrame.NORMAL ? g.a_2.a_3.NORMAL
                        : code == CloseFrame.NEVER_CONNECTED ? g.a_2.a_3.CANNOT_CONNECT
                        : g.a_2.a_3.CONNECTION_LOST;
                post(handlerRef, new Event() {
                    public void deliver(g.a_2 handler) {
                        handler.a(closeCode, reason);
                    }
                });
            }

            @Override
            public void onError(Exception ex) {
                // Java-WebSocket follows an error with onClose, which reports it.
            }
        };
        client.connect();
    }

    /** True while the connection is open. */
    public boolean b() {
        WebSocketClient current = client;
        return current != null && current.isOpen();
    }

    /** Closes the connection; the handler hears the close. */
    public void a() {
        WebSocketClient current = client;
        if (current != null) {
            current.close();
        }
    }

    private interface Event {
        void deliver(g.a_2 handler);
    }

    private void post(final WeakReference<g.a_2> handlerRef, final Event event) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                g.a_2 handler = handlerRef != null ? handlerRef.get() : null;
                if (handler != null) {
                    event.deliver(handler);
                }
            }
        });
    }

    public final class Writer {
        /** Sends a text message; it is dropped when the connection is not open. */
        public void a(l.n message) {
            WebSocketClient current = client;
            if (current == null) {
                return;
            }
            try {
                current.send(message.a);
            } catch (WebsocketNotConnectedException e) {
                // Not open (yet or any more): the message is dropped.
            }
        }
    }
}
