/*
 * Shows at most one full-screen prompt as a translucent, non-cancelable dialog built from a
 * PromptConfig, and closes it on request or after a timeout. show always calls dismiss first, so
 * the dialog field and any pending dismissTask belong only to the newest prompt. The timer runs on
 * the Handler's thread.
 */
package com.dalvinor.jinweexlib.view.prompt;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalvinor.jinweexlib.componentView.LoadingView;

/**
 * Holds the one prompt on screen: showing a new one replaces it.
 */
public class PromptManager {
    private static PromptManager instance;

    /**
     * new Handler() binds to the looper of the thread that first calls getInstance, so the timed
     * dismiss runs on that thread.
     */
    private final Handler handler = new Handler();
    private Dialog dialog;
    private final Runnable dismissTask = new Runnable() {
        @Override
        public void run() {
            dismiss();
        }
    };

    public static synchronized PromptManager getInstance() {
        if (instance == null) {
            instance = new PromptManager();
        }
        return instance;
    }

    void show(Context context, PromptConfig config, int time) {
        // Cancels an earlier prompt's timer as well, so that timer cannot close this new prompt.
        dismiss();
        float density = context.getResources().getDisplayMetrics().density;
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setGravity(Gravity.CENTER);
        if (config.iconSize > 0) {
            LoadingView icon = new LoadingView(context);
            icon.setColor(config.textColor);
            // Converts dp to px, e.g. iconSize 36 at density 3 gives a 108 px square.
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams((int) (config.iconSize * density), (int) (config.iconSize * density));
            lp.bottomMargin = (int) (config.iconPadding * density);
            content.addView(icon, lp);
            icon.setAnimate(true);
        }
        if (!TextUtils.isEmpty(config.title)) {
            TextView title = new TextView(context);
            title.setText(config.title);
            title.setTextColor(config.titleColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_SP, config.textSize);
            title.setGravity(Gravity.CENTER);
            content.addView(title);
        }
        FrameLayout mask = new FrameLayout(context);
        mask.setBackgroundColor(config.maskColor);
        mask.addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        dialog = new Dialog(context, android.R.style.Theme_Translucent_NoTitleBar);
        dialog.setCancelable(false);
        dialog.setContentView(mask);
        Window window = dialog.getWindow();
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        View decor = window.getDecorView();
        int flags = decor.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE;
        // lightStatusBar true clears the light-status-bar flag so icons draw light over a dark
        // mask; false sets it for dark icons over a light mask.
        decor.setSystemUiVisibility(config.lightStatusBar ? flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR : flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        dialog.show();
        // A time of 0 or less posts nothing, so the prompt stays until dismiss is called.
        if (time > 0) {
            handler.postDelayed(dismissTask, time);
        }
    }

    public void dismiss() {
        // Runs before the null check, so a timer is cleared even when no dialog exists.
        handler.removeCallbacks(dismissTask);
        if (dialog != null) {
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
            // Setting the field to null makes a second dismiss do nothing.
            dialog = null;
        }
    }
}
