package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import com.dalvinor.momentslibrary.moments.view_presenter.BaseView;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

/**
 * Contract between the in-app web page (MomentWebViewFragment) and MomentWebViewPresenter.
 */
public interface MomentWebViewContract {
    interface View extends BaseView<Object> {
    }

    /**
     * Takes start, showUrl, stop, refresh and detach from PresenterContract.
     */
    interface Presenter extends PresenterContract {
    }
}
