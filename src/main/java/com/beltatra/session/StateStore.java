/*
 * Defines load, save and readiness operations against SharedPreferences and a Context, each
 * reporting its outcome as a boolean.
 */
package com.beltatra.session;

import android.content.Context;
import android.content.SharedPreferences;

public interface StateStore {
    boolean load(SharedPreferences prefes, Context context);

    boolean save(SharedPreferences prefes, Context context);

    boolean isReady(SharedPreferences prefes, Context context);
}
