/*
 * Declares the callback and listener interfaces that MomentsManager and its tasks use to report
 * saves, timeline loads, moment changes and the success or failure of actions.
 */
package com.dalvinor.momentslibrary.moments.store;

import com.dalvinor.momentslibrary.moments.model.Moment;

import java.util.List;

public interface MomentsCallbacks {
    interface ResultCallback {
        void onResult(boolean success);
    }

    interface MomentChangeListener {
        void onMomentChanged(Moment moment);
    }

    interface TimelineCallback {
        void onError();

        void onLoaded(List<Moment> moments);
    }

    interface ActionCallback {
        void onSuccess();

        void onFailure();
    }

    interface EmptyCallback {
        // no methods
    }
}
