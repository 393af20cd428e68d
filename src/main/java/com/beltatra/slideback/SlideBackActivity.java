/*
 * Wraps an activity's content in a SlideFrameLayout so the page can be dragged away to go back,
 * while the previous activity's content is drawn shifted behind it. The previous activity is found
 * through ActivityStack and cached; if it implements CallbacksSetter, it reports its destruction
 * back here so the cache moves to the next one down or sliding is disabled. Slide progress arrives
 * through onSlide, which moves the background content and, after a full slide, finishes this
 * activity without an exit animation.
 */
package com.beltatra.slideback;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;

import com.beltatra.banbi.R;

public class SlideBackActivity extends AppCompatActivity implements SlideFrameLayout.SlideListener {
    /**
     * Negative offset of the background content when a slide starts, a third of the screen width.
     */
    private float startTranslation;
    private SlideFrameLayout slideLayout;

    /**
     * Turned off for good when no previous activity content exists at setContentView time.
     */
    private boolean canSlide = true;
    private boolean contentMoves = true;
    /**
     * True only while slide progress is strictly between 0 and 1; finish() is ignored meanwhile.
     */
    private boolean sliding = false;
    /**
     * Cleared once a stack lookup finds nothing.
     */
    private boolean searchPrevious = true;
    private boolean slidOut = false;
    private Activity previousActivity;
    private Application.ActivityLifecycleCallbacks lifecycleCallbacks = new ActivityLifecycleAdapter() {
        @Override
        public final void onActivityDestroyed(Activity activity) {
            super.onActivityDestroyed(activity);
            // The destroyed activity's hooks are cleared before looking up a replacement, and
            // sliding is disabled when there is none.
            if (activity == SlideBackActivity.this.previousActivity) {
                SlideBackActivity.this.clearPrevious();
                SlideBackActivity.this.previousActivity = SlideBackActivity.this.findPreviousActivity();
                if (SlideBackActivity.this.previousActivity == null) {
                    SlideBackActivity.this.searchPrevious = false;
                    disableSlide();
                }
            }
        }
    };
    private Runnable finishRunnable = new Runnable() {
        public final void run() {
            finishNoAnimation();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        // With no previous content to show behind the page, sliding is disabled and the layout is
        // set normally.
        if (canSlide && getRootContent() == null) {
            canSlide = false;
        }
        if (canSlide) {
            // the previous content starts shifted left by a third of the screen width
            startTranslation = (float) getResources().getDisplayMetrics().widthPixels * -0.33333334f;
            slideLayout = new SlideFrameLayout(this);
            SlideFrameLayout.LayoutParams layoutParams = new SlideFrameLayout.LayoutParams((byte) 0);
            View inflate = LayoutInflater.from(this).inflate(layoutResID, null);
            slideLayout.addView(inflate, layoutParams);
            slideLayout.setShadowResource(R.drawable.sliding_back_shadow);
            slideLayout.slideEnabled = canSlide;
            slideLayout.slideListener = this;
            super.setContentView(slideLayout);
            return;
        }
        super.setContentView(layoutResID);
    }
    @Override
    public void setContentView(View view) {
        if (canSlide && getRootContent() == null) {
            canSlide = false;
        }
        if (canSlide) {
            // Same wrapping as the layout-id variant, with the given view as the sliding child;
            // e.g. a 1080-pixel-wide screen starts the background at -360.
            startTranslation = (float) getResources().getDisplayMetrics().widthPixels * -0.33333334f;
            slideLayout = new SlideFrameLayout(this);
            slideLayout.addView(view, new SlideFrameLayout.LayoutParams((byte) 0));
            slideLayout.setShadowResource(R.drawable.sliding_back_shadow);
            slideLayout.slideEnabled = canSlide;
            slideLayout.slideListener = this;
            super.setContentView(slideLayout);
            return;
        }
        super.setContentView(view);
    }

    @Override
    public final void onSlide(float f) {
        // At 0 or below the slide is back at rest and the background returns to 0.
        if (f <= 0.0f) {
            sliding = false;
            translateContent(0.0f);
        } else if (f < 1.0f) {
            sliding = true;
            // The background moves from startTranslation toward 0; e.g. f = 0.25 with
            // startTranslation -360 gives (1 - 0.25) * -360 = -270.
            translateContent((1.0f - f) * startTranslation);
        } else {
            // A full slide resets the background and schedules finishing 500 ms later, unless
            // onSlideReleased finishes sooner.
            sliding = false;
            translateContent(0.0f);
            slidOut = true;
            this.slideLayout.postDelayed(finishRunnable, 500);
        }
    }

    @Override
    public final void onSlideReleased(boolean z) {
        // After a full slide, a release reporting false cancels the pending finish and finishes at
        // once.
        if (slidOut && !z) {
            this.slideLayout.removeCallbacks(finishRunnable);
            finishNoAnimation();
        }
    }

    @Override
    public void finish() {
        // Calls during a slide are dropped so the page stays until the slide ends.
        if (!sliding) {
            super.finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Detaches the callbacks from the previous activity so it no longer reports to this one.
        clearPrevious();
    }
    private void setShadowResource(int res) {
        if (this.slideLayout != null) {
            this.slideLayout.setShadowResource(res);
        }
    }
    private boolean canSlide() {
        return this.canSlide;
    }

    public final void disableSlide() {
        this.canSlide = false;
        if (this.slideLayout != null) {
            this.slideLayout.slideEnabled = false;
        }
    }
	private void setContentMoves(boolean z) {
        this.contentMoves = z;
	}
    /**
     * overridePendingTransition(0, 0) right after finish() suppresses the exit animation.
     */
    private void finishNoAnimation() {
        finish();
        overridePendingTransition(0, 0);
    }
    private View getRootContent() {
        Activity findPreviousActivity = findPreviousActivity();
        return findPreviousActivity != null ? findPreviousActivity.findViewById(android.R.id.content) : null;
    }

    private Activity findPreviousActivity() {
        Activity activity;
        // A cached activity that is finishing is dropped and treated as missing.
        if (this.previousActivity == null || !this.previousActivity.isFinishing()) {
            activity = this.previousActivity;
        } else {
            this.previousActivity = null;
            activity = null;
        }
        // Once searching is off, the cached result, possibly null, is returned without consulting
        // the stack.
        if (activity != null || !this.searchPrevious) {
            return activity;
        }
        activity = ActivityStack.getPreviousActivity(this);
        this.previousActivity = activity;
        if (activity == null) {
            this.searchPrevious = false;
        }
        // Only a CallbacksSetter can report its destruction back; others are cached without that
        // hook.
        if (!(activity instanceof CallbacksSetter)) {
            return activity;
        }
        ((CallbacksSetter) activity).setLifecycleCallbacks(this.lifecycleCallbacks);
        return activity;
    }
    private void translateContent(float f) {
        View rootContent = getRootContent();
        // Without previous content the layout stops sliding, though the canSlide field is left
        // unchanged.
        if (rootContent == null) {
            this.slideLayout.slideEnabled = false;
            return;
        }
        if (!(rootContent == null || this.slideLayout == null)) {
            if (!contentMoves) {
                f = 0.0f;
            }
            // show the previous activity's content shifted behind the sliding page
            SlideFrameLayout layout = this.slideLayout;
            if (layout.previousContentView != null) {
                layout.previousContentView.content = rootContent;
                layout.previousContentView.invalidate();
                layout.previousContentView.setTranslationX(f);
            }
        }
    }

    private void onPreviousDestroyed(Activity previousActivity) {
        if (previousActivity == this.previousActivity) {
            clearPrevious();
            this.previousActivity = findPreviousActivity();
            if (this.previousActivity == null) {
                this.searchPrevious = false;
                disableSlide();
            }
        }
    }

    /**
     * Hooks are removed before the reference is dropped so a later destruction of that activity no
     * longer calls into this page.
     */
    private void clearPrevious() {
        if (this.previousActivity != null && (this.previousActivity instanceof CallbacksSetter)) {
            ((CallbacksSetter) this.previousActivity).setLifecycleCallbacks(null);
        }
        this.previousActivity = null;
    }
}
