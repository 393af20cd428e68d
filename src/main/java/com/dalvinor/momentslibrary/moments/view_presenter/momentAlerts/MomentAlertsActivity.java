/*
 * Hosts the alerts screen by supplying the base activity with its layout, title, fragment and
 * presenter. createFragment and createPresenter each build their object only once and then keep
 * returning it. createPresenter adopts whichever fragment it is given and connects it to a
 * presenter backed by the message manager singleton.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentAlerts;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.store.MomentMessageManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

public class MomentAlertsActivity extends BaseActivity {

    private MomentAlertsFragment alertsFragment;

    private AlertsPresenterImpl alertsPresenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = (FrameLayout) findViewById(R.id.toolbarFrame);
        // OR-ing with 0xff000000 forces the alpha byte to full, so the toolbar frame is painted
        // opaque even if the color resource has transparency.
        frame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xff000000);
    }

    @Override
    protected final boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.activity_moment_alerts);
    }

    @Override
    protected final Fragment createFragment() {
        if (alertsFragment == null) {
            alertsFragment = new MomentAlertsFragment();
        }
        return alertsFragment;
    }

    @Override
    protected final PresenterContract createPresenter(Fragment fragment) {
        // The fragment must be a MomentAlertsFragment, or this cast throws ClassCastException.
        this.alertsFragment = (MomentAlertsFragment) fragment;
        // Only the first call builds a presenter; later calls return it unchanged, still bound to
        // the fragment it was first given.
        if (alertsPresenter == null) {
            alertsPresenter = new AlertsPresenterImpl(MomentMessageManager.getInstance(), alertsFragment);
        }
        return alertsPresenter;
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.messageAlerts);
    }
}
