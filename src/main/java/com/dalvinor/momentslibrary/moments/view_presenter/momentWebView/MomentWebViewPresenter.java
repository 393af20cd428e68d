/*
 * Presenter for the web view screen. It keeps the manager and the view, and registers itself with
 * the view when constructed. Its lifecycle and `showUrl` methods do nothing, and `detach` drops
 * both references.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import com.dalvinor.momentslibrary.moments.store.MomentsManager;

public final class MomentWebViewPresenter implements MomentWebViewContract.Presenter {

    private MomentsManager model;
    private MomentWebViewContract.View view;

    public MomentWebViewPresenter(MomentsManager model, MomentWebViewContract.View view) {
        this.model = model;
        this.view = view;
        // The view learns of its presenter as soon as the presenter exists, so no separate binding
        // call is needed.
        this.view.setPresenter(this);
    }

    @Override
    public void start() {

    }

    @Override
    public void showUrl(String url) {

    }

    @Override
    public void stop() {

    }

    @Override
    public void refresh() {

    }

    @Override
    public void detach() {
        // After `detach` the presenter holds neither view nor model.
        this.view = null;
        model = null;
    }
}
