/*
 * Declares what `MomentsPresenter` drives on the moments fragment (`View2`) and the operations the
 * fragment asks of its presenter. These cover paging through the timeline, refreshing, likes and
 * comments.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseView;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

import java.util.List;

/**
 * This specifies the contract between the view and the presenter.
 */
public interface MomentsContract {
    interface View2 extends BaseView<Presenter> {
        /**
         * Read by `MomentsActivity` while scrolling to size the toolbar fade.
         */
        int getHeaderViewHeight();

        void showMoments(List<Moment> list);

        void setLoading(boolean loading);

        /**
         * `MomentsPresenter` passes `appending` true only from `loadMoreMoments`, and `hasMore`
         * true on success, false on error.
         */
        void onLoadFinished(boolean appending, boolean hasMore);

        void showMoment(Moment mData);
    }


    interface Presenter extends PresenterContract {

        /**
         * In `MomentsPresenter` this returns false while a previous call is still loading or when
         * no view is bound.
         */
        boolean loadMoreMoments(String momentsOpenId, List<Moment> list);

        /**
         * for a single moment
         */
        void toggleLike(Moment mData);

        void setModel(Tag tag);

        void refreshMoments(String momentsOpenId);

        void loadMoment(Moment moment);

        void loadMomentsBefore(String openId, long momentId);

        void loadMomentsAfter(String openId, long momentId);

        /**
         * Asks the database whether moments older than `momentId` exist for the current tag.
         */
        boolean hasMoreMoments(String openId, long momentId);

        void addComment(Moment moment, Comment comment);

        void removeComment(Moment moment, Comment comment);
    }
}
