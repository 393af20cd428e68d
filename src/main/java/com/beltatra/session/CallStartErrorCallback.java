/*
 * Once the call message is saved after an unreadable call reply, reports a failed call start with
 * no receiver or message.
 */
package com.beltatra.session;

import com.beltatra.data.MessageStore;

final class CallStartErrorCallback implements MessageStore.MessageCacheCallback {
    final CallStartHandler handler;

    CallStartErrorCallback(CallStartHandler outer) {
        this.handler = outer;
    }

    @Override
    public void onComplete(boolean success) {
        this.handler.callback.onCallStarted(false, 0, null);
    }
}
