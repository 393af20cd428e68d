package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseView;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

/**
 * Contract between the add screen (MomentAddFragment) and MomentAddPresenter.
 */
public interface MomentAddContract {
    interface View extends BaseView<Object> {
    }

    interface Presenter extends PresenterContract {
        /**
         * Saves the moment locally and starts its upload.
         */
        void publish(Moment moment);

        void showError(String msg);

        void showLoading();

        void hideLoading();
    }
}
