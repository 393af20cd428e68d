/*
 * Turns each batch of newly stored messages into system notifications. Each unread message is
 * marked read and, unless its payload is the silent marker, gets a notification under an id
 * derived from its message id; tapping that notification opens the matching chat. Posted ids go
 * into the service's shared notifiedIds list, which is trimmed to the five newest after the batch.
 * A Weex engine broadcast then follows every batch.
 */
package com.beltatra.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.NotificationCompat;

import com.beltatra.activity.ChatActivity;
import com.beltatra.app.IMClientApplication;
import com.beltatra.banbi.R;
import com.beltatra.data.MessageStore;
import com.beltatra.model.Contact;
import com.beltatra.model.Message2;
import com.beltatra.session.OnlineUserManager;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.xiaomi.mipush.sdk.MiPushClient;

import java.util.List;

final class CoreServiceMessageListener implements MessageStore.MessageListener {
    private final IMClientApplication application;
    /**
     * When true, notifications still post with lights but get no ticker text, sound or vibration,
     * whatever the app settings say.
     */
    private final boolean silent;
    private final CoreService service;

    CoreServiceMessageListener(CoreService s, boolean z, IMClientApplication iMClientApplication) {
        this.service = s;
        this.silent = z;
        this.application = iMClientApplication;
    }

    @Override
    public final void onNewMessages(List<Message2> list) {
        NotificationManager notificationManager = (NotificationManager) this.service.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Message2 message2 : list) {
            if (!message2.read) {
                // Marking the message read first means a later call with the same message skips
                // it, even when no notification gets posted.
                message2.read = true;
                // A payload equal to the silent marker, ignoring case, is marked read but never
                // notified.
                if (!"%silent%".equalsIgnoreCase(message2.payload)) {
                    Bitmap bitmap = ((BitmapDrawable) this.service.getResources().getDrawable(R.drawable.ic_launcher)).getBitmap();
                    String displayText = message2.getDisplayText(this.service.getBaseContext());
                    // The sender may be null, in which case the display text also serves as the
                    // title.
                    Contact sender = OnlineUserManager.getInstance().loadUser(message2.senderUid, false, true);
                    // Folds the long message id into int range; e.g. 2147483650 % 2147483647 gives
                    // 3, so ids that differ by Integer.MAX_VALUE share one notification slot.
                    int i = (int) (message2.messageId % Integer.MAX_VALUE);
                    // Tapping opens the message's chat. The request code is the notification id,
                    // and FLAG_CANCEL_CURRENT replaces a pending intent of the same id.
                    Intent chat = new Intent(this.service, ChatActivity.class).putExtra(ChatActivity.EXTRA_CHAT_CATEGORY, message2.kind.value())
                            .putExtra(ChatActivity.EXTRA_CATEGORY_ID, message2.receiverId);
                    PendingIntent activity = PendingIntent.getActivity(this.service.getApplicationContext(), i, chat, PendingIntent.FLAG_CANCEL_CURRENT);
                    Notification build = new NotificationCompat.Builder(this.service.getApplicationContext(), IMClientApplication.getStandaloneType()).setAutoCancel(true).setContentTitle(sender == null ? displayText : sender.getDisplayName()).setContentText(displayText).setSmallIcon(R.drawable.ic_notify).setContentIntent(activity).setLargeIcon(bitmap).setWhen(System.currentTimeMillis()).setOngoing(false).build();
                    if (!this.silent) {
                        build.tickerText = displayText;
                    }
                    // 16 is FLAG_AUTO_CANCEL and 1 is FLAG_SHOW_LIGHTS; the LED blinks on for 1000
                    // ms and off for 500 ms.
                    build.flags |= 16;
                    build.flags |= 1;
                    build.ledARGB = -16711936;
                    build.ledOffMS = 500;
                    build.ledOnMS = 1000;
                    if (!this.silent) {
                        // Bits 2 and 1 are DEFAULT_VIBRATE and DEFAULT_SOUND, each enabled only by
                        // its own app setting.
                        if (IMClientApplication.getAppSettings().vibrateWhenReceiveMessage) {
                            build.defaults |= 2;
                        }
                        if (IMClientApplication.getAppSettings().playSoundWhenReceiveMessage) {
                            build.defaults |= 1;
                        }
                    }
                    // The id is recorded before posting so the trim below can later cancel it in
                    // arrival order.
                    this.service.notifiedIds.add(new Integer(i));
                    notificationManager.notify(i, build);
                    MiPushClient.clearNotification(this.service.getApplicationContext());
                }
            }
        }
        // keep at most five notifications, cancelling the oldest ones
        while (this.service.notifiedIds.size() > 5) {
            // Index 0 is the oldest id; e.g. with seven recorded ids the loop cancels the first
            // two.
            Integer num = this.service.notifiedIds.get(0);
            this.service.notifiedIds.remove(0);
            notificationManager.cancel(num.intValue());
        }
        // Sent once per batch, even when every message was already read or silent.
        JINWeexSDKEngine.broadcastMessage(this.service, "notifacation");
    }
}
