/*
 * Handles the reply to one moment's comment download. A successful reply's "comments" array is
 * parsed into a Comment2, attached to the moment's extra field and written to the comment store.
 * The store's outcome reaches the caller's callback through CommentSaveCallback.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.Moment;

final class CommentLoadListener implements ApiHelper.UploadCallback {
    final CommentManager manager;
    final CommentCallbacks.CommentResultCallback callback;
    final Moment moment;
    CommentLoadListener(CommentManager manager, CommentCallbacks.CommentResultCallback callback, Moment moment) {
        this.manager = manager;
        this.callback = callback;
        this.moment = moment;
    }

    @Override
    public void onFinish(boolean success) {
        // A null callback is allowed, and the finish notice is then dropped.
        if (callback != null) {
            callback.onResult(false);
        }
    }

    @Override
    public void onResult(JSONObject result, boolean success) {
        if (success) {
            Comment2 comments = new Comment2(moment.uniqueId, moment.newsId, result.getJSONArray("comments"));
            moment.extra = comments;
            manager.getStore().saveComment(moment.uniqueId, moment.newsId, comments, true, true, new CommentSaveCallback(this));
        }
    }
}
