// Stand-in for the Xiaomi push connection service the manifest names (not served by any
// registry): a service that connects to nothing.
package com.xiaomi.push.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class XMPushService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
