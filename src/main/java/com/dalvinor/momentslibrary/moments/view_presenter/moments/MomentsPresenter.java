/*
 * Presenter for the moments fragment. It keeps the view only through a weak reference and
 * registers a change listener with `MomentsManager` so changed moments are redrawn. Timeline
 * requests go to the manager or to the per-`openId` database, and their callbacks report back
 * through `onLoadFinished` and `showMoments`. Likes and comment edits change the `Moment` in
 * place, then pass the result to `PraiseManager` or `CommentManager`. The current `Tag`'s id
 * filters database queries (0 when none is set). `detach` unregisters the listener and drops the
 * view, after which every callback returns early.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Comment2;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.PraiseInfo;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.CommentManager;
import com.dalvinor.momentslibrary.moments.store.FetchNewerTask;
import com.dalvinor.momentslibrary.moments.store.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.store.MomentsDatabase;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.store.PraiseManager;
import com.dalvinor.momentslibrary.utils.Logger2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Listens to user actions from the UI ({@link MomentsFragment}), retrieves the data and updates the
 * UI as required.
 */
public final class MomentsPresenter implements MomentsContract.Presenter {

    MomentsManager manager;
    /**
     * A weak reference, so every callback checks both the reference and the object it points to.
     */
    WeakReference<MomentsContract.View2> view;

    @Override
    public void showUrl(String momentsOpenId) {
        // Treated as a load-more with no shown list to sync.
        loadMoreMoments(momentsOpenId, null);
    }

    private Tag model;

    public MomentsPresenter(MomentsManager controller, MomentsContract.View2 momentFragment) {
        this.manager = controller;
        view = new WeakReference<>(momentFragment);
        momentFragment.setPresenter(this);

        // The `contains` check keeps the same listener from being registered twice.
        if (!manager.listeners.contains(likeListener)) {
            manager.listeners.add(likeListener);
        }
    }

    @Override
    public void detach() {
        if (manager.listeners.contains(likeListener)) {
            manager.listeners.remove(likeListener);
        }
        this.view = null;
        this.manager = null;
    }

    @Override
    public void setModel(Tag model) {
        this.model = model;
    }

    private MomentsCallbacks.MomentChangeListener likeListener = new MomentsCallbacks.MomentChangeListener() {
        @Override
        public void onMomentChanged(Moment mData) {
            // Skipped after `detach` or once the fragment has been collected.
            if (view != null && view.get() != null) {
                view.get().showMoment(mData);
            }
        }
    };


    @Override
    public void loadMoment(final Moment moment) {

        // A moment not yet synced (`newsId` 0 or below) is first written back into the cache at
        // its `place`. The method then removes the moment from the manager.
        if (moment.newsId <= 0) {
            MomentsManager.getInstance().updateMomentCache(moment.place, moment);
        }

        if(moment == null) return;

        new MomentsCallbacks.EmptyCallback() {
        };
        manager.removeMoment(moment);
    }

    /**
     * Guards `loadMoreMoments` against overlapping requests; only the timeline callbacks clear it.
     */
    boolean loading = false;

    @Override
    public boolean loadMoreMoments(final String momentsOpenId, List<Moment> list) {
        if (loading) {
            return false;
        }
        loading = true;
        Logger2.rotate();
        if (view == null || view.get() == null) {
            return false;
        }
        view.get().setLoading(true);
        MomentsCallbacks.TimelineCallback timelineCallback = new MomentsCallbacks.TimelineCallback() {
            @Override
            public void onLoaded(List<Moment> moments) {
                Logger2.rotate();
                if (view == null || view.get() == null) {
                    return;
                }
                // A successful append reports `appending` true and `hasMore` true, while `onError`
                // reports `hasMore` false.
                view.get().onLoadFinished(true, true);
                loading = false;
            }

            @Override
            public void onError() {
                Logger2.rotate();
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(true, false);
                loading = false;
            }
        };
        manager.loadTimeline(momentsOpenId, timelineCallback);
        // The status of moments already on screen is synced alongside the timeline load, skipped
        // for a null or empty list.
        if (list != null && list.size() > 0) {
            manager.syncStatus(momentsOpenId, list, null);
        }
        return true;
    }

