/*
 * Once the updated call message is saved, reports a started call to the handler's callback with
 * the receiver's message ID and the message itself.
 */
package com.beltatra.session;

import com.beltatra.data.MessageStore;

final class CallStartSuccessCallback implements MessageStore.MessageCacheCallback {
    final CallStartHandler handler;
    final long receiverId;

    CallStartSuccessCallback(CallStartHandler outer, long receiver) {
        this.handler = outer;
        this.receiverId = receiver;
    }

    @Override
    public void onComplete(boolean success) {
        this.handler.callback.onCallStarted(true, this.receiverId, this.handler.message);
    }
}
