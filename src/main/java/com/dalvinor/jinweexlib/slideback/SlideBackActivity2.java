/*
 * An AppCompatActivity that stores callbacks handed to it through LifecycleCallbackTarget and
 * reports only its own destruction to them.
 */
package com.dalvinor.jinweexlib.slideback;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

public final class SlideBackActivity2 extends AppCompatActivity implements LifecycleCallbackTarget
{
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @Override
    public final void setLifecycleCallbacks(Application.ActivityLifecycleCallbacks callbacks) {
        this.lifecycleCallbacks = callbacks;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();

        // Nothing is reported if no callbacks were set, and the report comes after super.onDestroy
        // has run.
        if (lifecycleCallbacks != null)
        {
            lifecycleCallbacks.onActivityDestroyed(this);
        }
    }
}
