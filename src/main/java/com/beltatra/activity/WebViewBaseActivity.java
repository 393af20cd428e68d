/*
 * Base for screens that host a WebViewBaseFragment. startWebView packs the URL, app id, event and
 * title into extras and picks the launch style. Subclasses build the layout in initViews, and
 * onCreate then looks up the fragment. After that, touches, back-key presses, core service events
 * and activity results are passed to the fragment.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.beltatra.R;
import com.beltatra.fragment.WebViewBaseFragment;
import com.beltatra.model.AppInfo;

/**
 * Base for web-view screens. initViews must provide a fragment with id R.id.fragment;
 * otherwise webFragment stays null and the touch, key, service and result forwarding below is
 * skipped.
 */
public abstract class WebViewBaseActivity extends BaseFragmentActivity {
    /**
     * Launches as shareable with requestCode -1, so no result is requested. When pushing is false,
     * the NEW_TASK flag is added.
     */
    private static void startWebViewDefault(Class<?> cls, Context context, AppInfo appInfo, String url, String appEvent, String title, boolean pushing) {
        startWebView(cls, context, appInfo, url, appEvent, title, pushing, true, -1);
    }

    /**
     * String extras are added only when non-empty, and the app id only when appInfo is non-null,
     * so the receiver must handle absent keys. A requestCode above 0 starts for a result, and
     * pushing true applies a slide; both cast context to Activity. Example: pushing false with
     * requestCode -1 adds NEW_TASK and calls startActivity, which also works from a non-activity
     * context.
     */
    public static void startWebView(Class<?> cls, Context context, AppInfo appInfo, String url, String appEvent, String title, boolean pushing, boolean shareAble, int requestCode) {
        Intent intent = new Intent(context, cls);
        Bundle args = new Bundle();
        args.putBoolean("webViewPushing", pushing);

        if (appInfo != null) {
            args.putLong("webViewAppId", appInfo.getId());
        }
        if (appEvent != null && appEvent.length() > 0) {
            args.putString("webViewAppEvent", appEvent);
        }
        if (url != null && url.length() > 0) {
            args.putString("webViewUrl", url);
        }
        if (title != null && title.length() > 0) {
            args.putString("webViewTitle", title);
        }
        args.putBoolean("webViewShareAble", shareAble);
        intent.putExtras(args);

        // NEW_TASK is added only for a plain, non-pushing launch; a launch for a result does not
        // get it.
        if (!pushing && requestCode <= 0) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (requestCode > 0) {
            ((Activity)context).startActivityForResult(intent, requestCode);
        } else {
            context.startActivity(intent);
        }
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Must set the content view with a layout that holds the fragment at R.id.fragment before
     * onCreate looks it up.
     */
    protected abstract void initViews();
    private WebViewBaseFragment webFragment;

    /**
     * Final, so subclasses cannot add delayed work. The broadcast hooks stay overridable.
     */
    @Override
    protected final void onDelayedTask() {

    }

    @Override
    protected void handleBroadcast(Intent intent) {

    }

    @Override
    protected void configureIntentFilter(IntentFilter filter) {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews runs before the lookup so the fragment exists when findFragmentById runs.
        initViews();

        // The cast throws ClassCastException if the fragment at that id is not a
        // WebViewBaseFragment.
        webFragment = (WebViewBaseFragment) getSupportFragmentManager().findFragmentById(R.id.fragment);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (webFragment != null) {
            webFragment.handleTouch(ev);
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (webFragment != null) {
            if (webFragment.handleKeyBack(keyCode)) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (service == null) {
            return;
        }

        if (webFragment == null) {
            return;
        }

        webFragment.onServiceConnected2(service);
    }

    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
        if (webFragment == null) {
            return;
        }

        webFragment.onServiceDisconnected2();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (webFragment == null) {
            return;
        }

        webFragment.onActivityResult(requestCode, resultCode, data);
    }
}
