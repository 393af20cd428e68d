package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.List;

/**
 * Sends the comment sets CacheFlushTask found unsynced again through CommentManager.syncComments.
 */
public final class CommentSyncCallback implements CommentCallbacks.CommentListCallback {
    final CommentManager manager;

    public CommentSyncCallback(CommentManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onCommentsLoaded(List<Comment2> list) {
        for (Comment2 comments : list) {
            long momentId = comments.momentId;
            // Comments written before their moment reached the server take the id it has now.
            if (momentId <= 0) {
                Moment moment = MomentsManager.getInstance().getMoment(null, comments.uniqueId);
                momentId = moment == null ? 0 : moment.newsId;
            }
            this.manager.syncComments(comments.uniqueId, momentId, comments);
        }
    }
}
