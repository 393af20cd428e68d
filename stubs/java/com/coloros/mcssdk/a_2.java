// Stand-in for the OPPO push manager (obfuscated names as the code calls them; not served by any
// registry): no OPPO push service is present, so push is unsupported and registration fails.
package com.coloros.mcssdk;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.coloros.mcssdk.d.c;

public class a_2 {

    /** The code registration reports: no push service to register with. */
    public static final int CODE_NO_SERVICE = -1;

    private static final a_2 INSTANCE = new a_2();

    /** Whether this device supports OPPO push: it has no OPPO push service. */
    public static boolean a(Context context) {
        return false;
    }

    public static a_2 a() {
        return INSTANCE;
    }

    /** Registers; the callback hears the failure and gets no register id, afterwards on the main thread. */
    public void a(Context context, String appKey, String appSecret, final c callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.a(CODE_NO_SERVICE, (String) null);
            }
        });
    }
}
