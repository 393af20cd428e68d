/*
 * Shows a moment's web page. `open` either hands the URL to the SDK-wide listener or starts this
 * activity with the URL in a "url" extra. The three overrides give `BaseActivity` its layout, a
 * single fragment and a presenter bound to that fragment. The back key first tries to step back
 * through the page's history.
 */
package com.dalvinor.momentslibrary.moments.view_presenter.momentWebView;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.FrameLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.moments.store.MomentsManager;
import com.dalvinor.momentslibrary.moments.view_presenter.BaseActivity;
import com.dalvinor.momentslibrary.moments.view_presenter.PresenterContract;

public class MomentWebViewActivity extends BaseActivity {

    private MomentWebViewFragment webViewFragment;
    private MomentWebViewPresenter presenter;

    /**
     * When `MomentsSdk`'s listener is set it takes the URL and this activity is not started; if
     * the context is not an `Activity`, nothing opens at all. Only with no listener does
     * `launchWithUrl` run.
     */
    public static void open(Context context, String target){
        if(MomentsSdk.getInstance().listener != null){
            if(context instanceof Activity) {
                MomentsSdk.getInstance().listener.openUrl((Activity) context, target);
            }
        }else {
            launchWithUrl(context, target);
        }
    }

    /**
     * Puts the URL in the extras under the key "url" and starts this activity from the given
     * context.
     */
    public static void launchWithUrl(Context context, String url) {
        Intent intent = new Intent(context, MomentWebViewActivity.class);
        Bundle bundle = new Bundle();
        bundle.putString("url", url);
        intent.putExtras(bundle);
        context.startActivity(intent);
    }

    @Override
    protected final void initContentView() {
        setContentView(R.layout.activity_moment_web_view);
    }

    @Override
    protected final Fragment createFragment() {
        // The fragment is built once, so repeated calls return the same instance.
        if (webViewFragment == null) {
            webViewFragment = new MomentWebViewFragment();
        }
        return webViewFragment;
    }

    @Override
    protected final PresenterContract createPresenter(Fragment fragment) {
        // The field is overwritten with whatever fragment is passed in, which is the one
        // `onKeyDown` later checks. The presenter is still built only once.
        webViewFragment = (MomentWebViewFragment) fragment;
        if (presenter == null) {
            presenter = new MomentWebViewPresenter(MomentsManager.getInstance(), webViewFragment);
        }
        return presenter;
    }

    @Override
    protected final boolean shouldShowTitle() {
        return true;
    }

    @Override
    protected final String getToolbarTitle() {
        // The title is shown but left empty.
        return "";
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key steps back in the page's history and is consumed; with no history left, and
        // for other keys, it is passed to super.
        if (keyCode == KeyEvent.KEYCODE_BACK && webViewFragment != null
                && MomentWebViewFragment.goBack()) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout toolbarFrame = (FrameLayout) findViewById(R.id.toolbarFrame);
        // OR-ing with 0xFF000000 forces full opacity whatever alpha the color resource has, e.g.
        // 0x80123456 becomes 0xFF123456.
        toolbarFrame.setBackgroundColor(getResources().getColor(R.color.colorPrimaryDarkOfMoments) | 0xFF000000);
    }
}
