/*
 * Requests one page of comments for a target from the remote API and forwards the result to the
 * detail view. loadComments sends the target id, the next cursor and a page size of 30 to
 * "/comment/get". A CommentQueryListener built with the comment manager passes the response to a
 * callback. That callback either appends the comments or marks the end of the list, and it ignores
 * both once detach has cleared the view.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.moments.store.CommentCallbacks;
import com.dalvinor.momentslibrary.moments.store.CommentManager;
import com.dalvinor.momentslibrary.moments.store.CommentQueryListener;

import java.util.HashMap;
import java.util.List;

public final class DetailPresenterImpl implements DetailContract.DetailPresenter {

    private CommentManager model;

    DetailContract.DetailView view;

    public DetailPresenterImpl(CommentManager model, DetailContract.DetailView view) {
        this.model = model;
        this.view = view;
        // The view gets this presenter during construction, so it can request pages right away.
        view.setPresenter(this);
    }

    @Override
    public final void detach() {
        this.view = null;
    }

    @Override
    public final void onResume() {

    }

    @Override
    public final void onPause() {

    }

    @Override
    public final void loadComments(final long targetId, long nextCursorId) {
        // Each request asks for at most 30 comments.
        int pageCount = 30;

        CommentCallbacks.FeedCallback callback = new CommentCallbacks.FeedCallback() {
            @Override
            public final void onLoaded(List<Comment> comments) {
                // After detach the view is null, so a response that arrives late is dropped.
                if (view != null) {
                    view.appendComments(comments);
                }
            }

            @Override
            public final void onEmpty() {
                if (view != null) {
                    view.showEndOfList();
                }
            }
        };
        // The initial capacity matches the three request parameters.
        HashMap<String, Object> map = new HashMap<>(3);
        map.put("target_id", targetId);
        map.put("next_cursor_id", nextCursorId);
        map.put("count", pageCount);
        ApiHelper.getInstance().request(false, "/comment/get", map, new CommentQueryListener(model, callback, targetId));
    }

    @Override
    public final void onStart() {

    }

    @Override
    public final void onTitleChanged(String momentOpenId) {

    }
}
