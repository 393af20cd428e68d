package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import com.dalvinor.momentslibrary.moments.model.Comment;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseView;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

import java.util.List;

/**
 * Contract between the detail screen (MomentDetailFragment) and DetailPresenterImpl.
 */
public interface DetailContract {
    interface DetailView extends BaseView<Object> {
        void appendComments(List<Comment> comments);

        void showEndOfList();
    }

    interface DetailPresenter extends PresenterContract {
        void onResume();

        void onPause();

        void onStart();

        void onTitleChanged(String momentOpenId);

        /**
         * Requests the page of the moment's comments after nextCursorId (0 for the first page).
         */
        void loadComments(long targetId, long nextCursorId);
    }
}
