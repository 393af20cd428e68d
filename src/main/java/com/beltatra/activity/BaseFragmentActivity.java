/*
 * Base activity that connects each screen to a shared core service, a broadcast receiver, a
 * delayed callback and a keyboard-height popup, leaving subclasses to supply the intent filter,
 * the broadcast handling and the delayed-task body. onStart registers the service listener with
 * the ServiceConnector singleton and registers the receiver when its filter has actions, and
 * onStop undoes both and clears the service reference. scheduleTask lazily builds one DebounceTask
 * whose trigger calls onDelayedTask unless the activity was destroyed. When the Weex full-screen
 * mode is on, showPopupWindow creates a KeyboardHeightProvider and onKeyboardHeightChanged shrinks
 * the content view by the reported keyboard height.
 */
package com.beltatra.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.beltatra.service.CoreService;
import com.beltatra.service.ServiceConnector;
import com.beltatra.slideback.SlideBackActivity;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.util.KeyboardHeightListener;
import com.beltatra.util.KeyboardHeightProvider;
import com.beltatra.util.StatusBarUtil;
import com.beltatra.utils.DebounceTask;
import com.beltatra.utils.DebugLog;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;

import java.util.ArrayList;

public abstract class BaseFragmentActivity extends SlideBackActivity implements
        KeyboardHeightListener {
    private BroadcastReceiver receiver;
    private IntentFilter intentFilter;
    public static Handler handler = new Handler();

    /**
     * Non-null only between the listener's onConnected and onDisconnected calls, so subclasses
     * must null-check it, for example in onCreate, which runs before onStart has connected
     * anything.
     */
    protected CoreService.CoreBinder service;
    private DebounceTask delayedTask;

    public interface TouchListener {
        public boolean handleTouch(MotionEvent ev);
    }

    public ArrayList<TouchListener> touchListeners = new ArrayList<>(2);

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Every listener sees each event, but its boolean result is ignored and the event always
        // goes on to super.dispatchTouchEvent, so listeners can observe touches but not consume
        // them; null entries are skipped.
        for (TouchListener touchListener : touchListeners) {
            if (touchListener != null) {
                touchListener.handleTouch(ev);
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    private void addTouchListener(TouchListener l) {
        touchListeners.add(l);
    }

    private void removeTouchListener(TouchListener l) { touchListeners.remove(l); }

    //enable service binding, receivers
    protected boolean bindServiceEnabled = true;
    protected boolean receiverEnabled = true;

    /**
     * Default delayed task executes in this delay
     */
    protected int defaultDelay = 200;

    /**
     * This one instance is the key for the connector's listener list: onStart adds it and onStop
     * removes it, and both contains checks rely on it being the same object.
     */
    private ServiceConnector.ServiceListener serviceListener = new ServiceConnector.ServiceListener() {

        @Override
        public final void onConnected(CoreService.CoreBinder binder) {
            service = binder;
            BaseFragmentActivity.this.onCoreServiceConnected();
        }

        @Override
        public final void onDisconnected() {
            service = null;
            BaseFragmentActivity.this.onCoreServiceDisconnected();
        }
    };

    /**
     * Builds the filter once and lets the subclass fill it, then builds the receiver once; it
     * follows the same steps as the inline block in onStart.
     */
    private void registerBroadcastReceiver() {
        if (!receiverEnabled)
            return;

        if (intentFilter == null) {
            intentFilter = new IntentFilter();
            configureIntentFilter(intentFilter);
        }

        if (receiver == null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    handleBroadcast(intent);
                }
            };
        }

        // With no actions the receiver is dropped, which also makes onStop's receiver != null
        // check skip unregisterReceiver.
        if (intentFilter.countActions() > 0)
            registerReceiver(receiver, intentFilter);
        else
            receiver = null;
    }

    private void unregisterBroadcastReceiver() {
        if (receiver != null) {
            unregisterReceiver(receiver);
        }
    }

    //override this and register filters
    protected abstract void configureIntentFilter(IntentFilter intentFilter);

    //override this and handle the received broadcast
    protected abstract void handleBroadcast(Intent intent);

    //called when the scheduled delayed task fires
    protected abstract void onDelayedTask();

    //called when the core service is connected
    public void onCoreServiceConnected() {
    }

    //called when the core service is disconnected
    public void onCoreServiceDisconnected() {
    }

    /**
     * Does nothing when no task has ever been scheduled.
     */
    public final void cancelScheduledTask() {
        if (delayedTask != null) {
            delayedTask.cancel();
        }
    }

    public final void scheduleDefaultTask() {
        scheduleTask(defaultDelay);
    }

    /**
     * Every call reuses the same DebounceTask instance and only passes the new delay to schedule;
     * scheduleDefaultTask passes defaultDelay, 200 unless a subclass changes it.
     */
    public final void scheduleTask(int delay) {
        if (delayedTask == null) {
            delayedTask = new DebounceTask() {
                @Override
                protected final void onTriggered() {
                    // Guards against the task firing after onDestroy; cancelScheduledTask also cancels
                    // it there.
                    if (!destroyed)
                        BaseFragmentActivity.this.onDelayedTask();
                }
            };
        }
        delayedTask.schedule(delay);
    }

    /**
     * Called before super.onCreate by screens that start or float over a task: they have no page
     * to slide back to, so sliding is off before the window is built.
     */
    protected final void initWindow() {
        disableSlide();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        new StringBuilder().append(getClass().getName()).append(" onCreate");
        DebugLog.d();
        super.onCreate(savedInstanceState);
        // If fullScreen is already true here, enableFullScreen is called with false and the status
        // bar is updated at once; otherwise the result of enableFullScreen(this, true) becomes the
        // flag.
        if (fullScreen) {
            FullScreenUtils.enableFullScreen(this, false);
            toggleFullScreen();
        } else {
            fullScreen = FullScreenUtils.enableFullScreen(this, true);
        }
    }

    private boolean autoFullScreen = true;

    private boolean getAutoFullScreen() {
        return autoFullScreen;
    }
    private void setAutoFullScreen(boolean autoFullScreen) { this.autoFullScreen = autoFullScreen; }

    boolean fullScreen = false;
    private boolean getFullScreen() {
        return fullScreen;
    }
    private void setFullScreen(boolean value) {fullScreen = value;}
    /**
     * Only sets the status bar dark mode to the opposite of fullScreen, and only when the Weex
     * full-screen mode is on: fullScreen true gives dark mode false.
     */
    public final void toggleFullScreen() {
        boolean full = fullScreen;
        if (JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            StatusBarUtil.setStatusBarDarkMode(this, !full);
        }
    }

    private boolean started = false;

    @Override
    protected void onStart() {
        super.onStart();

        if (bindServiceEnabled) {
            ServiceConnector connector = ServiceConnector.getInstance(getApplication());
            ServiceConnector.ServiceListener listener = this.serviceListener;
            // The contains check keeps the listener from being added twice when onStart runs again
            // without a matching onStop.
            if (!connector.listeners.contains(listener)) {
                connector.listeners.add(listener);
            }
            // notify at once when already connected, otherwise start binding (a bind still
            // pending tells the listener once connected)
            if (connector.bound && ServiceConnector.binder != null) {
                listener.onConnected(ServiceConnector.binder);
            } else {
                connector.ensureServiceRunning();
            }
        }

        if (receiverEnabled) {
            if (intentFilter == null) {
                intentFilter = new IntentFilter();
                configureIntentFilter(intentFilter);
            }

            if (receiver == null) {
                receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        handleBroadcast(intent);
                    }
                };
            }

            // The receiver is not nulled after unregistering in onStop, so a later onStart reuses
            // it and registers it again.
            if (intentFilter.countActions() > 0)
                registerReceiver(receiver, intentFilter);
            else
                receiver = null;
        }

        new StringBuilder().append(getClass().getName()).append(" onStart");
        DebugLog.d();

        started = true;

        // The toggle runs 800 ms later; if onStop ran in between, started is false and the toggle
        // is skipped.
        if (autoFullScreen) {
            new Handler().postDelayed(new Runnable() {
                @Override
                public final void run() {
                    if (started)
                        toggleFullScreen();
                }
            }, 800L);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (bindServiceEnabled) {
            ServiceConnector connector = ServiceConnector.getInstance(getApplication());
            ServiceConnector.ServiceListener listener = this.serviceListener;
            // onDisconnected runs only if the listener was still registered, so service is cleared
            // and onCoreServiceDisconnected runs at most once per onStart.
            if (connector.listeners.contains(listener)) {
                connector.listeners.remove(listener);
                listener.onDisconnected();
            }
        }

        // Unregisters only when a receiver was actually built and kept, which an empty filter
        // prevents.
        if (receiver != null)
            unregisterReceiver(receiver);

        started = false;
    }

    @Override
    protected void onPause() {
        super.onPause();
        // The provider's observer points at this activity only between onResume and onPause, and
        // onDestroy clears it as well.
        if (popup != null)
            popup.observer = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (popup != null)
            popup.observer = this;
    }

    private boolean destroyed = false;
    private KeyboardHeightProvider popup;
    private ViewGroup rootView;
    private View contentView;
    @Override
    protected void onDestroy() {
        new StringBuilder().append(getClass().getName()).append(" onDestroy");
        DebugLog.d();
        super.onDestroy();
        // The task is cancelled and destroyed is then set, so a trigger that still arrives finds
        // destroyed true and skips onDelayedTask.
        cancelScheduledTask();
        destroyed = true;
        if (popup != null) {
            popup.observer = null;
            popup.dismiss();
        }
    }

    /**
     * Returns early when the full-screen mode is off; otherwise the views are stored before the
     * destroyed check, so onKeyboardHeightChanged can use them later.
     */
    protected final void showPopupWindow(ViewGroup srcView, View contentView) {
        if (!JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            return;
        }

        this.rootView = srcView;
        this.contentView = contentView;

        if (destroyed) {
            return;
        }

        // Each call replaces popup with a new provider, and the posted runnable reads the field
        // only when it runs, so it shows whichever provider is current after the 300 ms delay.
        popup = new KeyboardHeightProvider(this);
        srcView.postDelayed(new Runnable() {
            @Override
            public final void run() {
                KeyboardHeightProvider provider = popup;
                // show only once the anchor view is attached to a window
                if (!provider.isShowing() && provider.anchorView.getWindowToken() != null) {
                    provider.setBackgroundDrawable(new ColorDrawable(-65536));
                    provider.showAtLocation(provider.anchorView, 0, 0, 0);
                }
            }
        }, 300L);

    }

    protected int keyboardHeight = 0;
    @Override
    public final void onKeyboardHeightChanged(int height, int orientation) {
        // The height is stored even when the mode is off, so subclasses can always read the last
        // reported value.
        keyboardHeight = height;
        if (!JINWeexSDKEngine.isEnableFullScreenMode(this)) {
            return;
        }

        String orientationString = orientation == Configuration.ORIENTATION_PORTRAIT ? "portrait" : "landscape";
        getClass().getName();
        new StringBuilder("onKeyboardHeightChanged in pixels: ").append(height).append(" ").append(orientationString);
        // rootView and contentView must already be set by showPopupWindow. For example, a root
        // 2000 px tall with an 800 px keyboard gives content 1200 px, and a height of 0 or less
        // restores MATCH_PARENT.
        if (height > 0) {
            contentView.getLayoutParams().height = rootView.getHeight() - height;
        } else {
            contentView.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        // The LayoutParams are edited in place, and that alone does not re-measure anything, so a
        // layout pass is requested on the root.
        rootView.requestLayout();
    }


}
