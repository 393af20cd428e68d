package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;

/**
 * One per file of a moment being published: when the last file is stored the moment itself is
 * posted. A failed upload leaves the moment unsynced for syncMoments to try again.
 */
final class AttachmentUploadCallback implements ApiHelper.UploadCallback {
    final MomentsManager manager;
    final Moment moment;
    final Moment.AttachmentItem item;

    AttachmentUploadCallback(MomentsManager manager, Moment moment, Moment.AttachmentItem item) {
        this.manager = manager;
        this.moment = moment;
        this.item = item;
    }

    @Override
    public final void onResult(JSONObject data, boolean first) {
        if (this.moment.removeAttachmentItem(this.item, true)) {
            this.manager.putMoment(this.moment);
        }
    }

    @Override
    public final void onFinish(boolean requestFailed) {
    }
}
