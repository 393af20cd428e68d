// Stands in for the obfuscated WebSocket client library's handler types (b.a.a.g), under the names
// the signalling channel calls; h reports to a_2 on the main thread.
package b.a.a;

public interface g {

    /** Receives the events of one connection. */
    interface a_2 {
        /** The connection is open. */
        void a();

        /** A text message arrived. */
        void a(String text);

        /** The connection closed, or could not be opened. */
        void a(a_3 code, String reason);

        /** Two further events the project's handler leaves empty; this replacement raises neither. */
        void b();

        void c();

        /** Why a connection closed. */
        enum a_3 {
            NORMAL,
            CANNOT_CONNECT,
            CONNECTION_LOST
        }
    }
}
