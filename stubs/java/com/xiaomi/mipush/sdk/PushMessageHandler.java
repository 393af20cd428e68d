// Stand-in for a Xiaomi push SDK service the manifest names (not served by any registry):
// a service that handles nothing, as no push message ever arrives.
package com.xiaomi.mipush.sdk;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class PushMessageHandler extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
