package com.beltatra.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;

/**
 * Tracks the app's live activities (fed by the Application's lifecycle callbacks) and tells the
 * app when it goes to the background or comes back, by the broadcasts
 * "com.dalvinor.im.enterBackground" and "com.dalvinor.im.enterForeground".
 */
public final class AppLifecycleTracker {
    public static final String ACTION_ENTER_BACKGROUND = "com.dalvinor.im.enterBackground";
    public static final String ACTION_ENTER_FOREGROUND = "com.dalvinor.im.enterForeground";
    /** A pause not followed by a resume within this time means the app left the screen. */
    private static final long BACKGROUND_DELAY = 1000;

    private static AppLifecycleTracker instance;

    /** Created and not yet destroyed activities, oldest first. */
    public final ArrayList<Activity> activityStack = new ArrayList<>();

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean resumed;
    /** Until the first resume no screen is shown, as the notify client also assumes at its start. */
    private boolean background = true;

    private final Runnable backgroundCheck = new Runnable() {
        @Override
        public void run() {
            if (!resumed && !background) {
                background = true;
                context.sendBroadcast(new Intent(ACTION_ENTER_BACKGROUND));
            }
        }
    };

    private AppLifecycleTracker(Context context) {
        this.context = context;
    }

    public static synchronized AppLifecycleTracker getInstance(Context context) {
        if (instance == null) {
            instance = new AppLifecycleTracker(context.getApplicationContext());
        }
        return instance;
    }

    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        activityStack.add(activity);
    }

    public void onActivityResumed(Activity activity) {
        resumed = true;
        handler.removeCallbacks(backgroundCheck);
        if (background) {
            background = false;
            context.sendBroadcast(new Intent(ACTION_ENTER_FOREGROUND));
        }
    }

    public void onActivityPaused(Activity activity) {
        resumed = false;
        handler.removeCallbacks(backgroundCheck);
        handler.postDelayed(backgroundCheck, BACKGROUND_DELAY);
    }

    public void removeFromFinishList(Activity activity) {
        activityStack.remove(activity);
    }

    /**
     * Finishes every tracked activity, newest first.
     */
    public void finishAll() {
        for (int i = activityStack.size() - 1; i >= 0; i--) {
            activityStack.get(i).finish();
        }
        activityStack.clear();
    }
}
