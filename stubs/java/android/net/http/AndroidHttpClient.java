// Stand-in for the Android framework's legacy android.net.http.AndroidHttpClient, which the
// current platform jars no longer carry; the code only checks for it before closing a client.
package android.net.http;

public class AndroidHttpClient {
    public void close() {
    }
}
