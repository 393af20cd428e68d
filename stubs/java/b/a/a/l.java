// Stands in for the obfuscated WebSocket client library's messages (b.a.a.l); only the text
// message the signalling channel sends.
package b.a.a;

public class l {

    /** A text message to send. */
    public static class n {
        public final String a;

        public n(String text) {
            a = text;
        }
    }
}
