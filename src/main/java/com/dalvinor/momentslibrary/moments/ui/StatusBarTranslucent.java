package com.dalvinor.momentslibrary.moments.ui;

import android.app.Activity;
import android.view.WindowManager;

/**
 * Makes the activity's status bar translucent (Android 4.4), so the content is drawn under it.
 */
public final class StatusBarTranslucent {
    public StatusBarTranslucent(Activity activity) {
        activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
    }
}
