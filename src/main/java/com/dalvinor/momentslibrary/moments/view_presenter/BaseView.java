/*
 * Declares the hook through which a presenter is handed to its view.
 */
package com.dalvinor.momentslibrary.moments.view_presenter;

public interface BaseView<T> {

    void setPresenter(T presenter);
}
