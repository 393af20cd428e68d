/*
 * Keeps one process-wide list of activities, oldest first and newest last. pushActivity removes
 * any earlier entry before appending, so each activity appears at most once. removeActivity drops
 * an entry, and getPreviousActivity returns the entry just below a given one. Only the methods
 * that change or copy the list synchronize on the class.
 */
package com.dalvinor.jinweexlib.slideback;

import android.app.Activity;

import java.util.LinkedList;

/**
 * 活动栈
 */
public final class ActivityStack {

	private static final String TAG = "BaseActivity";
	/**
	 * 调试模式
	 */
	private static final boolean DEBUG = false;
	/**
	 * 缓存栈
	 */
	private static LinkedList<Activity> activities;

	static {
		activities = new LinkedList<Activity>();
	}

	/**
	 * The scan runs from the top; because pushing keeps each activity once, at most one index
	 * matches. The result is null if the activity is absent or sits at index 0.
	 */
	public static Activity getPreviousActivity(Activity currActivity)
	{
		LinkedList<Activity> activies = ActivityStack.activities;
		int size = activies.size();
		Activity previousActivity = null;

		for (int i = size - 1; i >= 0; i --) {
			Activity activity = activies.get(i);
			if (activity == currActivity) {
				// Get Previous Activity
				int previousIndex = i - 1;

				if (previousIndex >= 0) {
					previousActivity = activies.get(previousIndex);
				}
			}
		}

		return previousActivity;
	}

	/**
	 * 清除所有的活动
	 */
	private synchronized static void finishAll() {
		int count = activities.size();

		if (count > 0) {
			// Finishing works on a copied array, so later changes to the list do not disturb this
			// loop.
			Activity[] values = new Activity[count];
			activities.toArray(values);

			for (int i = 0; i < count; i++) {
				values[i].finish();
			}
		}
	}

	/**
	 * 移除活动
	 * 
	 * @param activity
	 *            活动
	 */
	public synchronized static void removeActivity(Activity activity) {
		activities.remove(activity);
	}

	/**
	 * 获取所有活动
	 * 
	 * @return 活动的数组
	 */
	private synchronized static Activity[] getActivities() {
		Activity[] ret = new Activity[activities.size()];

		return activities.toArray(ret);
	}

	private static void reserved() {
	}

	/**
	 * 推入活动
	 * 
	 * @param activity
	 *            活动
	 */
	public synchronized static void pushActivity(Activity activity) {
		activities.remove(activity);

		activities.add(activity);
	}
}
