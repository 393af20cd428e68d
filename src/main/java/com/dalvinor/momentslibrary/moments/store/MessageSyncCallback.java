package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;

/**
 * After a batch stores at least one row, tells the SDK listener (onEvent). Nothing happens on
 * failure or when no listener is set.
 */
final class MessageSyncCallback implements Callbacks.MessageResultCallback {
    final MessageFetchCallback fetchCallback;

    MessageSyncCallback(MessageFetchCallback messageFetchCallback) {
        this.fetchCallback = messageFetchCallback;
    }

    @Override
    public final void onResult(boolean z) {
        if (z) {
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.onEvent();
            }
        }
    }
}
