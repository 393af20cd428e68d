/*
 * Records live activities in creation order in one static list, so a sliding page can find the
 * activity shown beneath it.
 */
package com.beltatra.slideback;

import android.app.Activity;

import java.util.LinkedList;

/**
 * Activity的堆栈，按照入栈的顺序记录Activity
 */
public final class ActivityStack {
	private static LinkedList<Activity> activityStack = new LinkedList<Activity>();



	/**
	 * Scans from the top for the given activity and returns the entry just below it; e.g. with [A,
	 * B, C] it returns B for C, and null for A or an unlisted activity.
	 */
	public static Activity getPreviousActivity(Activity ac) {
		// 查找指定Activity，返回栈中位于它下面的一个
		int count = ActivityStack.activityStack.size();
		Activity previous = null;
		for (int i = count - 1; i >= 0; --i) {
			Activity tmp = ActivityStack.activityStack.get(i);
			if (tmp == ac) {
				int below = i - 1;
				if (below >= 0) {
					previous = ActivityStack.activityStack.get(below);
				}
			}
		}
		return previous;
	}

	/**
	 * 删除堆栈中的指定Activity
	 */
	public static synchronized void onDestroy(Activity activity) {
		activityStack.remove(activity);
	}

	/**
	 * 添加Activity入栈
	 */
	public static synchronized void onCreate(Activity activity) {
		// Removing first moves a re-created activity to the top, so each appears at most once.
		activityStack.remove(activity);
		activityStack.add(activity);
	}


	// 结束所有Activity
	private static synchronized void finishAll() {
		int count = activityStack.size();
		if (count > 0) {
			// 创建一个数组，将栈的元素复制进去
			Activity[] acts = new Activity[count];
			activityStack.toArray(acts);
			for (int i = 0; i < count; i++) {
				acts[i].finish();
			}
		}
	}

	/**
	 * 获得堆栈中的全部元素
	 */
	private static synchronized Activity[] getActivities() {
		Activity[] acts = new Activity[activityStack.size()];
		return activityStack.toArray(acts);
	}
}
