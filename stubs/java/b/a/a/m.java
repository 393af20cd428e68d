// Stands in for the obfuscated WebSocket client library's connection options (b.a.a.m); the code
// sets no option, so this replacement holds none.
package b.a.a;

public class m {
    public m() {
    }

    public m(m other) {
    }
}
