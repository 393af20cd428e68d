/*
 * Shows a page in an ObservableXWalkView below a title bar hosted in a one-page pager, and fades
 * that bar as the page scrolls. The fragment stays inactive until setActive(true) or attachWebView
 * is called. While inactive, loadUrl only remembers the last URL, and most web calls do nothing or
 * return empty strings. On activation it installs the UI and resource clients and loads any
 * pending URL. The bar's colour and fade settings come first from SharedPreferences keyed per page
 * URL, then from the URL's query string, and setNavigationStyle saves new ones. Scrolling starts a
 * short-lived poll thread that reads the page's scrollTop through JavaScript on the handler's
 * thread and recomputes the bar alpha.
 */
package com.beltatra.fragment;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.UrlQuerySanitizer;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;

import com.beltatra.activity.TransparentWebViewActivity;
import com.beltatra.banbi.R;
import com.beltatra.model.AppConfig;
import com.beltatra.util.HtmlColorUtil;
import com.beltatra.util.FragmentViewPagerAdapter;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.view.IndexViewPager;
import com.beltatra.view.ObservableXWalkView;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import org.xwalk.core.JavascriptInterface;
import org.xwalk.core.XWalkJavascriptResult;
import org.xwalk.core.XWalkNavigationHistory;
import org.xwalk.core.XWalkResourceClient;
import org.xwalk.core.XWalkUIClient;
import org.xwalk.core.XWalkView;

public class XWalkViewFragment extends WebViewBaseFragment {
    protected ObservableXWalkView webView;


    private IndexViewPager viewPager;

    private PublicTitleFragment titleFragment;

    /**
     * True once a view supplied from outside has been attached. Such a view is not destroyed here,
     * and it skips setNavigationStyle and the initial layout pass.
     */
    private boolean externalView = false;

    private boolean active = false;

    private String className = this.getClass().getSimpleName();

