/*
 * Passes the local save result of a downloaded comment set to the callback held by the
 * CommentLoadListener, and skips this when that callback is null.
 */
package com.dalvinor.momentslibrary.moments.store;

final class CommentSaveCallback implements CommentCallbacks.CommentResultCallback {
    final CommentLoadListener loadListener;
    CommentSaveCallback(CommentLoadListener loadListener) {
        this.loadListener = loadListener;
    }
    @Override
    public void onResult(boolean success) {
        if (loadListener.callback != null) {
            loadListener.callback.onResult(success);
        }
    }
}