    @Override
    public void refreshMoments(final String momentsOpenId) {
        if (view == null || view.get() == null) {
            return;
        }
        // Unlike load-more, refresh clears the loading indicator before fetching.
        view.get().setLoading(false);
        MomentsCallbacks.TimelineCallback refreshCallback = new MomentsCallbacks.TimelineCallback() {

            @Override
            public void onLoaded(List<Moment> moments) {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, true);
                view.get().showMoments(moments);
                // `syncStatus` receives the freshly fetched moments, not the previously shown
                // ones.
                manager.syncStatus(momentsOpenId, moments, null);
            }

            @Override
            public void onError() {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, false);
            }
        };
        // 0 stands for no tag filter when no model is set.
        long tagId = 0;
        if (model != null) {
            tagId = model.id;
        }
        // `Long.MAX_VALUE` as the upper bound makes the query start from the newest stored moment.
        manager.getDatabase(momentsOpenId)
                .fetchOlderMoments(momentsOpenId, tagId, Long.MAX_VALUE, refreshCallback);
    }

    /**
     * Same flow as `refreshMoments`, but bounded by `momentId`, so only moments older than it come
     * back.
     */
    @Override
    public void loadMomentsBefore(final String openId, long momentId) {
        if (view == null || view.get() == null) {
            return;
        }
        view.get().setLoading(false);
        MomentsCallbacks.TimelineCallback refreshCallback = new MomentsCallbacks.TimelineCallback() {

            @Override
            public void onLoaded(List<Moment> moments) {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, true);
                view.get().showMoments(moments);
                manager.syncStatus(openId, moments, null);
            }

            @Override
            public void onError() {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, false);
            }
        };
        long tagId = 0;
        if (model != null) {
            tagId = model.id;
        }
        manager.getDatabase(openId)
                .fetchOlderMoments(openId, tagId, momentId, refreshCallback);
    }

    @Override
    public void loadMomentsAfter(final String openId, long momentId) {
        // Only the reference is checked here; the callbacks also check its object.
        if (view == null) {
            return;
        }
        MomentsCallbacks.TimelineCallback callback = new MomentsCallbacks.TimelineCallback() {
            @Override
            public void onLoaded(List<Moment> moments) {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, true);
                view.get().showMoments(moments);
                manager.syncStatus(openId, moments, null);
            }

            @Override
            public void onError() {
                if (view == null || view.get() == null) {
                    return;
                }
                view.get().onLoadFinished(false, false);
            }
        };

        long tagId = 0;
        if (model != null) {
            tagId = model.id;
        }
        MomentsDatabase database = manager.getDatabase(openId);
        // Newer moments are fetched through FetchNewerTask rather than a direct database
        // call.
        new FetchNewerTask(database, momentId, tagId, openId, callback).execute();
    }

    @Override
    public boolean hasMoreMoments(String openId, long momentId){
        long tagId = 0;
        if (model != null) {
            tagId = model.id;
        }
        // Uses the same tag filter as the fetches, so the answer matches what `loadMomentsBefore`
        // would return.
        return manager.getDatabase(openId).hasOlderMoments(tagId, momentId);
    }

    @Override
    public void toggleLike(Moment mData) {

        // An unsynced moment is refreshed from the cache before its praise state changes.
        if (mData.newsId <= 0) {
            MomentsManager.getInstance().updateMomentCache(mData.place, mData);
        }

        if(mData == null) return;
        PraiseInfo pcid = mData.praise;
        if (pcid == null) {
            // Praise info is created on demand, so the first like of a moment has an object to
            // flip.
            pcid = new PraiseInfo();
            mData.praise = pcid;
        }


        // unlike: drop the current user from the list of likers
        if (pcid.liked) {
            pcid.liked = false;
            String currentUserId = manager.getUserOpenId();

            for (int i = 0; i < pcid.users.size(); i++) {
                UserInfo item = pcid.users.get(i);
                String liberalUserId = item.openId;
                if (liberalUserId.equals(currentUserId)) {
                    pcid.users.remove(i);
                    // Stopping right after `remove` keeps the index loop from skipping or hitting
                    // a shifted element.
                    break;
                }
            }
            mData.setDelay(mData.delay - 1);
        } else {
            pcid.liked = true;

            mData.setDelay(mData.delay + 1);
        }
        // The whole praise object is sent, keyed by `uniqueId` and `newsId`.
        PraiseManager.getInstance().praise(mData.uniqueId, mData.newsId, mData.praise);
    }

    @Override
    public void addComment(Moment target, Comment comment) {
        // The offset the comments were last drawn at: reloading an unsynced moment from the cache
        // resets it, and the new one must differ from it for CommentsView to redraw.
        long shownOffset = target.offset;
        if (target.newsId <= 0) {
            MomentsManager.getInstance().updateMomentCache(target.place, target);
        }

        if(target == null) return;
        Comment2 extras = target.extra;
        if (extras == null) {
            // A missing comment holder is created with the moment's `uniqueId` and `newsId`, and
            // the comment list is created on demand.
            extras = new Comment2(target.uniqueId, target.newsId);
            target.extra = extras;
        }
        if (extras.comments == null) {
            extras.comments = new ArrayList<>();
        }
        extras.comments.add(comment);
        // The new offset is one below the smaller of the old and current values. For example, a
        // shown offset of -3 and a reset value of 0 give -4, and 0 and 0 give -1.
        target.offset = Math.min(shownOffset, target.offset) - 1;

        // The whole comment holder is synced, not just the added comment.
        CommentManager.getInstance().syncComments(target.uniqueId, target.newsId, extras);
    }

    @Override
    public void removeComment(Moment target, Comment comment) {
        // as in addComment: below the offset the comments were last drawn at
        long shownOffset = target.offset;
        if (target.newsId <= 0) {
            MomentsManager.getInstance().updateMomentCache(target.place, target);
        }

        if(target == null) return;
        Comment2 extras = target.extra;
        if (extras == null) {
            extras = new Comment2(target.uniqueId, target.newsId);
            target.extra = extras;
        }
        // The comment passed in is flagged deleted before either path below.
        comment.deleted = true;
        if (extras.comments == null) {
            extras.comments = new ArrayList<>();
        }
        //remove comment
        if (comment.id > 0) {
            extras.comments.add(comment);
        } else {
            for (Comment item : extras.comments) {
                if (item.commentId != null && comment.commentId != null &&
                        item.commentId.equals(comment.commentId)) {
                    item.deleted = true;
                    // Breaking right after `remove` ends the for-each before its iterator can
                    // throw `ConcurrentModificationException`.
                    extras.comments.remove(item);
                    break;
                }
            }
        }
        if (extras.replies != null) {
            // A reply matches on equal `id`, or on equal `commentId` when both are set. The first
            // match is flagged deleted and removed, and the loop stops for the same iterator
            // reason.
            for (Comment reply : extras.replies) {
                if (reply.id == comment.id) {
                    reply.deleted = true;
                    extras.replies.remove(reply);
                    break;
                } else if (reply.commentId != null && comment.commentId != null) {
                    if (reply.commentId.equals(comment.commentId)) {
                        reply.deleted = true;
                        extras.replies.remove(reply);
                        break;
                    }
                }
            }
        }

        // Same offset step as in `addComment`, so the comments are redrawn after a removal.
        target.offset = Math.min(shownOffset, target.offset) - 1;

        CommentManager.getInstance().syncComments(target.uniqueId, target.newsId, extras);
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void refresh() {
    }
}
