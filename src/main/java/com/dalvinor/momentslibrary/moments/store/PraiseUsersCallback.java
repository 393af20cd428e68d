package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;

/**
 * Stores the praise users fetched from the server in the moment and in the local cache, then
 * reports to the caller's callback.
 */
final class PraiseUsersCallback implements ApiHelper.UploadCallback {
    final PraiseApi.PraiseCallback callback;
    final Moment moment;
    final PraiseManager manager;

    PraiseUsersCallback(PraiseManager manager, PraiseApi.PraiseCallback callback, Moment moment) {
        this.manager = manager;
        this.callback = callback;
        this.moment = moment;
    }

    @Override // com.dalvinor.momentslibrary.moments.store.ApiHelper.UploadCallback
    public final void onResult(JSONObject response, boolean success) {
        if (!success) {
            return;
        }
        this.moment.sequence = response.getLong("ver");
        this.moment.praise = new PraiseInfo(response);
        // Server data is saved with synced true, so it is stored with syncState 0 and never queued
        // for upload.
        this.manager.getCache().savePraise(this.moment.uniqueId, this.moment.newsId, this.moment.praise, true, true, new SaveCallback());
    }

    @Override // com.dalvinor.momentslibrary.moments.store.ApiHelper.UploadCallback
    public final void onFinish(boolean success) {
        if (this.callback != null) {
            // Always reports false. If onResult also runs, the callback receives a false here and
            // a true from SaveCallback.
            this.callback.onResult(false);
        }
    }

    class SaveCallback implements PraiseApi.PraiseCallback {
        SaveCallback() {
        }

        @Override // com.dalvinor.momentslibrary.moments.store.PraiseApi.PraiseCallback
        public final void onResult(boolean success) {
            if (PraiseUsersCallback.this.callback != null) {
                // Reports true whatever the save result was.
                PraiseUsersCallback.this.callback.onResult(true);
            }
        }
    }
}
