/*
 * Provides a shared activity skeleton that builds a screen from a subclass's layout, toolbar
 * settings, fragment and presenter, and places the toolbar under a transparent or translucent
 * status bar. onCreate fixes the order: the subclass sets the content view, the theme's close
 * animations are read, the toolbar becomes the action bar, the fragment in contentFrame is found
 * or created, and only then is the presenter built from that fragment. finish() replays the stored
 * close animations, and the toolbar's up arrow reaches it too.
 */
package com.dalvinor.momentslibrary.moments.view_presenter;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.ui.StatusBarTranslucent;
import com.dalvinor.momentslibrary.utils.DisplayUtils;
import com.beltatra.slideback.SlideBackActivity;

public abstract class BaseActivity extends SlideBackActivity {
    /**
     * The fragment in R.id.contentFrame, either restored by the fragment manager or newly created
     * in onCreate.
     */
    private Fragment fragment;
    private PresenterContract presenter;

    /**
     * Animation resource ids read from the theme's windowAnimationStyle in onCreate; a value stays
     * 0 when the style does not define it.
     */
    protected int closeEnterAnim;
    protected int closeExitAnim;

    private Toolbar toolbar;
    private Toolbar getToolbar(){
        return this.toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run first, because the toolbar and contentFrame lookups below need the layout to be
        // inflated.
        initContentView();
        // 取得默认转场动画
        int[] attrs = {android.R.attr.windowAnimationStyle};
        // Two-step lookup: first resolve the style resource that windowAnimationStyle points to,
        // then read the close animations out of that style.
        TypedArray array = this.getTheme().obtainStyledAttributes(attrs);
        int arg = array.getResourceId(0, 0);
        // Recycled before the variable is reused for the second lookup.
        array.recycle();
        attrs = new int[]{android.R.attr.activityCloseEnterAnimation,android.R.attr.activityCloseExitAnimation};
        array = this.getTheme().obtainStyledAttributes(arg,attrs);
        this.closeEnterAnim = array.getResourceId(0, 0);
        this.closeExitAnim = array.getResourceId(1, 0);
        array.recycle();

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        // getSupportActionBar() returns the toolbar's action bar only after this call, so the
        // layout must contain R.id.toolbar.
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayShowTitleEnabled(shouldShowTitle());
        actionBar.setTitle(getToolbarTitle());
        actionBar.setHomeAsUpIndicator(com.dalvinor.momentslibrary.R.drawable.ic_arrow_back_white);
        actionBar.setDisplayHomeAsUpEnabled(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) { //隐藏阴影，兼容5.0版本彻底取消阴影
            actionBar.setElevation(0.0F);
        }

        // After the activity is recreated, the fragment manager has already restored the fragment
        // into contentFrame, so reusing it avoids adding a second copy; createFragment() runs only
        // when nothing is there.
        fragment = getSupportFragmentManager().findFragmentById(com.dalvinor.momentslibrary.R.id.contentFrame);
        if (fragment == null) {
            fragment = createFragment();
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(com.dalvinor.momentslibrary.R.id.contentFrame, fragment);
            // commit() is asynchronous, so the fragment is not yet attached when createPresenter()
            // receives it on the next step.
            transaction.commit();
        }

        // Runs on every onCreate, including after recreation, with either the restored or the new
        // fragment.
        presenter = createPresenter(fragment);

        //全透状态栏和工具条交融于一体
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // LAYOUT_FULLSCREEN lets content draw behind the status bar, and with the transparent
            // color set below, the toolbar colour shows through it.
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE|View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);

            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            // The top margin equals the status bar height, so the toolbar sits below the status
            // icons, and the other three margins are reset to 0; if getStatusBarHeight returns 72,
            // the margins become (0, 72, 0, 0). Layout params of any other type are left
            // unchanged.
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            } else if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            } else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
            // Reassigning the params makes the toolbar lay out again with the new margin.
            toolbar.setLayoutParams(params);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // 设置透明通知栏
            StatusBarTranslucent translucent = new StatusBarTranslucent(this);
            // On KitKat the status bar can only be made translucent, not fully transparent, and
            // the same margin logic keeps the toolbar clear of it.
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            ViewGroup.LayoutParams params = toolbar.getLayoutParams();
            if (params instanceof FrameLayout.LayoutParams) {
                ((FrameLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            } else if (params instanceof LinearLayout.LayoutParams) {
                ((LinearLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            } else if (params instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) params).setMargins(0, DisplayUtils.getStatusBarHeight(this), 0, 0);
            }
            toolbar.setLayoutParams(params);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // android.R.id.home is the up arrow enabled in onCreate; routing it through finish() plays
        // the close animation.
        if (itemId == android.R.id.home) {
            this.finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    @Override
    public void finish() {
        super.finish();
        // Must come after super.finish() so that it overrides the transition for this exit.
        overridePendingTransition(closeEnterAnim, closeExitAnim);
    }

    /**
     * Called before anything else in onCreate and must set a layout containing R.id.toolbar and
     * R.id.contentFrame.
     */
    protected abstract void initContentView();

    /**
     * Called only when contentFrame holds no fragment yet.
     */
    protected abstract Fragment createFragment();

    /**
     * Called on every onCreate after the fragment is known; the returned presenter is kept in the
     * presenter field.
     */
    protected abstract PresenterContract createPresenter(Fragment fragment);

    protected abstract boolean shouldShowTitle();

    protected abstract String getToolbarTitle();

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
