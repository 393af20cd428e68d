/*
 * An activity that reports its own destruction to whichever lifecycle callbacks were last set on
 * it, which a sliding page uses to learn that its previous activity is gone.
 */
package com.beltatra.slideback;

import android.app.Application;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

final class LifecycleActivity extends AppCompatActivity implements CallbacksSetter {
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks;

    @Override
    protected final void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    protected final void onDestroy() {
        super.onDestroy();
        // Stays null until a watcher sets it, so otherwise nothing is reported.
        if (this.lifecycleCallbacks != null) {
            this.lifecycleCallbacks.onActivityDestroyed(this);
        }
    }

    @Override
    public final void setLifecycleCallbacks(Application.ActivityLifecycleCallbacks activityLifecycleCallbacks) {
        this.lifecycleCallbacks = activityLifecycleCallbacks;
    }
}
