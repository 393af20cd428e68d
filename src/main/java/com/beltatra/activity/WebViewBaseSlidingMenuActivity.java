/*
 * Hosts a web page inside a sliding-menu activity and lets the page drive the native side. The
 * page sends JSON messages with a name and data to the JsBridge. The bridge runs each handler on
 * the UI thread and replies through sendBack, which passes the reply to the subclass's sendToPage.
 * processExtraData reads the launch extras, and loadPage turns them into a URL, first downloading
 * the app package if it is not ready. openMobileWindow starts another instance of the same class
 * for a result, and onActivityResult returns the child's text to the waiting page call. Drag
 * gestures, a slide animation thread and a progress thread all post their view changes through one
 * UI handler.
 */
package com.beltatra.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONException;
import com.alibaba.fastjson.JSONObject;
import com.beltatra.app.IMClientApplication;
import com.beltatra.model.AppInfo;
import com.beltatra.model.BroadcastActions;
import com.beltatra.model.Contact;
import com.beltatra.fragment.PublicTitleFragment;
import com.beltatra.fragment.SlideMenuFragment;
import com.beltatra.session.ApiHelper;
import com.beltatra.session.OnlineUserManager;
import com.beltatra.session.LoginInformation;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.util.QrCodeUtil;
import com.beltatra.utils.DebugLog;
import com.beltatra.utils.DensityUtils;
import com.beltatra.utils.FileDownloader;
import com.beltatra.dialog.LoadingDialog;

import java.util.Calendar;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Subclasses own the concrete web view and implement the abstract hooks. onCreate looks up its
 * views by id right after super.onCreate, so the layout holding those ids must already be set by
 * then.
 */
@SuppressWarnings("unused")
public abstract class WebViewBaseSlidingMenuActivity extends BaseFragmentActivity {

    /**
     * Handlers for page requests. Each one casts the request's data to a fastjson JSONObject and
     * reads named fields from it. When a handler replies, it uses the callback id it was given.
     */
    public final class JsBridge {
        Context context;

        JsBridge(Context context) {
            this.context = context;
        }

