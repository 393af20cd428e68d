/*
 * Declares callbacks for the comment store: one receives a list of Comment2 rows, one a boolean
 * write result, and one a feed result with separate empty and loaded paths.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Comment2;

import java.util.List;

public interface CommentCallbacks {

    public interface CommentListCallback {
        void onCommentsLoaded(List<Comment2> list);
    }

    public interface CommentResultCallback {
        void onResult(boolean z);
    }

    public interface FeedCallback {
        void onEmpty();

        void onLoaded(List<Comment> list);
    }
}
