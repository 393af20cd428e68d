package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * Runs after a moment is saved locally. On success, the manager uploads the moment's attachments,
 * or posts it directly if there are none. On failure, no upload starts and the stored callback
 * is told.
 */
public final class MomentSaveCallback implements MomentsCallbacks.ResultCallback {
    final MomentsManager manager;
    final Moment moment;
    final MomentsCallbacks.ActionCallback callback;

    public MomentSaveCallback(MomentsManager manager, Moment moment, MomentsCallbacks.ActionCallback callback) {
        this.manager = manager;
        this.moment = moment;
        this.callback = callback;
    }

    @Override
    public final void onResult(boolean success) {
        if (success) {
            this.manager.uploadAttachments(this.moment);
        } else {
            ErrorCode errorCode = ErrorCode.UNKNOWN_ERROR;
            this.callback.onFailure();
        }
    }
}
