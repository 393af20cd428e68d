/*
 * Lets an activity receive the lifecycle callbacks it should report to.
 */
package com.dalvinor.jinweexlib.slideback;

import android.app.Application;

public interface LifecycleCallbackTarget
{
    /**
     * 绑定生命周期类
     */
    void setLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks);
}
