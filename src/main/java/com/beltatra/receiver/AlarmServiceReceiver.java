package com.beltatra.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.beltatra.model.BroadcastActions;
import com.beltatra.service.CorePushService;
import com.beltatra.service.CoreService;

/**
 * Restarts the two services when CorePushService, destroyed while signed in, broadcasts the
 * service alarm.
 */
public class AlarmServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!BroadcastActions.imClientServiceAlarm().equals(intent.getAction()))
            return;
        // startService can be refused while the app is in the background; the next alarm retries.
        try {
            context.startService(new Intent(context, CoreService.class));
            context.startService(new Intent(context, CorePushService.class));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
