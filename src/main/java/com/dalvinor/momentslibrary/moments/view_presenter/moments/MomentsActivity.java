/*
 * Hosts the moments list screen. The toolbar title can come from an intent extra. Scroll events
 * fade the toolbar background from transparent to opaque as the list header leaves the screen. A
 * `KeyboardPopupWindow` reports keyboard height, and while the activity is resumed the first child
 * of the root layout is shrunk to fit above the keyboard. The back key closes an open comment
 * input or action sheet before normal handling.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.moments;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;
import com.dalvinor.momentslibrary.utils.KeyboardListener;
import com.dalvinor.momentslibrary.utils.KeyboardPopupWindow;

public class MomentsActivity extends BaseActivity implements KeyboardListener {

    private MomentsFragment momentsFragment;
    private MomentsPresenter presenter;

    private FrameLayout toolbarFrame;
    private KeyboardPopupWindow loadingDialog;
    private ViewGroup rootLayout;

    /**
     * Intent extra whose value replaces the default toolbar title.
     */
    public static final String MOMENTS_NAME = "momentsName";

    public static final String MOMENTS_TAG_ID = "momentsTagId";

    public static final String MOMENT_OPEN_ID = "momentOpenId";

    /**
     * The mere presence of this extra makes the toolbar opaque at once and pushes the content
     * below it.
     */
    public static final String MOMENT_UUID = "momentUUID";

    private String momentsName;

    @Override
    protected final void initContentView() {
        setContentView(R.layout.activity_moments);
    }

    @Override
    protected final Fragment createFragment() {
        if (momentsFragment == null) {
            momentsFragment = new MomentsFragment();
        }
        return momentsFragment;
    }

    @Override
    protected final PresenterContract createPresenter(Fragment fragment) {
        momentsFragment = (MomentsFragment) fragment;
        // The scroll listener is handed to the fragment on every call, so the toolbar fade follows
        // whichever fragment is bound.
        momentsFragment.scrollListener = scrollListener;
        if (presenter == null) {
            presenter = new MomentsPresenter(MomentsManager.getInstance(), momentsFragment);
        }
        return presenter;
    }

    @Override
    protected final boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected final String getToolbarTitle() {
        if (momentsName == null) {
            return getString(R.string.moments);
        } else {
            return momentsName;
        }
    }

    /**
     * Estimates pixels scrolled, assuming every row is as tall as the first visible one. For
     * example, first visible position 2, row height 100 and top -30 give 30 + 200 = 230. An empty
     * list gives 0.
     */
    public static int getScrollOffset(AbsListView scrollView) {
        View child = scrollView.getChildAt(0);
        if (child == null) return 0;
        int firstVisiblePosition = scrollView.getFirstVisiblePosition();
        int top = child.getTop();
        return -top + firstVisiblePosition * child.getHeight();
    }

    private AbsListView.OnScrollListener scrollListener = new AbsListView.OnScrollListener() {

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {

        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

            int mOffset = getScrollOffset(view);

            // `headerTotalHeight` is the header height less the toolbar height, and `headerHeight`
            // is half of it. With a 500 header and a 100 toolbar these are 400 and 200.
            int headerTotalHeight = momentsFragment.getHeaderViewHeight();
            if(headerTotalHeight>0){
                headerTotalHeight = headerTotalHeight - toolbarFrame.getHeight();
            }
            float headerHeight = headerTotalHeight / 2.0f;

            // fade the toolbar in while the header scrolls out of view
            if (view.getFirstVisiblePosition() > 0) {
                int bgColor = getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xFF000000;
                toolbarFrame.setBackgroundColor(bgColor);
            }else if (mOffset + headerHeight <= headerTotalHeight) {
                toolbarFrame.setBackgroundColor(Color.TRANSPARENT);
            } else if (mOffset >= headerTotalHeight){
                int bgColor = getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xFF000000;
                toolbarFrame.setBackgroundColor(bgColor);
            }else {
                // At offset 300, alpha = 256 * (300 + 200 - 400) / 200 = 128. Because offsets of
                // `headerTotalHeight` or more are caught above, the cast value stays at or below
                // 255.
                float alpha = 256.0f * ((mOffset + headerHeight - headerTotalHeight) / (headerHeight));
                // The resource's own alpha byte is cleared before the computed alpha is shifted
                // into the top byte.
                int color = getResources().getColor(R.color.colorPrimaryDarkOfMoments) & 0xFFFFFF;
                color = color | (((int) alpha) << 24);
                toolbarFrame.setBackgroundColor(color);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // `momentsName` is set before `super.onCreate`, so any title lookup made during it already
        // sees the extra.
        if (getIntent().hasExtra(MOMENTS_NAME)) {
            this.momentsName = getIntent().getStringExtra(MOMENTS_NAME);
        }
        super.onCreate(savedInstanceState);
        toolbarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);

        loadingDialog = new KeyboardPopupWindow(this);
        rootLayout = (ViewGroup) findViewById(R.id.layoutRoot);
        // The popup is shown 300 ms later, and only when its root view has a window token, because
        // a `PopupWindow` cannot be shown before its anchor is attached to a window.
        rootLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(!loadingDialog.isShowing() && loadingDialog.rootView.getWindowToken() != null) {
                    loadingDialog.setBackgroundDrawable(new ColorDrawable(Color.RED));
                    loadingDialog.showAtLocation(loadingDialog.rootView, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        }, 300);

        // When opened for a single moment, the content starts below the toolbar and the toolbar is
        // opaque from the start rather than fading.
        if(getIntent().hasExtra(MOMENT_UUID)){
            FrameLayout contentFrame = (FrameLayout) findViewById(R.id.contentFrame);
            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) contentFrame.getLayoutParams();
            layoutParams.setMargins(0, getResources().getDimensionPixelSize(R.dimen.action_toolbar_height), 0, 0);
            int bgColor = getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xFF000000;
            toolbarFrame.setBackgroundColor(bgColor);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The popup reports keyboard changes to this activity only between `onResume` and
        // `onPause`.
        loadingDialog.listener = null;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadingDialog.listener = this;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is dropped before dismissing so no callback reaches the destroyed activity.
        loadingDialog.listener = null;
        loadingDialog.dismiss();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (momentsFragment != null) {
            MomentsFragment fragment = momentsFragment;
            boolean handled;
            // Back first closes an open comment bar, then an open action sheet; any other key, or
            // back with neither open, goes to super.
            if (fragment.commentFragment != null && KeyEvent.KEYCODE_BACK == keyCode) {
                fragment.hideCommentInput();
                handled = true;
            } else if (fragment.actionSheet == null || KeyEvent.KEYCODE_BACK != keyCode) {
                handled = false;
            } else {
                fragment.actionSheet.a();
                handled = true;
            }
            if (handled) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onKeyboardHeightChanged(int height, int orientation) {
        // Below API 21 the layout is never resized for the keyboard.
        if (Build.VERSION.SDK_INT < 21) {
            return;
        }

        // With a keyboard up, the first child gets the root height minus the keyboard, e.g. 1800 -
        // 700 = 1100. Otherwise it goes back to `MATCH_PARENT`. The layout params are changed in
        // place, so `requestLayout` is needed for the change to take effect.
        if (height > 0) {
            rootLayout.getChildAt(0).getLayoutParams().height = rootLayout.getHeight() - height;
        } else {
            rootLayout.getChildAt(0).getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        rootLayout.requestLayout();
    }
}
