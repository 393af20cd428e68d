// Stands in for the obfuscated WebSocket client library's exception (b.a.a.j).
package b.a.a;

public class j extends Exception {
    public j(String message) {
        super(message);
    }
}
