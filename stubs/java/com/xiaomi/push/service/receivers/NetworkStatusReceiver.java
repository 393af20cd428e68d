// Stand-in for a Xiaomi push SDK receiver the manifest names (not served by any registry):
// a receiver that ignores what it gets, as there is no push connection to keep.
package com.xiaomi.push.service.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NetworkStatusReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
