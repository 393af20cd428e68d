/*
 * Lets another component hand an activity lifecycle callbacks to report to.
 */
package com.beltatra.slideback;

import android.app.Application;

public interface CallbacksSetter {
    void setLifecycleCallbacks(Application.ActivityLifecycleCallbacks activityLifecycleCallbacks);
}
