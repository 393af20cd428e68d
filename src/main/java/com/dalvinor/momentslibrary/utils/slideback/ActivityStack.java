package com.dalvinor.momentslibrary.utils.slideback;

import android.app.Activity;

import java.util.LinkedList;

/**
 * The moments library's stack of live activities, in the order they were created. The host
 * pushes each activity when it is created and removes it when it is destroyed.
 */
public final class ActivityStack {
    private static final LinkedList<Activity> activities = new LinkedList<Activity>();

    /**
     * Pushes the activity; one already on the stack moves to the top.
     */
    public static synchronized void onCreate(Activity activity) {
        activities.remove(activity);
        activities.add(activity);
    }

    public static synchronized void onDestroy(Activity activity) {
        activities.remove(activity);
    }
}
