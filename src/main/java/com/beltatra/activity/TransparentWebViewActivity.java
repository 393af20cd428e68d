/*
 * Shows a loading overlay with a spinning image over a web page whose size comes from the intent.
 * The overlay scales and fades in, then a close button slides up. The overlay fades out when a
 * "ready" broadcast arrives, or when a timeout fires if none does. Four flags link the entry
 * animation, exit requests and the exit itself. The exit runs only after the entry has finished,
 * only once it has been requested, and only once per entry. A "reload" broadcast resets the exit
 * flags and replays the entry.
 */
package com.beltatra.activity;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;

import com.beltatra.model.BroadcastActions;
import com.beltatra.utils.DebounceTask;

public class TransparentWebViewActivity extends WebViewBaseActivity {

    private FrameLayout loadView;
    private ImageView animateView;
    private ImageButton closeButton;
    private DebounceTask timeoutTimer;

    /**
     * entryStarted stops onStart from replaying the entry. entryAnimationDone and exitRequested
     * must both be true before the exit can run. exitStarted keeps the fade-out from running
     * twice.
     */
    private boolean entryStarted = false;
    private boolean entryAnimationDone = false;
    private boolean exitRequested = false;
    private boolean exitStarted = false;

    /**
     * Taken from System.nanoTime when the entry begins, and compared in startExitAnimation to time
     * the fade-out.
     */
    private long animationStartTime = 0;

    @Override
    protected final void configureIntentFilter(IntentFilter intentFilter) {

        intentFilter.addAction(BroadcastActions.popupWebViewReload());
        intentFilter.addAction(BroadcastActions.popupWebViewReady());
    }

