package com.dalvinor.momentslibrary.moments.view_presenter;

/**
 * Base of every presenter the screens build in BaseActivity.createPresenter. detach drops the
 * view when the screen goes away; the feed and web presenters also take start, stop, refresh and
 * showUrl, which the others leave as they are.
 */
public interface PresenterContract {
    void detach();

    default void start() {
    }

    default void stop() {
    }

    default void refresh() {
    }

    default void showUrl(String url) {
    }
}
