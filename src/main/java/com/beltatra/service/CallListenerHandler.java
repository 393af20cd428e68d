/*
 * Forwards call manager events. Connect, hangup and failure become broadcasts, while incoming-call
 * notices refresh the service's call state. A delayed notice holds off immediate refreshes for 1.5
 * seconds through the service's loginPending flag.
 */
package com.beltatra.service;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.beltatra.banbi.R;
import com.beltatra.model.BroadcastActions;
import com.beltatra.session.CallManager;

final class CallListenerHandler implements CallManager.CallListener {
    private final CoreService cs;

    CallListenerHandler(final CoreService cs) {
        this.cs = cs;
    }

    @Override
    public final void onIncomingCall(final boolean delayed) {
        // A delayed notice sets loginPending, so non-delayed notices in the next 1500 ms skip
        // their refresh; the posted task refreshes once and then clears the flag. Handler() binds
        // to the calling thread's Looper, so this must run on a thread that has one.
        if (delayed) {
            final CoreService loginPending = this.cs;
            loginPending.loginPending = true;
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    CallListenerHandler.this.cs.updateCallState();
                    CallListenerHandler.this.cs.loginPending = false;
                }
            }, 1500L);
        }
        else if (!this.cs.loginPending) {
            this.cs.updateCallState();
        }
    }

    @Override
    public final void onCallConnected() {
        final Intent intent = new Intent(BroadcastActions.callCalling());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onHangup() {
        final Intent intent = new Intent(BroadcastActions.callHangup());
        this.cs.sendBroadcast(intent);
    }

    @Override
    public final void onCallFailed() {
        final Intent intent = new Intent(BroadcastActions.callError());
        final Bundle extras = new Bundle();
        // The extra holds a string resource id, not the message text.
        extras.putInt(BroadcastActions.callErrorId(), R.string.call_error);
        intent.putExtras(extras);
        this.cs.sendBroadcast(intent);
    }
}