    @Override
    protected final void handleBroadcast(Intent intent) {

        if (intent.getAction().equals(BroadcastActions.popupWebViewReload())) {
            // entryStarted is left true, so only this broadcast, and not onStart, can replay the
            // entry.
            exitRequested = false;
            exitStarted = false;
            loadView.setVisibility(View.VISIBLE);
            startEntryAnimation();
        }

        if (intent.getAction().equals(BroadcastActions.popupWebViewReady())) {

            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }

            // If the entry is still running, startExitAnimation returns at once. The close
            // button's end listener calls it again later, and it then proceeds.
            exitRequested = true;
            startExitAnimation();
        }
    }

    private void startExitAnimation() {

        if (!entryAnimationDone)
            return;

        if (!exitRequested)
            return;

        if (exitStarted)
            return;

        exitStarted = true;

        // The time left from a 500 ms window since the entry began, clamped at zero. For example,
        // 760 ms elapsed gives -260, which becomes 0.
        long offsetTime = 500 - (System.nanoTime() - animationStartTime) / 1000000;
        if (offsetTime < 0)
            offsetTime = 0;

        final long animationDuration = 350;

        AlphaAnimation anim = new AlphaAnimation(1f ,0);
        anim.setDuration(animationDuration);
        // The fade always waits its own 350 ms on top of that offset. With an offset of 0, it
        // starts after 350 ms and ends at 700 ms.
        anim.setStartOffset(offsetTime + animationDuration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            anim.setInterpolator(new FastOutSlowInInterpolator());
        }

        loadView.clearAnimation();
        loadView.setAnimation(anim);

        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

                // The page is told to show itself as soon as the overlay starts fading.
                Intent intent = new Intent(BroadcastActions.popupWebViewShow());
                sendBroadcast(intent);
            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // A view animation does not change visibility, so the overlay is hidden explicitly
                // once the fade completes.
                loadView.setVisibility(View.GONE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        anim.startNow();
    }

    private void startEntryAnimation() {

        entryStarted = true;
        animationStartTime = System.nanoTime();
        entryAnimationDone = false;

        final long animationDuration = 500;

        // Grows from 70% to full size around the overlay's centre while fading in over the same
        // 500 ms.
        ScaleAnimation scaleAnim = new ScaleAnimation(
                0.7f, 1.0f, 0.7f, 1.0f, Animation.RELATIVE_TO_SELF,
                0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        AlphaAnimation alphaAnim = new AlphaAnimation(0f ,1f);

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(scaleAnim);
        set.addAnimation(alphaAnim);
        set.setDuration(animationDuration);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            set.setInterpolator(new FastOutSlowInInterpolator());
        }

        loadView.setAnimation(set);

        set.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

                // Slides the close button up from one of its own heights below into place.
                TranslateAnimation transAnim = new TranslateAnimation(
                        Animation.RELATIVE_TO_SELF, 0.0f,Animation.RELATIVE_TO_SELF,0.0f,
                        Animation.RELATIVE_TO_SELF, 1.0f,Animation.RELATIVE_TO_SELF, 0.0f
                );

                AlphaAnimation alphaAnim = new AlphaAnimation(0.0f, 1.0f);

                AnimationSet closeAnimSet = new AnimationSet(true);
                closeAnimSet.addAnimation(transAnim);
                closeAnimSet.addAnimation(alphaAnim);
                // Keeps the button at its final position and opacity after the 260 ms (500 − 240)
                // animation ends.
                closeAnimSet.setFillAfter(true);
                closeAnimSet.setDuration(animationDuration - 240);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    closeAnimSet.setInterpolator(new FastOutSlowInInterpolator());
                }

                closeButton.clearAnimation();
                closeButton.setAnimation(closeAnimSet);

                closeAnimSet.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                        // The button starts INVISIBLE (set in initViews) and appears as the
                        // slide begins.
                        closeButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                        // The entry counts as done only when the button animation finishes. If a
                        // ready broadcast came earlier, the exit starts right here.
                        entryAnimationDone = true;
                        startExitAnimation();

                        // If no ready broadcast has arrived, a fallback is armed that requests the
                        // exit itself. A later ready broadcast cancels it.
                        if (exitRequested) {
                            return;
                        }

                        if (timeoutTimer != null) {
                            timeoutTimer.cancel();
                            timeoutTimer = null;
                        }

                        timeoutTimer = new DebounceTask() {
                            @Override
                            protected void onTriggered() {

                                exitRequested = true;
                                startExitAnimation();
                            }
                        };
                        timeoutTimer.schedule(8000);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                closeAnimSet.startNow();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });

        set.startNow();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        disableSlide();
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Cancelled so the fallback cannot start an animation on a destroyed activity.
        if (timeoutTimer != null) {
            timeoutTimer.cancel();
            timeoutTimer = null;
        }

        animateView.clearAnimation();
        loadView.setVisibility(View.GONE);
    }

    @Override
    public void finish() {
        super.finish();
    }

    @Override
    protected void onStart() {
        super.onStart();

        // onStart runs on every return to the foreground, and this guard limits the entry
        // animation and spinner to the first start.
        if (entryStarted) {
            return;
        }

        loadView.setVisibility(View.VISIBLE);

        startEntryAnimation();

        animateView.clearAnimation();

        RotateAnimation rotateAnimation = new RotateAnimation(
                0, 360,
                Animation.RELATIVE_TO_SELF, 0.5f,
                Animation.RELATIVE_TO_SELF, 0.5f);

        rotateAnimation.setDuration(1000);
        rotateAnimation.setInterpolator(new LinearInterpolator());
        rotateAnimation.setRepeatMode(RotateAnimation.RESTART);
        // One turn every 1000 ms, repeated enough times to look endless.
        rotateAnimation.setRepeatCount(999999999);

        animateView.setAnimation(rotateAnimation);
        rotateAnimation.startNow();
    }

    @Override
    protected final void initViews() {

        setContentView(R.layout.activity_transparent_web_view);

        // The page size comes from the "webViewWidth" and "webViewHeight" extras, and each falls
        // back to 0 when missing.
        int width = getIntent().getIntExtra("webViewWidth", 0);
        int height = getIntent().getIntExtra("webViewHeight", 0);

        FrameLayout frameLayout = findViewById(R.id.frameLayout);
        ViewGroup.LayoutParams frameLayoutParams = frameLayout.getLayoutParams();
        frameLayoutParams.width = width;
        frameLayoutParams.height = height;
        frameLayout.setLayoutParams(frameLayoutParams);

        loadView = findViewById(R.id.loadView);

        animateView = findViewById(R.id.animateView);

        closeButton = findViewById(R.id.imageButtonClose);
        // Hidden until its slide-in starts, so it never shows before the entry animation is done.
        closeButton.setVisibility(View.INVISIBLE);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                // Replaces the default closing transition so the activity fades out.
                overridePendingTransition(-1, R.anim.fade_out);
            }
        });
    }
}
