/*
 * Connects the add-moment view to MomentsManager. The constructor binds itself to the view.
 * publish() stamps the moment with the current user's open id, picks a database by the moment's
 * place and starts an UploadTask, which reports through a MomentSaveCallback. detach() drops both
 * references.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAdd;

import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.moments.store.MomentsCallbacks;
import com.dalvinor.momentslibrary.moments.store.MomentsDatabase;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.store.MomentSaveCallback;
import com.dalvinor.momentslibrary.moments.store.UploadTask;

public final class MomentAddPresenter implements MomentAddContract.Presenter {
    private MomentsManager repository;
    private MomentAddContract.View view;

    public MomentAddPresenter(MomentsManager repository, MomentAddContract.View view) {
        this.repository = repository;
        this.view = view;
        // Hands this presenter to the view so the view can call back into it.
        this.view.setPresenter(this);
    }

    @Override
    public final void detach() {
        // publish() reads repository, so it must not be called after detach.
        view = null;
        repository = null;
    }

    @Override
    public final void publish(Moment moment) {
        MomentsManager manager = repository;
        MomentsCallbacks.ActionCallback callback = new MomentsCallbacks.ActionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onFailure() {

            }
        };
        // The author is set before the upload so the saved moment carries it.
        moment.user = new UserInfo(manager.getUserOpenId());
        // Each moment is stored in the database that the manager selects for its place.
        MomentsDatabase database = manager.getDatabase(moment.place);
        MomentSaveCallback saveCallback = new MomentSaveCallback(manager, moment, callback);
        // The save callback receives the manager, the moment and the action callback, and the
        // upload task receives the save callback.
        new UploadTask(database, moment, saveCallback).execute();
    }

    @Override
    public final void start() {}

    @Override
    public final void showError(String msg) {}

    @Override
    public final void showLoading() {}

    @Override
    public final void hideLoading() {}
}
