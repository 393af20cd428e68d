/*
 * Completes a single-moment fetch: when the response succeeds and holds a "news" object, the
 * Moment is filled from it in place and the optional callback gets true. Any other result, and
 * every onFinish call, gives false.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Moment;

final class MomentFetchCallback implements ApiHelper.UploadCallback {
    final MomentsManager manager;
    final PraiseApi.PraiseCallback callback;
    final Moment moment;

    MomentFetchCallback(MomentsManager manager, PraiseApi.PraiseCallback callback, Moment moment) {
        this.manager = manager;
        this.callback = callback;
        this.moment = moment;
    }

    @Override
    public final void onFinish(boolean success) {
        if (this.callback != null) {
            this.callback.onResult(false);
        }
    }

    @Override
    public final void onResult(JSONObject response, boolean status) {
        // A successful status without a "news" object still counts as a failure.
        if (status && response.containsKey("news")) {
            this.moment.populateFromJson(response.getJSONObject("news"));
            if (this.callback != null) {
                this.callback.onResult(true);
            }
        } else if (this.callback != null) {
            this.callback.onResult(false);
        }

    }
}
