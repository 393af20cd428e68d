/*
 * Hosts the moment detail screen without a visible title, creating the detail fragment and a
 * presenter backed by the comment manager singleton. start packs the moment's place and unique id
 * into intent extras. The fragment reads those extras back to find the moment. As with the alerts
 * screen, the fragment and presenter are each created once and then reused.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentDetail;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.Moment;
import com.dalvinor.momentslibrary.moments.store.CommentManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

public class MomentDetailActivity extends BaseActivity {

    private MomentDetailFragment detailFragment;

    private DetailPresenterImpl detailPresenter;

    /**
     * The extras use the keys "momentOpenId", taken from moment.place, and "momentUUID".
     * MomentDetailFragment reads these same keys to look the moment up again.
     */
    public static void start(Context context, Moment moment) {
        Intent intent = new Intent(context, MomentDetailActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("momentOpenId", moment.place);
        bundle.putString("momentUUID", moment.uniqueId);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout frame = (FrameLayout) findViewById(R.id.toolbarFrame);
        // The 0xff000000 mask forces full alpha, so the frame color is always opaque.
        frame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xff000000);
    }

    @Override
    protected final boolean shouldShowTitle() {
        // Returning false asks the base activity not to show a title, although getToolbarTitle
        // still supplies one.
        return false;
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.activity_moment_detail);
    }

    @Override
    protected final Fragment createFragment() {
        if (detailFragment == null) {
            detailFragment = new MomentDetailFragment();
        }
        return detailFragment;
    }

    @Override
    protected final PresenterContract createPresenter(Fragment fragment) {
        // The fragment must be a MomentDetailFragment, or this cast throws ClassCastException.
        this.detailFragment = (MomentDetailFragment) fragment;
        // Only the first call builds a presenter; later calls return that same instance.
        if (detailPresenter == null) {
            detailPresenter = new DetailPresenterImpl(CommentManager.getInstance(), detailFragment);
        }
        return detailPresenter;
    }

    @Override
    protected final String getToolbarTitle() {
        return getString(R.string.momentDetail);
    }
}