    private boolean isActive() {
        if (active == true) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * While webView is null this does nothing and leaves active unchanged. Activating reinstalls
     * the clients and then loads the URL queued by loadUrl, if there is one. Deactivating only
     * clears the flag.
     */
    public final void setActive(boolean active) {
        if (webView == null) {
            return;
        }
        this.active = active;
        if (active) {
            setupClients();
            if (pendingUrl != null) {
                loadUrl(pendingUrl);
                pendingUrl = null;
            }
        }
    }

    @Override
    protected final void onPrepare() {

    }

    @Override
    protected final void reload() {
        if (isActive()) {
            if (webView != null) {
                webView.reload(1);
            }
        }
    }

    @Override
    protected final void runJavascript(String js) {
        if (isActive()) {
            if (webView != null) {
                webView.evaluateJavascript(js, new ValueCallback<String>() {
                    @Override
                    public void onReceiveValue(String value) {
                    }
                });
            }
        }
    }

    @Override
    protected final String getUrl() {
        if (isActive()) {
            if (webView != null) {
                return webView.getUrl();
            }
        }
        return "";
    }

    @Override
    protected final String getTitle() {
        if (isActive()) {
            if (webView != null) {
                return webView.getTitle();
            }
        }
        return "";
    }

    @Override
    protected final void evaluateJavascript(String js, ValueCallback<String> callback) {
        if (isActive()) {
            if (webView != null) {
                webView.evaluateJavascript(js, callback);
            }
        }
    }

    @Override
    protected final void onAfterLoad() {

    }

    /**
     * Returns false without navigating when the base class's goBack returns true or when there is
     * no history entry to return to. Otherwise it leaves fullscreen, steps back one entry and
     * returns true.
     */
    @Override
    protected final boolean goBack() {
        if (super.goBack()) {
            return false;
        }

        if (!canGoBack2()) {
            return false;
        }

        setFullscreen(false);

        if (isActive()) {
            if (webView != null) {
                if (webView.getNavigationHistory() != null) {
                    if (webView.getNavigationHistory().canGoBack()) {
                        webView.getNavigationHistory().navigate(XWalkNavigationHistory.Direction.BACKWARD, 1);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public final boolean canGoBack2() {
        if (isActive()) {
            if (webView != null) {
                if (webView.getNavigationHistory() != null) {
                    return webView.getNavigationHistory().canGoBack();
                }
            }
        }
        return false;
    }

    @Override
    protected final void registerFilter(IntentFilter filter) {
        super.registerFilter(filter);
    }

    @Override
    protected final void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
    }

    @Override
    protected final void onSetup() {
        super.onSetup();
    }

    @Override
    protected final View createContentView(LayoutInflater inflater, ViewGroup container) {
        getClass().getName();
        DebugLog.d();
        View view = inflater.inflate(R.layout.fragment_xwalk_view, container, false);
        getClass().getName();
        DebugLog.d();

        // The pager holds only the title fragment. The adapter's instantiateItem performs the
        // first-page setup, including the initial load.
        viewPager = (IndexViewPager) view.findViewById(R.id.pager);
        List<Fragment> views = new ArrayList<Fragment>();
        titleFragment = new PublicTitleFragment();
        views.add(titleFragment);
        InitPagerAdapter adapter = new InitPagerAdapter(getChildFragmentManager(), viewPager, views);

        return view;
    }

    final class InitPagerAdapter extends FragmentViewPagerAdapter {
        public InitPagerAdapter(FragmentManager fm, ViewPager viewPager, List<Fragment> views) {
            super(fm, viewPager, views);
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = (View) super.instantiateItem(container, position);
            // Runs only while attachedTitleFragment is null, so later instantiations return the
            // view unchanged.
            if (attachedTitleFragment == null) {
                attachTitleFragment(titleFragment);
                // Saved values are loaded first so that query parameters on the page URL can
                // override them. These overrides are not written back to preferences.
                loadNavigationStyle();
                // A single try covers all four parameters. A value that fails to parse stops the
                // remaining ones from being read, while those already applied are kept.
                try {
                    // 解析导航信息
                    Map<String, String> extras = new HashMap<>();
                    // Each query parameter becomes a map entry, and a repeated name keeps its last
                    // value. A missing key yields an empty string, which the length checks below
                    // skip.
                    List<UrlQuerySanitizer.ParameterValuePair> pl = new UrlQuerySanitizer(getPageUrl()).getParameterList();
                    for (UrlQuerySanitizer.ParameterValuePair pair : pl) {
                        extras.put(pair.mParameter, pair.mValue);
                    }

                    String color = extras.containsKey("navigationColor") ? extras.get("navigationColor") : "";
                    if (color != null) {
                        // Shorter values are ignored, so the saved or default colour stays in
                        // place.
                        if (color.length() >= 6) {
                            navigationColor = HtmlColorUtil.parseHexColor(color);
                        }
                    }
                    String start = extras.containsKey("navigationStartAlpha") ? extras.get("navigationStartAlpha") : "";
                    if (start != null) {
                        if (start.length() > 0) {
                            navigationStartAlpha = Float.parseFloat(start);
                        }
                    }
                    String stop = extras.containsKey("navigationStopAlpha") ? extras.get("navigationStopAlpha") : "";
                    if (stop != null) {
                        if (stop.length() > 0) {
                            navigationStopAlpha = Float.parseFloat(stop);
                        }
                    }
                    String height = extras.containsKey("navigationChangeAlphaHeight") ? extras.get("navigationChangeAlphaHeight") : "";
                    if (height != null) {
                        if (height.length() > 0) {
                            alphaHeight = Integer.parseInt(height);
                        }
                    }
                } catch (Exception e) {
                }

                if (!externalView) {
                    // 预先设置布局
                    updateLayout(false);
                }

                // Raises the title pager above the web view, which it overlaps when the top margin
                // is zero.
                viewPager.bringToFront();

                // 加载URL
                loadUrl(true);
            }
            return view;
        }
    }

    /**
     * Preference key prefixes. Each is followed by HashUtils.md5 of the page URL, so every page
     * keeps its own bar style.
     */
    private static final String STATE_NAVIGATION_COLOR = "navigationColor_";
    private static final String STATE_NAVIGATION_START_ALPHA = "navigationStartAlpha_";
    private static final String STATE_NAVIGATION_STOP_ALPHA = "navigationStopAlpha_";
    private static final String STATE_NAVIGATION_ALPHA_HEIGHT = "navigationAlphaHeight_";
    /**
     * Current bar style: the colour (its alpha byte is dropped when drawn), the alpha at scroll 0,
     * the alpha once scrollY reaches alphaHeight, and that fade distance, where 0 means no fade.
     */
    private int navigationColor;
    private float navigationStartAlpha;
    private float navigationStopAlpha;
    private int alphaHeight;

    private void loadNavigationStyle() {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication());
        String key = getPageUrl();
        key = HashUtils.md5(key);

        // Defaults used when nothing is saved: the title_bg_color resource, fully opaque at both
        // ends, and no fade.
        navigationColor = preferences.getInt(STATE_NAVIGATION_COLOR + key,
                getResources().getColor(R.color.title_bg_color));
        navigationStartAlpha = preferences.getFloat(STATE_NAVIGATION_START_ALPHA + key, 1.0f);
        navigationStopAlpha = preferences.getFloat(STATE_NAVIGATION_STOP_ALPHA + key, 1.0f);
        alphaHeight = preferences.getInt(STATE_NAVIGATION_ALPHA_HEIGHT + key, 0);
    }

    private void saveNavigationStyle() {
        SharedPreferences.Editor editor
                = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplication()).edit();
        String key = getPageUrl();
        key = HashUtils.md5(key);
        editor.putInt(STATE_NAVIGATION_COLOR + key, navigationColor);
        editor.putFloat(STATE_NAVIGATION_START_ALPHA + key, navigationStartAlpha);
        editor.putFloat(STATE_NAVIGATION_STOP_ALPHA + key, navigationStopAlpha);
        editor.putInt(STATE_NAVIGATION_ALPHA_HEIGHT + key, alphaHeight);
        // commit writes synchronously, so the values are stored before updateLayout runs.
        editor.commit();
    }

    @Override
    protected final void setNavigationStyle(int color, float startAlpha, float stopAlpha, int alphaHeight) {
        // Ignored for an attached external view. Otherwise the style is stored for this page and
        // applied with the margin animation.
        if (externalView) {
            return;
        }
        navigationColor = color;
        navigationStartAlpha = startAlpha;
        navigationStopAlpha = stopAlpha;
        this.alphaHeight = alphaHeight;
        saveNavigationStyle();
        updateLayout(true);
    }

    /**
     * Last alpha applied to the bar. AlphaUpdateListener also writes it.
     */
    float alpha = 0f;
    /**
     * Interpolates linearly from the start alpha to the stop alpha over the first alphaHeight of
     * scroll, and clamps beyond that. With start 0, stop 1 and alphaHeight 200, a scrollY of 50
     * gives 0.25, whose background alpha byte is (int)63.75 = 63. A scrollY of 300 is clamped to
     * 200 and gives 1.0, or byte 255.
     */
    private void updateAlpha(float scrollY) {
        float alpha = navigationStartAlpha;
        // Strips the stored colour's alpha byte so the computed one can be OR'd into bits 24 to
        // 31.
        int rgb = navigationColor & 0x00ffffff;
        final View titleView = ((ViewGroup) titleFragment.getView()).getChildAt(0);
        final View contentView = ((ViewGroup) titleFragment.getView()).getChildAt(1);

        // A negative start alpha hides both title children instead of fading them.
        titleView.setVisibility(navigationStartAlpha < 0 ? View.INVISIBLE : View.VISIBLE);
        contentView.setVisibility(navigationStartAlpha < 0 ? View.INVISIBLE : View.VISIBLE);

        // When alphaHeight is 0 or less, the bar stays at the start alpha whatever the scroll
        // position.
        if (alphaHeight > 0) {
            float y = scrollY;
            if (y > alphaHeight) {
                y = alphaHeight;
            }
            alpha = navigationStartAlpha + (navigationStopAlpha - navigationStartAlpha) * y / alphaHeight;
        }

        getClass().getName();
        DebugLog.d();
        getClass().getName();
        DebugLog.d();
        titleView.setBackgroundColor(((int) (255 * alpha)) << 24 | rgb);
        contentView.setAlpha(alpha);
        this.alpha = alpha;
    }

    /**
     * Lays out the web view against the title bar. The transparent activity hides the bar and puts
     * the page at the top. Otherwise the bar fades with scroll, and the web view's top margin is
     * set, or animated over 250 ms, to either clear the bar or run under it.
     */
    private void updateLayout(boolean animation) {
        if (getActivity() instanceof TransparentWebViewActivity) {
            viewPager.setVisibility(View.GONE);
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
            params.topMargin = 0;
            webView.setLayoutParams(params);
            return;
        }
        webView.setOnScrollChangedCallback(scrollListener);

        ViewGroup.LayoutParams p = viewPager.getLayoutParams();
        // In full-screen mode the bar also covers the status bar. Its height grows by the status
        // bar height, and its first child is padded down by the same amount.
        if (JINWeexSDKEngine.isEnableFullScreenMode(getActivity())) {
            p.height = getResources().getDimensionPixelSize(R.dimen.title_height) + DensityUtils.getStatusBarHeight(getActivity());
            getTitleBar().setAlpha(navigationStartAlpha);
            getTitleBarBackground().setAlpha(navigationStartAlpha);
            ((ViewGroup)titleFragment.getView()).getChildAt(0).setPadding(0, DensityUtils.getStatusBarHeight(getActivity()),0,0);
        }

        updateAlpha(scrollY);

        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) webView.getLayoutParams();
        int newMarginTop = 0;
        // The page is pushed below the bar only when the bar starts visible and either does not
        // fade or starts fully opaque; otherwise the page runs under the bar. For example, start
        // 0, stop 1 and height 200 give a margin of 0, while start 1 with any height gives the
        // pager's height.
        if (alphaHeight == 0 || navigationStartAlpha == 1) {
            if (navigationStartAlpha > 0) {
                newMarginTop = viewPager.getLayoutParams().height;
            }
        }
        if (animation) {
            // Animates from the current margin, so repeated style changes continue from the last
            // applied value.
            ValueAnimator animator = ValueAnimator.ofInt(params.topMargin, newMarginTop).setDuration(250);
            animator.start();
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Object value = animation.getAnimatedValue();
                    params.topMargin = (Integer)value;
                    webView.setLayoutParams(params);
                }
            });
        } else {
            params.topMargin = newMarginTop;
            webView.setLayoutParams(params);
        }
    }

    /**
     * Message codes for scrollHandler: NEXT requests one scroll reading, and STOP reports that a
     * poll thread has ended.
     */
    private static final int STOP = 65536;
    private static final int NEXT = 65537;
    /**
     * Time until which polling continues. The scroll callback writes it and the poll thread reads
     * it, so it is atomic.
     */
    private AtomicLong scrollDeadline = new AtomicLong(0);
    XWalkViewFragment.ScrollPollThread scrollThread;
    private float scrollY = 0;

    /**
     * Handler(Callback) binds to the looper of the thread that constructs the fragment, so scroll
     * reads and alpha updates run there rather than on the poll thread.
     */
    private final Handler scrollHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT:
                    // Javascript scrollY
                    evaluateJavascript("document.body.scrollTop", new ValueCallback<String>() {
                        @Override
                        public void onReceiveValue(String s) {
                            try {
                                int y = Integer.parseInt(s);
                                scrollY = y;
                                updateAlpha(scrollY);
                            } catch (NumberFormatException e) {
                                // Ignored.
                            }
                        }
                    });
                    break;
                case STOP:
                    // A scroll that arrives after the thread left its loop, but before this
                    // message, finds scrollThread still set and starts nothing. The deadline check
                    // restarts polling for that case.
                    scrollThread = null;
                    if (System.currentTimeMillis() < scrollDeadline.get()) {
                        scrollThread = new ScrollPollThread();
                        scrollThread.start();
                    }
                    break;
                default:
                    break;
            }
            return false;
        }
    });

    /**
     * Posts NEXT about every 20 ms until the deadline passes, so one scroll gives roughly 50
     * readings over a second. It then posts STOP once.
     */
    final class ScrollPollThread extends Thread {
        @Override
        public void run() {
            while (System.currentTimeMillis() < scrollDeadline.get()) {
                try {
                    scrollHandler.sendEmptyMessage(NEXT);
                    this.sleep(20);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            scrollHandler.sendEmptyMessage(STOP);
        }
    }

    ObservableXWalkView.ScrollListener scrollListener = new ObservableXWalkView.ScrollListener() {

        @Override
        public void onScrollChanged() {
            // With no fade distance the alpha does not depend on scroll, so it is applied directly
            // without polling.
            if (alphaHeight == 0) {
                updateAlpha(0);
            } else {
                // Each scroll event pushes the deadline one second ahead, and a thread that is
                // already running simply keeps going.
                scrollDeadline.set(System.currentTimeMillis() + 1000l);
                if (scrollThread == null) {
                    scrollThread = new ScrollPollThread();
                    scrollThread.start();
                }
            }
        }
    };

    @Override
    protected final void initWebView() {
        // Keeps a view that was attached through attachWebView. Otherwise it adopts the base
        // class's view, which must be an ObservableXWalkView.
        if (webView == null) {
            webView = (ObservableXWalkView) super.webView;
        }

        setupClients();
    }

    /**
     * Walks the view tree recursively and takes every SurfaceView out of the on-top and
     * media-overlay layers, so other views can draw above it.
     */
    private void fixSurfaceViews(ViewGroup g) {
        int childCount = g.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = g.getChildAt(i);

            if (child instanceof SurfaceView) {
                SurfaceView surfaceView = (SurfaceView) child;
                surfaceView.setZOrderOnTop(false);
                surfaceView.setZOrderMediaOverlay(false);
            }
            if (child instanceof ViewGroup) {
                fixSurfaceViews((ViewGroup) child);
            }
        }
    }

    private String pendingUrl = null;

    /**
     * While inactive, only the latest URL is remembered, for setActive to load. The JavaScript
     * bridge is added on the first active load and kept for later loads.
     */
    @Override
    protected final void loadUrl(String url) {
        if (!isActive()) {
            pendingUrl = url;
            return;
        }

        if (webView != null) {
            getClass().getName();
            DebugLog.d();
            webView.load(url, null);

            if (jsBridge == null) {
                jsBridge = new JsBridge();
                webView.addJavascriptInterface(jsBridge, "WebViewJavascriptBridge");
            }
        }
    }

    /**
     * Counts load errors for the single automatic retry in onReceivedLoadError.
     */
    private int loadErrorCount = 0;

    /**
     * Installs fresh UI and resource clients each time it runs, replacing any earlier ones. It
     * requires the fragment to be active and a web view to be present.
     */
    private void setupClients() {
        if (!isActive()) {
            return;
        }
        if (webView == null) {
            return;
        }

        getClass().getName();
        DebugLog.d();
        webView.setUIClient(new XWalkUIClient(webView) {
            @Override
            public void onReceivedTitle(XWalkView view, String title) {
                super.onReceivedTitle(view, title);

                setTitleIfChanged(title);
            }

            @Override
            public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message,
                                                   String defaultValue, final XWalkJavascriptResult result) {
                showAlertDialog(message, new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        result.confirm();
                    }
                });
                return true;
            }

            @Override
            public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
                super.onFullscreenToggled(view, enterFullscreen);
                setFullscreen(enterFullscreen);
                // Hides the title pager while the page is fullscreen and shows it again on exit.
                int height = enterFullscreen? View.GONE: View.VISIBLE;
                viewPager.setVisibility(height);
            }
        });
        webView.setResourceClient(new XWalkResourceClient(webView) {
            @Override
            public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
                callback.onReceiveValue(!AppConfig.isValidSecureCertificate(getActivity().getApplicationContext()));
            }

            @Override
            public void onLoadFinished(XWalkView view, String url) {
                super.onLoadFinished(view, url);
                if (webView == null) {
                    return;
                }
                setTitleIfChanged(webView.getTitle());

                // A visible status view means the load ended on a status screen, so the
                // page-started handling is skipped.
                if (statusView.getVisibility() == View.VISIBLE) {
                    return;
                }

                onPageStarted();
            }

            @Override
            public void onLoadStarted(XWalkView view, String url) {
                super.onLoadStarted(view, url);
            }

            @Override
            public void onProgressChanged(XWalkView view, int progressInPercent) {
                super.onProgressChanged(view, progressInPercent);
                if (webView == null) {
                    return;
                }
                updateProgress(progressInPercent);
            }

            @Override
            public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
                // Returning true blocks navigation once the view is gone.
                if (webView == null) {
                    return true;
                }

                resetProgress();

                // app:// links are loaded by the fragment itself.
                if (url.toLowerCase().startsWith("app://")) {
                    // appInfo is cleared and currentUrl is replaced before loadUrl(true), so the
                    // reload works from the new app URL. Returning true keeps XWalk from loading
                    // the URL itself.
                    appInfo = null;
                    currentUrl = url;
                    loadUrl(true);
                    return true;
                }
                return false;
            }

            @Override
            public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
                if (webView == null) {
                    return;
                }
                Class<?> cls = this.getClass();
                cls.getName();
                StringBuilder builder = new StringBuilder();
                builder.append("onReceivedLoadError errorCode = ");
                builder.append(errorCode);
                builder.append(", description = ");
                builder.append(description);
                builder.append(" url = ");
                builder.append(failingUrl);
                DebugLog.d();
                // Only this handler touches loadErrorCount. The first error in the fragment's life
                // triggers one reload, and every later error goes to onPageError.
                if (loadErrorCount == 0) {
                    loadErrorCount++;
                    loadUrl(true);
                } else {
                    onPageError();
                }
            }
        });
    }

    private JsBridge jsBridge;

    @Override
    public void onStart() {
        super.onStart();
        DebugLog.d();
        if (isActive()) {
            if (webView != null) {
                webView.onShow();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        DebugLog.d();
        if (isActive()) {
            if (webView != null) {
                // A view that is kept alive or allowed in the background keeps running. Other
                // views are hidden on stop and have their timers paused on pause.
                if (!keepAlive && !isBackgroundAllowed()) {
                    webView.onHide();
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        DebugLog.d();
        if (isActive()) {
            if (webView != null) {
                if (!keepAlive && !isBackgroundAllowed()) {
                    webView.pauseTimers();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        DebugLog.d();
        if (isActive()) {
            if (webView != null) {
                webView.resumeTimers();
            }
        }
    }

    @Override
    public void onDestroy() {
        // The loading dialog is dismissed before the base class tears down.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
        super.onDestroy();

        if (isActive()) {
            if (webView != null) {
                // An external view belongs to whoever attached it, so it is not destroyed here.
                // The reference is dropped either way.
                if (!externalView) {
                    webView.onDestroy();
                }
                jsBridge = null;
            }
        }
        webView = null;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Timers and visibility are restored first because onPause and onStop may have suspended
        // the view while another activity was in front. The result then reaches the web view after
        // the base class has handled it.
        if (isActive()) {
            if (webView != null) {
                webView.resumeTimers();
                webView.onShow();
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);

        if (isActive()) {
            if (webView != null) {
                webView.onActivityResult(requestCode, resultCode, intent);
            }
        }
    }

    private void handleNewIntent(Intent intent) {
        if (isActive()) {
            if (webView != null) {
                webView.onNewIntent(intent);
            }
        }
    }

    /**
     * Exposed to page scripts as WebViewJavascriptBridge. Only methods marked with
     * JavascriptInterface can be called from JavaScript.
     */
    final public class JsBridge {
        JsBridge() {
        }

        @JavascriptInterface
        public final void send(String key, int frameId) {
            // Calls through to the base class's jsBridge field, which this class's own jsBridge
            // field hides.
            XWalkViewFragment.super.jsBridge.send(key, frameId);
        }
    }

    public final XWalkView getWebView() {
        return webView;
    }

    /**
     * Sets the fragment active directly rather than through setActive, so this call installs no
     * clients and loads no pending URL.
     */
    private void attachWebView(XWalkView view) {
        webView = (ObservableXWalkView) view;
        externalView = true;
        active = true;
    }

}