        /**
         * Expects text such as {"name":"setStorage","data":{"key":"k","value":"v"}}. The name
         * picks the handler and the data is passed to it unchanged. A name that matches no handler
         * does nothing and sends no reply.
         */
        private void dispatchMessage(final String json, final int callbackId) {
            DebugLog.d();
            // The handlers touch dialogs, fragments, intents and views, so the whole dispatch is
            // moved to the main thread whatever thread the call came from.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        JSONObject obj = JSON.parseObject(json);
                        // Text that parses to no object ends the dispatch with no reply.
                        if (obj == null) {
                            return;
                        }

                        String action = obj.getString("name");
                        final Object data = obj.get("data");

                        // Each name is tested on its own rather than in an else chain. Because the
                        // names differ, at most one branch matches a message.
                        if (action.equals("tryLogin")) {
                            tryLogin(data, callbackId);
                        }


                        if (action.equals("showLoading")) {
                            showLoading(data);
                        }

                        if (action.equals("hideLoading")) {
                            hideLoading();
                        }

                        if (action.equals("openMobileWindow")) {
                            openMobileWindow(data, callbackId);
                        }

                        if (action.equals("closeMobileWindow")) {
                            // The result extra and RESULT_OK are set only for a pushed window. The
                            // parent's onActivityResult then forwards the text to the page call
                            // that opened this window. A window that was not pushed just finishes.
                            if (pushing) {
                                Intent intent = getIntent();
                                intent.putExtra(RESULT_DATA, (String) data);
                                setResult(RESULT_OK, intent);
                            }
                            finishWithResult();
                        }

                        if (action.equals("addMobileWindowButton")) {
                            addMobileWindowButton(data, callbackId);
                        }

                        if (action.equals("setMobileWindowTitle")) {
                            setMobileWindowTitle(data);
                        }

                        if (action.equals("showUserInfo")) {
                            showUserInfo(data);
                        }

                        if (action.equals("getStorage")) {
                            getStorage(data, callbackId);
                        }

                        if (action.equals("setStorage")) {
                            setStorage(data, callbackId);
                        }

                        if (action.equals("loginIM")) {
                            loginIM(data);
                        }

                        if (action.equals("createQR")) {
                            createQR(data, callbackId);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * A negative id means no reply is wanted, and the pending ids use -1 for the same purpose.
         * The reply is always wrapped as {"result": ...}. With isJson the text is parsed first, so
         * sendBack(3, "{\"a\":1}", true) sends {"result":{"a":1}} to call 3, while isJson false
         * sends the text as a plain string.
         */
        public void sendBack(int callbackId, String result, boolean isJson) {
            if (callbackId < 0) {
                return;
            }

            JSONObject cb = new JSONObject();
            try {
                if (isJson) {
                    cb.put("result", JSON.parseObject(result));
                } else {
                    cb.put("result", result);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendToPage(callbackId, cb);
        }

        /**
         * The app id comes from currentApp when one is set, otherwise from the data's appId field.
         * If neither gives an id of zero or more, the method returns without any reply. On
         * success, the login result gets the current user's name and a system.server entry before
         * it is sent as JSON. On failure the reply is an empty string.
         */
        public void tryLogin(final Object data, final int callbackId) {
            long id;
            if (currentApp != null) {
                id = currentApp.getId();
            } else {
                id = -1L;
                try {
                    id = ((JSONObject) data).getLong("appId");
                } catch (Exception ignored) {
                }
            }
            if (id < 0L) {
                return;
            }

            IMClientApplication application = (IMClientApplication) getApplication();
            IMClientApplication.getLoginInformation();
            IMClientApplication.getLoginInformation().tryLogin(id, new ApiHelper.ResultCallback() {
                @Override
                public boolean onResult(boolean success, int code, JSONObject result) {
                    if (success) {
                        try {
                            result.put("name", IMClientApplication.getLoginInformation().getCurrentUser().getName());
                            JSONObject system = new JSONObject();
                            system.put("server", IMClientApplication.getApiHelper().serverUrl);
                            result.put("system", system);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        sendBack(callbackId, result.toString(), true);
                    } else {
                        sendBack(callbackId, "", false);
                    }
                    return false;
                }
            });
        }

        /**
         * Dismisses any dialog already showing, so at most one loading dialog exists at a time.
         * The text comes from data.text, or is null when there is no data. The back key can cancel
         * the dialog but a touch outside cannot.
         */
        public void showLoading(Object data) {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }

            try {

                loadingDialog = LoadingDialog.create(WebViewBaseSlidingMenuActivity.this,
                        data != null ? ((JSONObject) data).getString("text") : null);

                loadingDialog.setCancelable(true);
                loadingDialog.setCanceledOnTouchOutside(false);

                loadingDialog.show();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Can be called when nothing is showing. loadPage and showLoadFailed also call it to clear
         * a dialog left by the page.
         */
        public void hideLoading() {
            if (loadingDialog != null) {
                loadingDialog.dismiss();
                loadingDialog = null;
            }
        }

        public void openMobileWindow(final Object data, final int callbackId) {
            try {
                JSONObject obj = (JSONObject) data;
                pendingRequestId = callbackId;

                final String title = obj.containsKey("title") ? obj.getString("title") : null;
                String url = obj.getString("url");
                if (!(url.toLowerCase().startsWith("http://") || url.toLowerCase().startsWith("https://") || url.toLowerCase().startsWith("file://"))) {
                    String path = getPageUrl();
                    int k = path.indexOf("?");
                    if (k > 0) {
                        path = path.substring(0, k);
                    }

                    k = path.lastIndexOf("/");
                    if (k > 0 && k != path.length()- 1) {
                        path = path.substring(0, k);
                    }

                    url = path + "/" + url;
                }

                // Marks that a child window is open. onActivityResult clears it for any returning
                // result.
                resultReturned = true;
                launch(getClass(), WebViewBaseSlidingMenuActivity.this, currentApp, url, null, title, true, REQUEST_CODE_PUSHING_CHILD);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Same steps as the closeMobileWindow branch in dispatchMessage: set the result only when
         * pushed, then finish with the reverse slide.
         */
        private void closeMobileWindow(Object data) {
            if (pushing) {
                Intent intent = getIntent();
                intent.putExtra(RESULT_DATA, (String) data);
                setResult(RESULT_OK, intent);
            }
            finishWithResult();
        }

        /**
         * Shows the title bar's action text and keeps both the callback id and the whole request.
         * sendBackResult, which runs from the title's close callback (onAction is empty), echoes
         * this object back to the page.
         */
        private void addMobileWindowButton(Object data, int callbackId) {
            try {
                JSONObject obj = (JSONObject) data;
                titleFragment.setActionText(obj.getString("text"));
                titleFragment.setActionVisible(true);
                pendingCallbackId = callbackId;
                mobileWindowParams = obj;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        private void setMobileWindowTitle(Object data) {
            try {
                JSONObject obj = (JSONObject) data;
                titleFragment.setTitle(obj.getString("title"));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Looks up an online user by data.openid and opens that user's info screen. An unknown
         * openid opens nothing, and no reply is sent in either case.
         */
        private void showUserInfo(Object data) {
            try {
                getApplication();
                IMClientApplication.getOnlineUserManager();
                Contact user = OnlineUserManager.getUser(((JSONObject) data).getString("openid"));
                if (user != null) {
                    UserInfoActivity.startFromUser(WebViewBaseSlidingMenuActivity.this, user);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * The stored key joins the page key, the user id and the app id, using 0 when there is no
         * app. Key token for user 42 in app 7 becomes token_42_7, so users and apps do not see
         * each other's values. The reply is plain text. A missing key and a stored empty string
         * both give an empty reply.
         */
        public void getStorage(Object data, int callbackId) {
            String result = "";
            try {
                JSONObject obj = (JSONObject) data;
                getApplication();
                String key = obj.getString("key") + "_" + IMClientApplication.getLoginInformation().userId + "_" + (currentApp != null ? currentApp.getId() : "0");
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(WebViewBaseSlidingMenuActivity.this);
                if (sp.contains(key)) {
                    result = sp.getString(key, "");
                    sendBack(callbackId, result, false);
                    return;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            sendBack(callbackId, "", false);
        }

        /**
         * commit writes synchronously before the reply. The reply echoes the whole request object
         * as JSON, and it is sent even when reading the fields threw.
         */
        public void setStorage(Object data, int callbackId) {
            try {
                JSONObject obj = (JSONObject) data;
                getApplication();
                String key = obj.getString("key") + "_" + IMClientApplication.getLoginInformation().userId + "_" + (currentApp != null ? currentApp.getId() : "0");
                SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(WebViewBaseSlidingMenuActivity.this).edit();
                editor.putString(key, obj.getString("value"));
                editor.commit();
            } catch (JSONException e) {
                e.printStackTrace();
            }

            sendBack(callbackId, data.toString(), true);
        }

        /**
         * Hands the IM id and password to the caller through this activity's intent and result,
         * then finishes directly. That skips finishWithResult, so there is no reverse slide and
         * the finished flag stays false.
         */
        private void loginIM(Object data) {
            try {
                JSONObject obj = (JSONObject) data;
                Intent intent = getIntent();
                intent.putExtra(BroadcastActions.loginImId(), obj.getString("id"));
                intent.putExtra(BroadcastActions.loginImPass(), obj.getString("pass"));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds a QR bitmap for data.url at data.size. A null bitmap gives an empty-string reply.
         * Otherwise the reply is the bitmap as encoded by BitmapUtil.encodeToString.
         */
        public void createQR(Object data, int callbackId) {
            String result = "";
            JSONObject obj = (JSONObject) data;
            try {
                Bitmap bitmap = QrCodeUtil.createQrBitmap(obj.getString("url"), obj.getIntValue("size"));
                if (bitmap == null) {
                    sendBack(callbackId, result, false);
                    return;
                }

                sendBack(callbackId, BitmapUtil.encodeToString(bitmap), false);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    private String tag = getClass().getSimpleName();

    /**
     * Extra keys written by launch and read back by processExtraData. RESULT_DATA carries a child
     * window's result text back to its parent.
     */
    private static final String WEB_VIEW_PUSHING = "webViewPushing";
    private static final String WEB_VIEW_APP_ID = "webViewAppId";
    private static final String WEB_VIEW_APP_EVENT = "webViewAppEvent";
    private static final String WEB_VIEW_URL = "webViewUrl";
    private static final String WEB_VIEW_TITLE = "webViewTitle";
    private static final String RESULT_DATA = "webViewResultData";

    /**
     * Request code used by openMobileWindow. onActivityResult forwards only results that carry it.
     */
    private static final int REQUEST_CODE_PUSHING_CHILD = 1;

    /**
     * -1 means no page call is waiting. pendingRequestId belongs to an open child window, and
     * pendingCallbackId to the title button set by addMobileWindowButton.
     */
    private int pendingRequestId = -1;
    private int pendingCallbackId = -1;

    /**
     * True when this window was launched with pushing. It decides whether closing sets a result
     * and whether the reverse slide transition plays.
     */
    private boolean pushing;
    private JSONObject mobileWindowParams;
    private boolean finished = false;
    /**
     * False only when an app id extra was given but the app manager returned no app.
     * onCoreServiceConnected reruns processExtraData in that case.
     */
    private boolean hasAppInfo;
    private boolean resultReturned = false;

    /**
     * Uses a request code of -1, so launch starts the activity without waiting for a result.
     */
    private static void launch(Class<?> cls, Context context, AppInfo info, String url, String appEvent, String title, boolean pushing) {
        launch(cls, context, info, url, appEvent, title, pushing, -1);
    }

    /**
     * Only non-empty strings are put into the bundle, and the app id only when info is non-null. A
     * positive reqCode casts context to Activity to start for a result, while zero or less uses
     * plain startActivity. A pushed launch also plays the slide-in transition on the caller.
     */
    public static void launch(Class<?> cls, Context context, AppInfo info, String url, String appEvent, String title, boolean pushing, int reqCode) {
        Intent intent = new Intent(context, cls);
        Bundle bundle = new Bundle();
        bundle.putBoolean(WEB_VIEW_PUSHING, pushing);
        if (info != null) {
            bundle.putLong(WEB_VIEW_APP_ID, info.getId());
        }
        if (appEvent != null && appEvent.length() > 0) {
            bundle.putString(WEB_VIEW_APP_EVENT, appEvent);
        }
        if (url != null && url.length() > 0) {
            bundle.putString(WEB_VIEW_URL, url);
        }
        if (title != null && title.length() > 0) {
            bundle.putString(WEB_VIEW_TITLE, title);
        }
        intent.putExtras(bundle);
        if (reqCode > 0) {
            ((Activity) context).startActivityForResult(intent, reqCode);
        } else {
            context.startActivity(intent);
        }
        if (pushing) {
            ((Activity) context).overridePendingTransition(R.anim.slide_in_right, R.anim.slide_out_left);
        }
    }

    /**
     * Used to resolve relative URLs in openMobileWindow and to filter titles in showTitleHint.
     */
    protected abstract String getPageUrl();
    protected abstract void findPreviousActivity();
    /** Hands the reply to the page's call callbackId, through the subclass's web view. */
    protected abstract void sendToPage(int callbackId, JSONObject reply);
    protected abstract void getRootContent();
    protected abstract void getAutoFullScreen();
    /**
     * While the web view is visible, true makes onKeyDown swallow the back key, so the window
     * neither finishes nor changes result.
     */
    protected abstract boolean isUrlLocal();

    /**
     * These three hooks are final and empty, so subclasses cannot take delayed tasks or broadcasts
     * through this base class.
     */
    @Override
    protected final void onDelayedTask() {
    }

    @Override
    protected final void handleBroadcast(final Intent intent) {
    }

    @Override
    protected final void configureIntentFilter(final IntentFilter intentFilter) {
    }

    /**
     * Retries processExtraData only when the previous attempt named an app that could not be
     * found.
     */
    @Override
    public final void onCoreServiceConnected() {
        super.onCoreServiceConnected();
        if (!hasAppInfo) {
            processExtraData();
        }
    }

    @Override
    public final void onCoreServiceDisconnected() {
        super.onCoreServiceDisconnected();
    }

    /**
     * Filled in onCreate. webView is a plain View, and loadPage loads a URL into it only when it
     * is really a WebView.
     */
    protected ViewGroup fmErrorPage;
    protected TextView reloadText;
    protected TextView errorText;
    protected ProgressBar progressWeb;
    protected ProgressBar progressBar;
    protected View webView;
    protected Dialog loadingDialog;

    protected String pageUrl;
    protected String appEvent;
    protected AppInfo currentApp;

    /**
     * Created in onCreate before the first processExtraData, because loadPage calls
     * jsBridge.hideLoading straight away.
     */
    protected WebViewBaseSlidingMenuActivity.JsBridge jsBridge;

    private PublicTitleFragment titleFragment;

    private boolean checkingMove = false;

    private boolean menuOpen = false;

    private boolean slideMenuEnabled = false;

    /**
     * Set on a down event inside one of the drag zones. While it is set, the following move and up
     * events are consumed here and never reach child views.
     */
    private boolean touchTracking = false;

    /**
     * True when the latest move event's raw x was smaller than the previous one, that is, the
     * finger moved left. With the menu closed, that is the opening direction.
     */
    private boolean movingRight;

    /**
     * Raw screen coordinates of the current gesture's down and up points, plus the x of the last
     * move that changed position.
     */
    private float downX;
    private float downY;
    private float upX;
    private float upY;
    private float lastX;

    private VelocityTracker velocityTracker;
    /**
     * Compared with getVelocityX, in pixels per second. A release faster than 200 px/s snaps the
     * menu in the direction the code picks, whatever the drag distance.
     */
    private static final int SNAP_VELOCITY = 200;

    protected LinearLayout menuView;

    private SlideMenuFragment slideMenuFragment;

    /**
     * Width in dp of the strip of content that stays on screen when the menu is open. The menu
     * gets the rest of the screen. At 1080 px wide and density 3, 100 dp is 300 px, so the menu is
     * 780 px and the open left margin is -780.
     */
    protected int menuWidthDp = 100;

    protected LinearLayout topLayout;

    /**
     * The same params object the content view holds. Touch handling and the UI handler write
     * leftMargin, and SlideAnimationThread reads it from its own thread.
     */
    private LinearLayout.LayoutParams contentLayoutParams;

    protected RelativeLayout contentView2;

    /**
     * Message codes for uiHandler. NEXT and STOP come from ProgressThread, and the other two come
     * from SlideAnimationThread.
     */
    private static final int NEXT = 0x10001;
    private static final int STOP = 0x10000;
    private static final int MSG_LEFT_MARGIN = 0x10002;
    private static final int MSG_SLIDING_MENU_END = 0x10003;

    /**
     * Only the sliding-menu, back and close buttons act. The other callbacks are empty.
     */
    private PublicTitleFragment.PublicTitleCallback titleListener = new PublicTitleFragment.PublicTitleCallback() {
        @Override
        public void onMore() {
        }

        @Override
        public void onSlidingMenu() {
            toggleMenu();
        }

        @Override
        public void onTitleClick() {
        }

        @Override
        public void onBack() {
            // Back from the title cancels with the current intent, then finishes with the reverse
            // slide when pushed.
            setResult(Activity.RESULT_CANCELED, getIntent());
            finishWithResult();
        }

        @Override
        public void onClose() {
            sendBackResult();
        }

        @Override
        public void onAction() {
        }

        @Override
        public void onSearch() {
        }
    };

    /**
     * Moves progressValue up until it passes progressTarget. The sleep is 50 ms while the target
     * is below 10 and 30 ms below 100, and the step is 1 below 100. startProgress always sets the
     * target to 100, which gives 10 ms sleeps and steps of 2. From 0, the value reaches 100 after
     * 50 steps, about half a second. It posts NEXT for each value below 100 and STOP at 100.
     */
    private final class ProgressThread extends Thread {
        @Override
        public void run() {
            while (progressValue.get() <= progressTarget.get()) {
                try {
                    sleep(progressTarget.get() < 10 ? 50 : progressTarget.get() < 100 ? 30 : 10);

                    if (progressValue.addAndGet(progressTarget.get() < 100 ? 1 : 2) < 100) {
                        Message msg = new Message();
                        msg.what = NEXT;
                        uiHandler.sendMessage(msg);
                    } else {
                        Message msg = new Message();
                        msg.what = STOP;
                        uiHandler.sendMessage(msg);
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Clears the reference on exit, as the STOP message also does on the UI thread.
            progressThread = null;
        }
    }

    private static void handleMoreClick() {
    }

    private static void handleTitleClick() {
    }

    private static void handleActionClick() {
    }

    private static void handleSearchClick() {
    }

    /**
     * Called through MSG_SLIDING_MENU_END when a slide finishes with the menu open. It is empty
     * here.
     */
    protected static void onSlideEnd() {
    }

    ProgressThread progressThread;
    private AtomicInteger progressTarget = new AtomicInteger(0);
    private AtomicInteger progressValue = new AtomicInteger(0);

    /**
     * Built during field setup on the thread that creates the activity. The worker threads post to
     * it so that view changes run on the main thread.
     */
    private final Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case NEXT:
                    progressWeb.setProgress(progressValue.get());
                    DebugLog.d();
                    break;

                case STOP:
                    progressWeb.setVisibility(View.GONE);
                    progressThread = null;
                    break;

                case MSG_LEFT_MARGIN:
                    // The slide thread posts about once a millisecond and often repeats a value,
                    // so a layout pass happens only when the margin really changes.
                    if (contentLayoutParams.leftMargin != msg.arg1) {
                        contentLayoutParams.leftMargin = msg.arg1;
                        contentView2.setLayoutParams(contentLayoutParams);
                    }
                    break;

                // menuOpen is checked when the message is handled, not when it was sent. If a
                // close began in between, onSlideEnd is skipped.
                case MSG_SLIDING_MENU_END:
                    if (menuOpen) {
                        onSlideEnd();
                    }
                    break;
            }
            return false;
        }
    });

    /**
     * Animates the content's left margin from its current value to target with a decelerating
     * curve. A full slide takes 220 ms, and shorter distances take proportionally less time.
     * animating is true while the thread runs.
     */
    private final class SlideAnimationThread extends Thread {
        private int target;
        private long durationMs;

        public SlideAnimationThread(int target) {
            this.target = target;
            this.durationMs = 220;
        }

        @Override
        public void run() {
            animating.set(true);

            int startValue = contentLayoutParams.leftMargin;
            // Full distance is the screen width minus the 20 dp edge strip. At 1080 px and density
            // 3 that is 1020 px, so a 780 px slide lasts about 220 × 0.765 ≈ 168 ms. When start
            // equals target the duration is 0, and only the final messages are sent.
            float durationFull = screenWidth - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, SLIDE_MENU_MARGIN);
            float ratio = Math.abs(target - startValue);
            ratio /= durationFull;
            long duration = (long) (durationMs * ratio);

            Interpolator interpolator = new DecelerateInterpolator();
            long startTime = Calendar.getInstance().getTimeInMillis();
            while (Calendar.getInstance().getTimeInMillis() - startTime < duration) {
                // The elapsed fraction goes through the decelerate curve 1-(1-t)². Halfway through
                // a slide from 0 to -780, t is 0.5, the curve gives 0.75, and the margin is -585.
                float ratioCurrent = (Calendar.getInstance().getTimeInMillis() - startTime) * 1.0f / duration;
                int value = (int) (1.0f * (target - startValue)
                        * interpolator.getInterpolation(ratioCurrent)) + startValue;
                uiHandler.obtainMessage(MSG_LEFT_MARGIN, value, value).sendToTarget();

                try {
                    sleep(1);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Posts the exact target, because the loop's last step can stop short of it, and then
            // the end message.
            uiHandler.obtainMessage(MSG_LEFT_MARGIN, target, target).sendToTarget();
            uiHandler.obtainMessage(MSG_SLIDING_MENU_END, target, target).sendToTarget();

            animating.set(false);
        }

        private void setLeftMargin(Integer value) {
            if (contentLayoutParams.leftMargin != value) {
                contentLayoutParams.leftMargin = value;
                contentView2.setLayoutParams(contentLayoutParams);
            }
        }
    }

    /**
     * Read on ACTION_UP. A release during an animation keeps an open menu open instead of treating
     * the gesture as a tap.
     */
    private AtomicBoolean animating = new AtomicBoolean(false);
    private int screenWidth;
    /**
     * Width in dp of the right-edge strip where a drag can start opening the closed menu.
     */
    private static final int SLIDE_MENU_MARGIN = 20;

    /**
     * Order matters. Views, the title fragment, the bridge and the widths must all be ready before
     * processExtraData calls loadPage.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        topLayout = (LinearLayout) findViewById(R.id.top_layout);
        contentView2 = (RelativeLayout) findViewById(R.id.content);
        menuView = (LinearLayout) findViewById(R.id.menu);

        contentLayoutParams = (LinearLayout.LayoutParams) contentView2.getLayoutParams();

        titleFragment = (PublicTitleFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_title);
        titleFragment.hideProgress();
        titleFragment.setActionVisible(false);
        titleFragment.callback = titleListener;

        fmErrorPage = (ViewGroup) findViewById(R.id.layout_web_state);
        errorText = (TextView) findViewById(R.id.text_view_state);
        reloadText = (TextView) findViewById(R.id.text_view_retry);
        progressWeb = (ProgressBar) findViewById(R.id.progress_web_loading);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        webView = findViewById(R.id.webView);

        fmErrorPage.setVisibility(View.GONE);
        reloadText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                processExtraData();
            }
        });

        jsBridge = new WebViewBaseSlidingMenuActivity.JsBridge(this);


        // The content is pinned to the full screen width, and the menu to the width it uncovers
        // when the content's left margin goes negative.
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        contentView2.getLayoutParams().width = screenWidth;
        menuView.getLayoutParams().width = screenWidth - DensityUtils.dpToPx(this, menuWidthDp);

        processExtraData();
    }

    /**
     * Back first closes an open menu. Next, a visible web view with a local URL swallows it.
     * Otherwise the window cancels and finishes.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (isMenuOpen()) {
                closeMenuIfOpen();
                return true;
            }

            if (webView.getVisibility() == View.VISIBLE) {
                if (isUrlLocal()) {
                    return true;
                }
            }

            setResult(Activity.RESULT_CANCELED, getIntent());
            finishWithResult();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * Replaces the stored intent so processExtraData reads the new extras. pageUrl, appEvent and
     * currentApp keep their old values when the new intent lacks those extras.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        processExtraData();
    }

    /**
     * Reads the launch extras into fields and then always reloads. The title comes from the title
     * extra, or else from the app's name. Without an app id extra, currentApp is left as it was
     * and hasAppInfo is set true.
     */
    private void processExtraData() {
        Intent intent = getIntent();
        DebugLog.d();

        pushing = intent.getBooleanExtra(WEB_VIEW_PUSHING, false);

        if (intent.hasExtra(WEB_VIEW_APP_ID)) {
            getApplication();
            currentApp = IMClientApplication.getAppManager().getApp(intent.getLongExtra(WEB_VIEW_APP_ID, -1));
            hasAppInfo = currentApp != null;
        } else {
            hasAppInfo = true;
        }

        if (intent.hasExtra(WEB_VIEW_TITLE)) {
            titleFragment.setTitle(intent.getStringExtra(WEB_VIEW_TITLE));
        } else if (currentApp != null) {
            titleFragment.setTitle(currentApp.getName());
        }

        if (intent.hasExtra(WEB_VIEW_URL)) {
            pageUrl = intent.getStringExtra(WEB_VIEW_URL);
        }

        if (intent.hasExtra(WEB_VIEW_APP_EVENT)) {
            appEvent = intent.getStringExtra(WEB_VIEW_APP_EVENT);
        }

        loadPage(true);
    }

    /**
     * Chooses the URL to load and shows the matching state. downloadAllowed is true for normal
     * loads and false after a package download, so a second unready result shows the error page
     * with retry instead of downloading again.
     */
    protected final void loadPage(boolean downloadAllowed) {
        jsBridge.hideLoading();

        String url = pageUrl;

        if (currentApp == null && pageUrl != null) {
            if (pageUrl.toLowerCase().startsWith("app://")) {
                String stripped = pageUrl.substring(6);
                int slashIndex = stripped.indexOf("/");
                if (slashIndex > 0) {
                    String appIdStr = stripped.substring(0, slashIndex);
                    int lastDot = appIdStr.lastIndexOf(".");
                    if (lastDot > 0) {
                        appIdStr = appIdStr.substring(lastDot + 1);
                    }
                    long appId = Long.parseLong(appIdStr);
                    getApplication();
                    currentApp = IMClientApplication.getAppManager().getApp(appId);
                    if (currentApp != null) {
                        pageUrl = pageUrl.substring(7 + slashIndex);
                    }
                }
            }
        }

        if (currentApp != null) {
            try {
                // The app's background color is read as hex without the #, then forced opaque.
                // #1A2B3C becomes 0xff1a2b3c. Any failure falls back to white.
                int bgColor = Integer.parseInt(currentApp.getAppConfig().backgroundColor.replace("#", "").toLowerCase(), 16);
                contentView2.setBackgroundColor(bgColor | 0xff000000);
            } catch (Exception ignored) {
                contentView2.setBackgroundColor(0xffffffff);
            }

            if (pageUrl != null && (pageUrl.toLowerCase().startsWith("http://")
                    || pageUrl.toLowerCase().startsWith("https://")
                    || pageUrl.toLowerCase().startsWith("file://"))) {
                url = appendEventParam(url);
            } else if (!currentApp.isReady()) {
                // The page shows the updating message without a retry link while the zip
                // downloads. onDone runs loadPage(false) to try again with the new package.
                if (downloadAllowed) {
                    errorText.setText(getString(R.string.web_view_updating));
                    reloadText.setVisibility(View.GONE);
                    fmErrorPage.setVisibility(View.VISIBLE);

                    currentApp.downloadZip(new FileDownloader.DownloadCallback() {

                        @Override
                        public String getUrl() {
                            return currentApp.getZipUrl();
                        }

                        @Override
                        public void onProgress(long downloaded, long total) {
                        }

                        @Override
                        public boolean shouldRetry(int retriedCount) {
                            return retriedCount >= 2;
                        }

                        @Override
                        public void onDone() {
                            loadPage(false);
                        }
                    });
                    return;
                }
                errorText.setText(getString(R.string.web_view_load_fail));
                reloadText.setVisibility(View.VISIBLE);
                fmErrorPage.setVisibility(View.VISIBLE);
                return;
            } else if (pageUrl != null && pageUrl.length() > 0) {
                // A relative page is placed under the app's root URL. With no page at all, the
                // app's default URL is used, and no event parameter is added.
                url = currentApp.getRootURL() + "/" + pageUrl;
                url = appendEventParam(url);
            } else {
                url = currentApp.getDefaultURL();
            }
        } else {
            getApplication();
            // A URL on the API server (prefix compared case-insensitively) gets the login guid
            // parameters and a loading dialog. The dialog stays until the page hides it, the next
            // loadPage runs, or showLoadFailed runs.
            if (url != null && url.toLowerCase().startsWith(IMClientApplication.getApiHelper().serverUrl.toLowerCase())) {
                IMClientApplication.getLoginInformation();
                url = LoginInformation.appendGuidParams(url, "");
                jsBridge.showLoading(null);
            }
        }

        // Every path that gets this far resets the bar, shows the web view and hides the error
        // page before loading.
        progressWeb.setProgress(0);
        progressWeb.setMax(100);
        progressWeb.setVisibility(View.VISIBLE);
        webView.setVisibility(View.VISIBLE);
        fmErrorPage.setVisibility(View.GONE);
        DebugLog.d();
        if (webView instanceof WebView)
            ((WebView) webView).loadUrl(url);
    }

    /**
     * Adds event=<appEvent> only when an app is set and the event is non-empty. It uses & when a ?
     * appears after the first character, and ? otherwise. index.html with event open becomes
     * index.html?event=open, and a.html?x=1 becomes a.html?x=1&event=open.
     */
    private String appendEventParam(String url) {
        if (currentApp != null && appEvent != null && appEvent.length() > 0) {
            if (url.indexOf("?") > 0) {
                url += "&event=" + appEvent;
            } else {
                url += "?event=" + appEvent;
            }
        }
        return url;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * The loading dialog is dismissed before the activity goes away, so it does not outlive its
     * window.
     */
    @Override
    protected void onDestroy() {
        if (loadingDialog != null) {
            loadingDialog.dismiss();
            loadingDialog = null;
        }

        super.onDestroy();
    }

    /**
     * Any returning child clears resultReturned. Only RESULT_OK from a pushed child answers the
     * page call saved by openMobileWindow, and the id is then reset so the call is answered once.
     * A cancelled child leaves the call unanswered.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        resultReturned = false;

        if (resultCode == RESULT_OK) {
            if (requestCode == REQUEST_CODE_PUSHING_CHILD && pendingRequestId >= 0) {
                jsBridge.sendBack(pendingRequestId, data.getStringExtra(RESULT_DATA), false);
                pendingRequestId = -1;
            }
        }
    }

    /**
     * Called from the title's sliding-menu button. It closes an open menu and otherwise opens it.
     */
    private void toggleMenu() {
        if (isMenuOpen()) {
            closeMenuIfOpen();
            return;
        }

        if (!isMenuOpen()) {
            openMenu();
        }
    }

    /**
     * Echoes the request stored by addMobileWindowButton to its call. Nothing is sent until that
     * handler has run, because pendingCallbackId starts at -1.
     */
    private void sendBackResult() {
        if (pendingCallbackId >= 0) {
            jsBridge.sendBack(pendingCallbackId, mobileWindowParams.toString(), true);
        }
    }

    /**
     * overridePendingTransition must follow finish directly for the reverse slide to replace the
     * default exit animation of a pushed window.
     */
    private void finishWithResult() {
        finished = true;
        finish();
        if (pushing) {
            overridePendingTransition(R.anim.slide_in_left, R.anim.slide_out_right);
        }
    }

    private boolean isFinished() {
        return finished;
    }

    private boolean isResultReturned() {
        return resultReturned;
    }

    /**
     * Active only after setMenuSlideEnabled. A down event is taken when the menu is closed and it
     * lands within 20 dp of the right edge, or when the menu is open and it lands on the visible
     * content strip. Every other gesture goes to the children untouched.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        if (!slideMenuEnabled) {
            return super.dispatchTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                downX = event.getRawX();
                downY = event.getRawY();
                lastX = downX;

                if ((!menuOpen && screenWidth - downX <= DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, SLIDE_MENU_MARGIN))
                        || (menuOpen && downX <= DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp))) {
                    touchTracking = true;
                    checkingMove = true;
                    trackVelocity(event);
                    return true;
                }

                touchTracking = false;
                break;

            case MotionEvent.ACTION_MOVE:

                if (touchTracking) {

                    movingRight = event.getRawX() < lastX;

                    if (event.getRawX() != downX) {
                        lastX = event.getRawX();
                        checkingMove = false;

                        if (touchTracking) {
                            trackVelocity(event);

                            // The margin follows the finger from its start. Closed: down at 1060
                            // and move to 760 gives -300. Open with an open margin of -780: down
                            // at 100 and move to 400 gives 300-780 = -480.
                            int value = !menuOpen ? (int) (event.getRawX() - downX) :
                                    (int) (event.getRawX() - downX) - (contentLayoutParams.width - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp));

                            // keep the margin between the closed and the fully open position
                            if (value > 0) {
                                // Clamps to the range from -(content width - strip width) for
                                // fully open up to 0 for closed.
                                value = 0;
                            }
                            if (value < -(contentLayoutParams.width - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp))) {
                                value = -(contentLayoutParams.width - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp));
                            }

                            contentLayoutParams.leftMargin = value;
                            contentView2.setLayoutParams(contentLayoutParams);
                            return true;
                        }
                    }
                }
                break;

            case MotionEvent.ACTION_UP:
                upX = event.getRawX();
                upY = event.getRawY();
                checkingMove = false;

                if (touchTracking) {
                    // Decides the final state from the last move's direction, the distance and the
                    // velocity. An opening drag opens past half the screen or on a fast fling. For
                    // example, 1060 to 500 is 560 px, which is more than 540 on a 1080 screen.
                    if (isMenuOpening()) {
                        if (shouldOpenOnRelease()) {
                            openMenu();
                        } else {
                            closeMenu();
                        }
                    } else if (isMenuClosing()) {
                        // A closing drag counts the visible strip as already closed distance.
                        // Otherwise the menu stays open if it moved more than 3 dp in either axis
                        // or is still animating, and a plain tap on the strip closes it.
                        if (shouldCloseOnRelease()) {
                            closeMenu();
                        } else {
                            if (animating.get() || DensityUtils.pxToDp(WebViewBaseSlidingMenuActivity.this, Math.abs(upX - downX)) > 3 || DensityUtils.pxToDp(WebViewBaseSlidingMenuActivity.this, Math.abs(upY - downY)) > 3) {
                                openMenu();
                            } else {
                                closeMenu();
                            }
                        }
                    } else {
                        if (menuOpen) {
                            if (animating.get() || DensityUtils.pxToDp(WebViewBaseSlidingMenuActivity.this, Math.abs(upX - downX)) > 3 || DensityUtils.pxToDp(WebViewBaseSlidingMenuActivity.this, Math.abs(upY - downY)) > 3) {
                                openMenu();
                            } else {
                                closeMenu();
                            }
                        } else {
                            closeMenu();
                        }
                    }
                }

                // Tracked gestures are consumed here, and the velocity tracker obtained on their
                // down event is released.
                if (touchTracking) {
                    recycleVelocityTracker();
                    touchTracking = false;
                    return true;
                }
        }

        return super.dispatchTouchEvent(event);
    }

    /**
     * True only while the menu is open and the touch is above the web view's top edge on screen.
     */
    private boolean isTouchInTitle(MotionEvent event) {
        if (isMenuOpen()) {
            int[] outLocation = new int[2];
            webView.getLocationOnScreen(outLocation);
            if (event.getRawY() < outLocation[1]) {
                return true;
            }
        }
        return false;
    }

    /**
     * Shows the title's menu button and turns on dragging. The menu fragment is created and placed
     * in the menu container only once. commitAllowingStateLoss avoids an exception if the state
     * has already been saved.
     */
    private void setMenuSlideEnabled() {
        titleFragment.setSlidingMenuVisible(true);
        slideMenuEnabled = true;

        if (slideMenuFragment == null) {
            slideMenuFragment = new SlideMenuFragment();

            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.menu, slideMenuFragment);

            transaction.addToBackStack(null);
            transaction.commitAllowingStateLoss();
        }
    }

    /**
     * Finishes the progress bar, hides the spinner and the error page, shows the web view and
     * enables the menu.
     */
    private void showSlideMenu() {
        startProgress();
        progressBar.setVisibility(View.GONE);

        webView.setVisibility(View.VISIBLE);
        fmErrorPage.setVisibility(View.INVISIBLE);
        DebugLog.d();

        setMenuSlideEnabled();
    }

    private void showSlideMenuAgain() {
        if (isMenuOpen()) {
            return;
        }

        openMenu();
    }

    private void closeMenuIfOpen() {
        if (!isMenuOpen()) {
            return;
        }

        closeMenu();
    }

    private boolean isMenuOpen() {
        return menuOpen;
    }

    /**
     * menuOpen is set before the animation starts, so touch handling and the end message already
     * see the new state.
     */
    private void openMenu() {
        menuOpen = true;
        new SlideAnimationThread(-(contentLayoutParams.width - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp))).start();
    }

    private void closeMenu() {
        menuOpen = false;
        new SlideAnimationThread(0).start();
    }

    private boolean isMenuClosing() {
        return !movingRight && menuOpen;
    }

    private boolean isMenuOpening() {
        return movingRight && !menuOpen;
    }

    private boolean shouldOpenOnRelease() {
        return downX - upX > screenWidth / 2 || getVelocityX() > SNAP_VELOCITY;
    }

    private boolean shouldCloseOnRelease() {
        return upX - downX + DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp) > screenWidth / 2 || getVelocityX() > SNAP_VELOCITY;
    }

    /**
     * Repeats the width setup from onCreate using fresh display metrics.
     */
    private void updateLayoutWidth() {
        DisplayMetrics dm = new DisplayMetrics();
        ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(dm);
        screenWidth = dm.widthPixels;

        contentView2.getLayoutParams().width = screenWidth;
        menuView.getLayoutParams().width = screenWidth - DensityUtils.dpToPx(WebViewBaseSlidingMenuActivity.this, menuWidthDp);
    }

    private void trackVelocity(MotionEvent event) {
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
    }

    /**
     * Pixels per second over the tracked events. The value is absolute, so the direction of the
     * fling is ignored.
     */
    private int getVelocityX() {
        final int MILLIS_PER_SECOND = 1000;

        velocityTracker.computeCurrentVelocity(MILLIS_PER_SECOND);
        return Math.abs((int) velocityTracker.getXVelocity());
    }

    /**
     * Sets the tracker to null so the next tracked gesture obtains a new one in trackVelocity.
     */
    private void recycleVelocityTracker() {
        velocityTracker.recycle();
        velocityTracker = null;
    }

    /**
     * Completes and hides both progress indicators and any loading dialog. It then shows the
     * load-failed text with the retry link, which runs processExtraData, and hides the web view.
     */
    private void showLoadFailed() {
        startProgress();
        progressBar.setVisibility(View.GONE);
        progressWeb.setVisibility(View.GONE);

        jsBridge.hideLoading();

        errorText.setText(getString(R.string.web_view_load_fail));
        reloadText.setVisibility(View.VISIBLE);

        fmErrorPage.setVisibility(View.VISIBLE);
        webView.setVisibility(View.INVISIBLE);
        DebugLog.d();
    }

    /**
     * Leaves the title alone while the error page is showing, or when the new title text appears
     * inside the page URL.
     */
    private void showTitleHint(String title) {
        if (fmErrorPage.getVisibility() == View.VISIBLE) {
            return;
        }

        if (getPageUrl().contains(title)) {
            return;
        }

        titleFragment.setTitle(title);
    }

    /**
     * Returns at once when the value or the target has reached 100. Otherwise it starts a
     * max-priority thread aimed at 100, or raises the target of the thread already running.
     */
    private void startProgress() {
        DebugLog.d();
        if (progressTarget.get() >= 100 || progressValue.get() >= 100) {
            return;
        }

        if (progressThread == null || progressThread.isInterrupted()) {
            progressThread = new ProgressThread();
            progressThread.setPriority(Thread.MAX_PRIORITY);
            progressTarget.set(100);
            progressThread.start();
        } else {
            progressTarget.set(100);
        }
    }

    /**
     * The OK button has no click listener and only closes the dialog. The given listener runs when
     * the dialog is dismissed, and touching outside does not close it.
     */
    private void showAlert(final String message, final DialogInterface.OnDismissListener listener) {
        AlertDialog.Builder builder = new AlertDialog.Builder(WebViewBaseSlidingMenuActivity.this).setPositiveButton(
                getString(R.string.button_ok), null)
                .setTitle(getString(R.string.title_hint)).setMessage(message);
        Dialog dlg = builder.create();
        dlg.setCanceledOnTouchOutside(false);
        dlg.setOnDismissListener(listener);
        dlg.show();
    }
}
