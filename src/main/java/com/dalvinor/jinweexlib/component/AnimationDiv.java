/*
 * A Weex div that runs a one-shot property animation described by JSON in its "animation"
 * attribute. setAnimation() stores the JSON and onFinishLayout() records the first layout;
 * whichever of the two comes second calls applyPendingAnimation(). That method parses the JSON
 * into a WXAnimationBean against the current layout size and passes it to startAnimation().
 * startAnimation() builds an ObjectAnimator from the bean's property holders, plus optional
 * background-colour and width/height changes, picks an interpolator, and on end fires
 * animateFinish. The stored JSON is cleared after each attempt, so each value runs at most once.
 */
package com.dalvinor.jinweexlib.component;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ArgbEvaluator;
import android.animation.IntEvaluator;
import android.animation.ObjectAnimator;
import android.animation.PropertyValuesHolder;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.alibaba.fastjson.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXEvent;
import org.apache.weex.ui.ComponentCreator;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.animation.BackgroundColorProperty;
import org.apache.weex.ui.animation.WXAnimationBean;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXDiv;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.ui.view.WXFrameLayout;
import org.apache.weex.ui.view.border.BorderDrawable;
import org.apache.weex.utils.SingleFunctionParser;
import org.apache.weex.utils.WXLogUtils;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class AnimationDiv extends WXDiv {

    /**
     * Pending animation JSON; null when nothing is waiting to run.
     */
    private String animationJson = null;
    /**
     * Set at the first onFinishLayout and never reset here, so later attribute values start at
     * once.
     */
    private boolean layoutFinished = false;

    /**
     * Animates width and height by rewriting the view's LayoutParams on every frame, rather than
     * through property holders.
     */
    public class DimensionUpdateListener implements
            ValueAnimator.AnimatorUpdateListener {
        private View targetView;
        private IntEvaluator evaluator;

        /**
         * Each range is (start, end) in pixels; a null range leaves that dimension alone.
         */
        android.support.v4.util.Pair<Integer, Integer> widthRange, heightRange;

        DimensionUpdateListener(@NonNull View view) {
            super();
            this.targetView = view;
            this.evaluator = new IntEvaluator();
        }

        private void setWidthRange(int start, int end) {
            this.widthRange = new android.support.v4.util.Pair<>(start, end);
        }

        private void setHeightRange(int start, int end) {
            this.heightRange = new android.support.v4.util.Pair<>(start, end);
        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
            if (targetView.getLayoutParams() != null) {
                ViewGroup.LayoutParams lp = targetView.getLayoutParams();
                // The animated fraction already includes the interpolator, so sizes follow the
                // same easing as the other properties. Example: a width range of 100 to 300 at
                // fraction 0.25 gives 100 + 0.25 × 200 = 150.
                float fraction = animation.getAnimatedFraction();

                int oldWidth = lp.width, oldHeight = lp.height;

                if (this.widthRange != null)
                    lp.width = evaluator.evaluate(
                            fraction,
                            this.widthRange.first, this.widthRange.second);
                if (this.heightRange != null)
                    lp.height = evaluator.evaluate(
                            fraction,
                            this.heightRange.first, this.heightRange.second);
                // Layout is requested only when the integer size actually changed, so frames that
                // repeat a value cost no layout pass.
                if (oldHeight != lp.height || oldWidth != lp.width)
                    targetView.requestLayout();
            }

        }
    }

    @Nullable
    private ObjectAnimator createAnimator(@NonNull WXAnimationBean animationBean,
            View target, int viewPortWidth) {
        if (target == null)
            return null;

        ObjectAnimator animator = null;

        WXAnimationBean.Style style = animationBean.styles;
        if (style != null) {
            List<PropertyValuesHolder> list = style.getHolders();
            if (!TextUtils.isEmpty(style.backgroundColor)) {
                BorderDrawable oldBackground = WXViewUtils
                        .getBorderDrawable(target);
                if (oldBackground != null) {
                    PropertyValuesHolder color = PropertyValuesHolder
                            .ofObject(new BackgroundColorProperty(),
                                    new ArgbEvaluator(),
                                    oldBackground.getColor(),
                                    WXResourceUtils
                                            .getColor(style.backgroundColor));
                    list.add(color);
                } else if (target.getBackground() instanceof ColorDrawable) {
                    PropertyValuesHolder color = PropertyValuesHolder
                            .ofObject(
                                    new BackgroundColorProperty(),
                                    new ArgbEvaluator(), ((ColorDrawable) target
                                            .getBackground()).getColor(),
                                    WXResourceUtils
                                            .getColor(style.backgroundColor));
                    list.add(color);
                }
            }

            if (style.getPivot() != null) {
                Pair<Float, Float> pair = style
                        .getPivot();
                target.setPivotX(pair.first);
                target.setPivotY(pair.second);
            }

            animator = ObjectAnimator
                    .ofPropertyValuesHolder(
                            target,
                            list.toArray(new PropertyValuesHolder[list.size()]));
            animator.setStartDelay(animationBean.delay);

            if (target.getLayoutParams() != null
                    && (!TextUtils.isEmpty(style.width)
                            || !TextUtils.isEmpty(style.height))) {
                DimensionUpdateListener dUl = new DimensionUpdateListener(
                        target);
                ViewGroup.LayoutParams layoutParams = target.getLayoutParams();
                if (!TextUtils.isEmpty(style.width)) {
                    int beginWidth = layoutParams.width, endWidth = (int) WXViewUtils
                            .getRealPxByWidth(
                                    WXUtils.getFloat(style.width),
                                    viewPortWidth);
                    dUl.setWidthRange(beginWidth, endWidth);
                }
                if (!TextUtils.isEmpty(style.height)) {
                    int beginHeight = layoutParams.height, endHeight = (int) WXViewUtils
                            .getRealPxByWidth(
                                    WXUtils.getFloat(style.height),
                                    viewPortWidth);
                    dUl.setHeightRange(beginHeight, endHeight);
                }
                animator.addUpdateListener(dUl);
            }
        }

        return animator;
    }

    /**
     * Maps the CSS keywords to Android interpolators and tries any other text as
     * cubic-bezier(x1,y1,x2,y2). It returns null for empty text, a function that does not match, a
     * parse error or a count other than four, and the animator then keeps ValueAnimator's default.
     */
    @Nullable
    private Interpolator createInterpolator(@NonNull WXAnimationBean wxAnimationBean) {
        String timeFunction = wxAnimationBean.timingFunction;
        if (!TextUtils.isEmpty(timeFunction)) {
            switch (timeFunction) {
            case "ease-in":
                return new AccelerateInterpolator();

            case "ease-out":
                return new DecelerateInterpolator();

            case "ease-in-out":
                return new AccelerateDecelerateInterpolator();

            case "linear":
                return new LinearInterpolator();

            default:
                // otherwise interpolation relies on a cubic-bezier parse
                try {
                    List<Float> list;
                    String input = wxAnimationBean.timingFunction;
                    // Each argument becomes a Float; a malformed number throws
                    // NumberFormatException, which the catch below absorbs.
                    SingleFunctionParser.FlatMapper<Float> mapper =
                            new SingleFunctionParser.FlatMapper<Float>() {
                                public Float map(String raw) {
                                    return Float.parseFloat(raw);
                                }
                            };
                    SingleFunctionParser<Float> parser = new SingleFunctionParser<>(input, mapper);
                    list = parser.parse("cubic-bezier");
                    // Example: "cubic-bezier(0.25,0.1,0.25,1)" yields four values and a path
                    // interpolator with control points (0.25,0.1) and (0.25,1).
                    if (list != null && list.size() == 4) {
                        return PathInterpolatorCompat.create(list.get(0), list.get(1),
                                list.get(2), list.get(3));
                    }

                } catch (RuntimeException e) {
                    // parse failed, ignored
                }
            }
        }

        return null;
    }

    /**
     * Returns null for JSON that fastjson cannot map or when styles.init throws; the exception is
     * only logged.
     */
    private WXAnimationBean parseAnimationBean(String animationJson) {
        WXAnimationBean animationBean = null;
        try {
            animationBean = JSONObject.parseObject(animationJson,
                    WXAnimationBean.class);
            if (animationBean != null && animationBean.styles != null) {
                // The current layout width and height go to styles.init together with
                // transformOrigin and transform. The bean therefore depends on the layout at parse
                // time, which is why parsing waits for the first layout.
                int pivotXInit = (int) getLayoutWidth();
                int pivotYInit = (int) getLayoutHeight();
                animationBean.styles.init(
                        animationBean.styles.transformOrigin,
                        animationBean.styles.transform,
                        pivotXInit,
                        pivotYInit,
                        this.getInstance().getInstanceViewPortWidth(),
                        this.getInstance());
            }

        } catch (RuntimeException e) {
            WXLogUtils.e("", e);
            return null;
        }
        return animationBean;
    }

    /**
     * Builds one ObjectAnimator on the host view and starts it. A RuntimeException while building
     * or starting is logged, and the animation is dropped without any animateFinish event.
     */
    public void startAnimation(WXSDKInstance instance,
            WXAnimationBean animationBean) {
        try {
            View target = this.getHostView();
            int viewPortWidth = instance.getInstanceViewPortWidth();

            ObjectAnimator animator = null;

            // Without a host view there is nothing to animate; the caller still clears the pending
            // JSON.
            if (target == null)
                return;

            WXAnimationBean.Style style = animationBean.styles;
            if (style != null) {
                List<PropertyValuesHolder> list = style.getHolders();
                // The colour animates from the border drawable's colour if there is one, else from
                // a plain ColorDrawable; with any other background, colour is not animated.
                if (!TextUtils.isEmpty(style.backgroundColor)) {
                    BorderDrawable oldBackground = WXViewUtils
                            .getBorderDrawable(target);
                    if (oldBackground != null) {
                        PropertyValuesHolder color = PropertyValuesHolder
                                .ofObject(new BackgroundColorProperty(),
                                        new ArgbEvaluator(),
                                        oldBackground.getColor(),
                                        WXResourceUtils.getColor(style.backgroundColor));
                        list.add(color);
                    } else if (target.getBackground() instanceof ColorDrawable) {
                        PropertyValuesHolder color = PropertyValuesHolder
                                .ofObject(
                                        new BackgroundColorProperty(),
                                        new ArgbEvaluator(), ((ColorDrawable) target
                                                .getBackground()).getColor(),
                                        WXResourceUtils
                                                .getColor(style.backgroundColor));
                        list.add(color);
                    }
                }

                // The pivot is set before the start so that scale and rotation use the origin
                // worked out in parseAnimationBean.
                if (style.getPivot() != null) {
                    Pair<Float, Float> pair = style
                            .getPivot();
                    target.setPivotX(pair.first);
                    target.setPivotY(pair.second);
                }

                animator = ObjectAnimator
                        .ofPropertyValuesHolder(
                                target,
                                list.toArray(new PropertyValuesHolder[list.size()]));
                // The delay, like the duration set below, is in milliseconds.
                animator.setStartDelay(animationBean.delay);

                // Width and height start from the current LayoutParams values. Both target values
                // are converted with getRealPxByWidth, so height is also scaled against the
                // viewport width.
                if (target.getLayoutParams() != null
                        && (!TextUtils.isEmpty(style.width)
                                || !TextUtils.isEmpty(style.height))) {
                    DimensionUpdateListener dUl = new DimensionUpdateListener(
                            target);
                    ViewGroup.LayoutParams layoutParams = target
                            .getLayoutParams();
                    if (!TextUtils.isEmpty(style.width)) {
                        int beginWidth = layoutParams.width, endWidth = (int) WXViewUtils
                                .getRealPxByWidth(
                                        WXUtils.getFloat(style.width),
                                        viewPortWidth);
                        dUl.setWidthRange(beginWidth, endWidth);
                    }
                    if (!TextUtils.isEmpty(style.height)) {
                        int beginHeight = layoutParams.height, endHeight = (int) WXViewUtils
                                .getRealPxByWidth(
                                        WXUtils.getFloat(style.height),
                                        viewPortWidth);
                        dUl.setHeightRange(beginHeight, endHeight);
                    }
                    animator.addUpdateListener(dUl);
                }
            }

            // The animator stays null when the bean has no styles, and then nothing runs.
            if (animator != null) {
                // Below API 18 the view is given a hardware layer for the run, and it goes back to
                // no layer in onAnimationEnd.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                    this.getHostView().setLayerType(View.LAYER_TYPE_HARDWARE,
                            null);
                }

                Interpolator interpolator = createInterpolator(animationBean);
                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2
                                && AnimationDiv.this.getHostView() != null) {
                            AnimationDiv.this.getHostView().setLayerType(View.LAYER_TYPE_NONE,
                                    null);
                        }
                        // animateFinish is sent only if the template listens for it. It carries
                        // result SUCCESS and a DOM change setting the animation attribute to "".
                        // onAnimationEnd also runs after a cancel, so that case reports SUCCESS as
                        // well.
                        WXEvent wxEvent = AnimationDiv.this.getEvents();
                        String ref = AnimationDiv.this.getRef();
                        if (wxEvent.contains("animateFinish")) {
                            JSONObject resultInfo = new JSONObject();
                            resultInfo.put("result", "SUCCESS");
                            Map<String, Object> domChanges = new HashMap<String, Object>();
                            Map<String, String> attrsChanges = new HashMap<String, String>();
                            attrsChanges.put("animation", "");
                            domChanges.put("attrs", attrsChanges);
                            AnimationDiv.this.getInstance().fireEvent(ref, "animateFinish", resultInfo, domChanges);
                        }
                    }

                });

                // Set only when createInterpolator recognised the timing function.
                if (interpolator != null)
                    animator.setInterpolator(interpolator);
                animator.setDuration(animationBean.duration);
                animator.start();
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
            WXLogUtils.e("", e);
        }
    }

    public AnimationDiv(WXSDKInstance instance, WXVContainer parent,
            BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    public AnimationDiv(WXSDKInstance instance, WXVContainer parent, String instanceId,
            boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, instanceId, isLazy, basicComponentData);
    }

    @Override
    protected WXFrameLayout initComponentHostView(@NonNull Context context) {

        return super.initComponentHostView(context);
    }

    /**
     * Only the first completed layout can start a stored animation; later layouts just reach the
     * superclass.
     */
    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        if (!this.layoutFinished) {
            this.layoutFinished = true;
            if (this.animationJson != null)
                this.applyPendingAnimation();
        }
    }

    /**
     * Before the first layout the value only waits, and a second value set in that time replaces
     * the first; after the first layout, each new value starts at once.
     */
    @WXComponentProp(name = "animation")
    public void setAnimation(String input) {
        this.animationJson = input;
        if (this.layoutFinished)
            this.applyPendingAnimation();
    }

    /**
     * Clears the JSON even when parsing fails, so each value is attempted once.
     */
    private void applyPendingAnimation() {
        WXAnimationBean animationBean = this
                .parseAnimationBean(this.animationJson);
        if (animationBean != null)
            this.startAnimation(this.getInstance(), animationBean);
        this.animationJson = null;
    }

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
    }

    /**
     * Builds an AnimationDiv through the three-argument constructor.
     */
    public static class Ceator implements ComponentCreator {
        public WXComponent createInstance(WXSDKInstance instance,
                WXVContainer parent, BasicComponentData basicComponentData) {
            return new AnimationDiv(instance, parent, basicComponentData);
        }
    }

}
