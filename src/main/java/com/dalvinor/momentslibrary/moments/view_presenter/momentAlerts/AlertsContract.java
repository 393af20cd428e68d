package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import com.dalvinor.momentslibrary.moments.model.AlertMessage;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseView;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

import java.util.List;

/**
 * Contract between the alerts list (MomentAlertsFragment) and AlertsPresenterImpl.
 */
public interface AlertsContract {
    interface AlertsView extends BaseView<Object> {
        void showAlerts(List<AlertMessage> alerts);
    }

    interface AlertsPresenter extends PresenterContract {
        void onResume();

        void onPause();

        void onStart();

        void onTitleChanged(String momentOpenId);

        /**
         * Loads the stored alerts newer than maxMessageCursor and hands them to the view.
         */
        void loadAlerts(long maxMessageCursor);
    }
}
