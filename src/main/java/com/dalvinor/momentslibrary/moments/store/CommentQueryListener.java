/*
 * Handles one page of comments fetched by cursor. The reply's "comments" array is parsed into a
 * Comment2, and only its saved list is handed to the feed callback. Nothing from the page is
 * written to the local store.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.momentslibrary.moments.model.Comment2;

public final class CommentQueryListener implements ApiHelper.UploadCallback {
    final CommentManager manager;
    final CommentCallbacks.FeedCallback callback;
    final long targetId;

    public CommentQueryListener(CommentManager manager, CommentCallbacks.FeedCallback callback, long targetId) {
        this.manager = manager;
        this.callback = callback;
        this.targetId = targetId;
    }

    @Override
    public void onFinish(boolean success) {
        // Every finish notice is passed on as onEmpty, whatever the success flag.
        if (callback != null) {
            callback.onEmpty();
        }
    }

    @Override
    public void onResult(JSONObject result, boolean success) {
        if (success) {
            Comment2 comments = new Comment2("", targetId, result.getJSONArray("comments"));
            if (callback != null) {
                callback.onLoaded(comments.saved);
            }
        }
    }
}
