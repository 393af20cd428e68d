// Stand-in for the vivo push client (obfuscated names as the code calls them; not served by any
// registry): there is no vivo push service, so turning push on always reports a failure code.
package com.vivo.push;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class e_2 {

    /** The state a_2.a gets: no push service to turn on. */
    public static final int STATE_NO_SERVICE = 1;

    private static Context context;

    /** Initialises the client with the application's context. */
    public static void a(Context appContext) {
        context = appContext;
    }

    /** Called before turning push on; the stand-in has nothing to prepare. */
    public static void a() {
    }

    /** Turns push on; the callback hears the failure afterwards on the main thread. */
    public static void a(final a_2 callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(STATE_NO_SERVICE);
            }
        });
    }
}
