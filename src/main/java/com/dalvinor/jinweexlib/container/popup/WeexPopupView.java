/*
 * Shows a Weex page inside a dialog, either as a popover bubble with a tinted arrow pointing at an
 * anchor point, or as a window placed by gravity and margins. The constructor picks a theme and
 * creates a page presenter bound to this dialog. renderWeex starts loading, the presenter hands
 * back the page view through onWeexViewCreated, and onRenderSuccess calls show(), whose first run
 * triggers onCreate to build the layout around that stored view. A modal popup blocks cancelling
 * and instead sends a "clickoutside" event to the page on outside taps or Back. Dismissing closes
 * the page's database and container and destroys the presenter.
 */
package com.dalvinor.jinweexlib.container.popup;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.b.WeexHost;
import com.dalvinor.jinweexlib.b.WeexPageImpl;
import com.dalvinor.jinweexlib.container.WeexContainer;
import com.dalvinor.jinweexlib.module.WeexDatabaseModule;
import com.dalvinor.jinweexlib.module.WeexNavigatorModule;
import com.dalvinor.jinweexlib.sdk.JINWeexSDKEngine;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.beltatra.utils.DensityUtils;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.bridge.WXBridgeManager;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

/**
 * Acts as the presenter's render callback and as a container the page can close.
 */
public class WeexPopupView extends Dialog implements WeexHost.RenderCallback, WeexContainer {

    /**
     * Kept apart from getContext() because it is passed to the presenter for rendering and cast to
     * Activity when an anchored popup gets a positive view_y.
     */
    private Context context;

    /**
     * Set to null on dismiss; every use checks for null first.
     */
    private WeexHost.WeexPage presenter;

    private JSONObject params;

    /**
     * Instance of the page that opened the popup, or null; supplies the viewport width and
     * rewrites the URL.
     */
    private WXSDKInstance instance;

    /**
     * Must be set by onWeexViewCreated before onCreate runs, because both layout branches add it
     * to a parent.
     */
    private View weexView;

    /**
     * Chooses between the arrow-bubble layout and the gravity-placed layout in onCreate.
     */
    private boolean anchored;


    private FrameLayout contentLayout;

    /**
     * Only the non-anchored branch of onCreate sets this from the "modal" param; anchored popups
     * keep false.
     */
    private boolean modal;

    public WeexPopupView(Context context, JSONObject params, WXSDKInstance instance, boolean anchored) {
        // The dim style is used only when "dark-background" is present and true.
        super(context, params.containsKey("dark-background") && params.getBoolean("dark-background") ? R.style.JINWeexPopupDimDialog : R.style.JINWeexPopupDialog);
        this.context = context;
        this.params = params;
        this.instance = instance;
        this.anchored = anchored;
        presenter = new WeexPageImpl(this);
    }


    /**
     * Does nothing for non-modal popups, because those are simply cancelled by the outside touch.
     * The event goes to the root component with no payload.
     */
    private void fireClickOutside() {
        if (modal && presenter != null) {
            WXComponent component = presenter.getInstance().getRootComponent();
            if (component != null) {
                WXBridgeManager.getInstance().fireEvent(presenter.getInstanceId(), component.getRef(), "clickoutside", null, null);
            }
        }
    }

    /**
     * Event coordinates are relative to the decor view, and a slop band around it still counts as
     * inside. With a width of 300 and a slop of 16, x = 310 is inside and x = 317 is outside.
     */
    private boolean isTouchOutside(Context context, MotionEvent event) {
        final int x = (int) event.getX();
        final int y = (int) event.getY();
        int slop = ViewConfiguration.get(context).getScaledWindowTouchSlop();
        final View decorView = getWindow().getDecorView();
        return (x < -slop) || (y < -slop)
                || (x > (decorView.getWidth() + slop))
                || (y > (decorView.getHeight() + slop));
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchOutside(getContext(), event)) {
            // Only ACTION_UP fires the event, so one tap sends it once. The super call still runs
            // and cancels non-modal dialogs.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                fireClickOutside();
            }
        }

        return super.onTouchEvent(event);
    }

    @Override
    public void close(JSONObject options) {
        // The dismiss listener set in onCreate does the cleanup.
        dismiss();
    }

    @Override
    public String getInstanceId() {
        // After dismiss the presenter is gone, so the result is an empty string.
        return presenter != null ? presenter.getInstanceId() : "";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Runs during the first show(), which onRenderSuccess triggers, so weexView is already
        // present.
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        window.setBackgroundDrawableResource(android.R.color.transparent);
        // A popup opened by native code has no opening page; its own page gives the viewport then.
        int viewportWidth = (instance != null ? instance : presenter.getInstance()).getInstanceViewPortWidth();
        if (anchored) {
            // Sizes and positions come in Weex units and are scaled to pixels against the viewport
            // width.
            int width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("width")), viewportWidth);
            int height = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("height")), viewportWidth);
            int x = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("x")), viewportWidth);
            int y = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("y")), viewportWidth);
            // Becomes -1 when absent, and the y calculation below then falls back to "y".
            int vy = params.containsKey("view_y") ? (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("view_y")), viewportWidth) : -1;
            int margin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("margin")), viewportWidth);
            int color = WXResourceUtils.getColor(params.getString("color"));
            float alpha = params.containsKey("alpha") ? params.getFloat("alpha") : 1.0f;
            // Defaults to left; the checks below override it, and an unknown value keeps left.
            Alignment align = Alignment.ALIGN_LEFT;
            if (params.containsKey("align") && params.getString("align").equalsIgnoreCase("left")) {
                align = Alignment.ALIGN_LEFT;
            }
            if (params.containsKey("align") && params.getString("align").equalsIgnoreCase("right")) {
                align = Alignment.ALIGN_RIGHT;
            }
            if (params.containsKey("align") && params.getString("align").equalsIgnoreCase("center")) {
                align = Alignment.ALIGN_CENTER;
            }

            // "up" puts the arrow on top and the bubble below the anchor; any other value puts the
            // bubble above.
            boolean up = false;
            if (params.containsKey("direction") && params.getString("direction").equalsIgnoreCase("up")) {
                up = true;
            }
            // Margin is raised to at least 8dp, so a 4dp margin becomes 8dp.
            margin = margin < DensityUtils.dpToPx(getContext(), 8) ? DensityUtils.dpToPx(getContext(), 8) : margin;
            contentLayout = new FrameLayout(getContext());
            // 小箭头
            Bitmap arrowBg = BitmapFactory.decodeResource(getContext().getResources(), up ? R.mipmap.popmenu_arrow_up : R.mipmap.popmenu_arrow_down);
            // Moves alpha into the top byte: alpha 0.5 gives 127 << 24. The next line swaps this
            // in for the color's own alpha.
            int alphaBackground = (int) (255 * alpha) << 24;
            int backgroundColor = (color & 0x00FFFFFF) | alphaBackground;
            // Arrow and bubble get the same tint so they read as one shape.
            arrowBg = BitmapUtil.tintBitmap(arrowBg, backgroundColor);
            ImageView arrow = new ImageView(getContext());
            arrow.setImageBitmap(arrowBg);
            FrameLayout.LayoutParams arrowlp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            arrowlp.gravity = up ? Gravity.TOP : Gravity.BOTTOM;
            switch (align) {
                case ALIGN_LEFT:
                    // Left and right alignment inset the arrow from that edge by the margin;
                    // center needs no inset.
                    arrowlp.gravity = arrowlp.gravity | Gravity.LEFT;
                    arrowlp.setMargins(margin, 0, 0, 0);
                    break;
                case ALIGN_CENTER:
                    arrowlp.gravity = arrowlp.gravity | Gravity.CENTER_HORIZONTAL;
                    break;
                case ALIGN_RIGHT:
                    arrowlp.gravity = arrowlp.gravity | Gravity.RIGHT;
                    arrowlp.setMargins(0, 0, margin, 0);
                    break;
            }
            arrow.setLayoutParams(arrowlp);
            contentLayout.addView(arrow);
            // 5dp of padding surrounds the page inside the bubble.
            int cellMargin = DensityUtils.dpToPx(getContext(), 5f);
            int contentWidth = width + 2 * cellMargin;
            // The total height includes the arrow, while the bubble below excludes it, so the
            // arrow and bubble stack without overlap.
            int contentHeight = height + 2 * cellMargin + arrow.getDrawable().getIntrinsicHeight();
            FrameLayout cll = new FrameLayout(getContext());
            FrameLayout.LayoutParams cllp = new FrameLayout.LayoutParams(contentWidth, contentHeight - arrow.getDrawable().getIntrinsicHeight());
            cllp.gravity = (up ? Gravity.BOTTOM : Gravity.TOP) | Gravity.CENTER_HORIZONTAL;
            cll.setLayoutParams(cllp);
            cll.setPadding(cellMargin, cellMargin, cellMargin, cellMargin);
            Bitmap bm = BitmapFactory.decodeResource(getContext().getResources(), R.mipmap.popmenu_background);
            Bitmap tintedBm = BitmapUtil.tintBitmap(bm, backgroundColor);
            // Stretch regions come from the untinted resource's nine-patch chunk, applied to the
            // tinted pixels.
            cll.setBackgroundDrawable(new NinePatchDrawable(getContext().getResources(), tintedBm, bm.getNinePatchChunk(), new Rect(), null));
            contentLayout.addView(cll);

            FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(width, height);
            lp.gravity = Gravity.CENTER;
            weexView.setLayoutParams(lp);
            cll.addView(weexView);
            contentLayout.setLayoutParams(new ViewGroup.LayoutParams(contentWidth, contentHeight));
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(contentLayout);
            // No window animation here, because the scale-and-fade set below animates the content;
            // top-left gravity makes lpw.x and lpw.y absolute offsets.
            window.setWindowAnimations(R.style.noneAnimation);
            window.setGravity(Gravity.LEFT | Gravity.TOP);
            WindowManager.LayoutParams lpw = window.getAttributes();
            // Window x is chosen so the arrow's centre sits on x. For left alignment with x=200,
            // margin=24 and arrow width 30, lpw.x=161 and the arrow centre is at 161+24+15=200.
            // Right alignment mirrors this from the right edge.
            switch (align) {
                case ALIGN_LEFT:
                    lpw.x = x - margin - arrow.getDrawable().getIntrinsicWidth() / 2;
                    break;
                case ALIGN_CENTER:
                    lpw.x = x - contentWidth / 2;
                    break;
                case ALIGN_RIGHT:
                    lpw.x = x - (contentWidth - arrow.getDrawable().getIntrinsicWidth() - margin) - arrow.getDrawable().getIntrinsicWidth() / 2;
                    break;
            }
            // A positive view_y wins over y and gets the status bar height added unless the
            // activity is full screen. The status bar height is then subtracted, so only a
            // full-screen view_y or a plain y ends up shifted.
            lpw.y = (vy > 0 ? (JINWeexSDKEngine.isEnableFullScreenMode((Activity) context) ? vy : (vy + DensityUtils.getStatusBarHeight(context))) : y) - DensityUtils.getStatusBarHeight(context);
            // Saved before the shift below so the animation pivot can be placed at the anchor.
            int anchorY = lpw.y;
            if (!up) {
                // A downward arrow puts the bubble above the anchor: an anchor of 500 and a height
                // of 200 give a top of 300.
                lpw.y = lpw.y - contentHeight;
            }
            lpw.width = contentWidth;
            lpw.height = contentHeight;
            window.setAttributes(lpw);
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            // The pivot is the anchor's fraction of the window; py is 0 for an upward popup and 1
            // for a downward one, and center alignment gives px 0.5.
            float px = (float) (x - lpw.x) / (float) contentWidth;
            float py = (float) (anchorY - lpw.y) / (float) contentHeight;
            ScaleAnimation scaleAnimation = new ScaleAnimation(0.0f, 1.0f, 0.0f, 1.0f, Animation.RELATIVE_TO_SELF, px, Animation.RELATIVE_TO_SELF, py);
            AlphaAnimation alphaAnimation = new AlphaAnimation(0.0f, 1.0f);
            AnimationSet animSet = new AnimationSet(true);
            animSet.addAnimation(scaleAnimation);
            animSet.addAnimation(alphaAnimation);
            animSet.setDuration(220);
            // The interpolator is only set on API 21 and above; older versions keep the default.
            if (Build.VERSION.SDK_INT >= 21) {
                animSet.setInterpolator(new FastOutSlowInInterpolator());
            }
            contentLayout.setAnimation(animSet);
            animSet.startNow();
        } else {
            // The full-size root turns the margins into padding.
            contentLayout = new FrameLayout(getContext());
            ViewGroup.LayoutParams lpcontent = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            contentLayout.setLayoutParams(lpcontent);
            contentLayout.setBackgroundColor(Color.TRANSPARENT);
            setContentView(contentLayout);
            int width = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("width")), viewportWidth);
            int height = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("height")), viewportWidth);
            int verticalMargin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("v-margin")), viewportWidth);
            int horizontalMargin = (int) WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(params.getString("h-margin")), viewportWidth);
            // A positive margin pads the left or top, and a negative one pads the right or bottom
            // by its absolute value. An h-margin of -20 gives right padding 20; the window is
            // widened by 20 below so the page keeps its width.
            contentLayout.setPadding(horizontalMargin > 0 ? horizontalMargin : 0, verticalMargin > 0 ? verticalMargin : 0, horizontalMargin > 0 ? 0 : Math.abs(horizontalMargin), verticalMargin > 0 ? 0 : Math.abs(verticalMargin));
            // Defaults to "middle"; any value other than "middle" or "top" keeps bottom gravity.
            String align = params.containsKey("align") ? params.getString("align") : "middle";
            int gravity = Gravity.BOTTOM;
            switch (align) {
                case "middle":
                    gravity = Gravity.CENTER_VERTICAL;
                    break;
                case "top":
                    gravity = Gravity.TOP;
                    break;
            }
            window.setGravity(gravity);
            window.setLayout(width + Math.abs(horizontalMargin), height + Math.abs(verticalMargin));

            // An absent or unknown "animate" value keeps noneAnimation.
            String animate = params.containsKey("animate") ? params.getString("animate") : "";
            int animateId = R.style.noneAnimation;
            switch (animate) {
                case "alpha":
                    animateId = R.style.alphaEnterAnimation;
                    break;
                case "fromLeft":
                    animateId = R.style.leftEnterAnimation;
                    break;
                case "fromRight":
                    animateId = R.style.rightEnterAnimation;
                    break;
                case "fromBottom":
                    animateId = R.style.bottomEnterAnimation;
                    break;
                case "fromTop":
                    animateId = R.style.topEnterAnimation;
                    break;
            }
            window.setWindowAnimations(animateId);
            modal = params.containsKey("modal") ? params.getBoolean("modal") : false;
            // Both flags start true; show() turns them off for modal popups once onCreate has set
            // modal.
            setCanceledOnTouchOutside(true);
            setCancelable(true);
            contentLayout.addView(weexView);
        }
        // Cleanup runs only while the presenter exists, so a second dismiss does nothing. The
        // container is closed with this popup's id, read before the presenter is cleared.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (presenter != null) {
                    WeexDatabaseModule.closeDatabase(presenter.getInstanceId());
                    WeexNavigatorModule.closeContainer(new JSONObject(), getInstanceId());
                    presenter.destroy();
                    presenter = null;
                }
            }
        });
        setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    // Fires once per press (first ACTION_DOWN only). Returning false lets the
                    // dialog still handle Back, which cancels only non-modal popups.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        fireClickOutside();
                    }
                }
                return false;
            }
        });
    }

    @Override
    public void onRefreshSuccess(int width, int height) {

    }

    @Override
    public void onRenderSuccess(int width, int height) {
        // The first show() also runs onCreate and builds the layout.
        show();
    }

    @Override
    public void onWeexViewCreated(View view) {
        weexView = view;
    }

    @Override
    public void onWeexViewCreatedException(String errCode, String msg) {
        if (TextUtils.equals(errCode, "wx_network_error")) {

        }
        // This callback does not show the dialog; it only leaves it cancellable.
        setCancelable(true);
    }

    /**
     * Must be called to get anything on screen, since the dialog shows itself only after a
     * successful render. With an opening page, the URL is rewritten as a "link" through that
     * instance.
     */
    public void renderWeex() {
        String url = params.getString("url");
        url = instance != null ? instance.rewriteUri(Uri.parse(url), "link").toString() : url;
        String weexParams = params.getString("params");
        presenter.render(url, weexParams, context, null, null, false);
    }

    @Override
    public void show() {
        // super.show() comes first because the first show runs onCreate, which sets modal before
        // it is checked.
        super.show();
        if (modal) {
            setCancelable(false);
            setCanceledOnTouchOutside(false);
        }
    }

    /**
     * Horizontal placement of the arrow, and with it the bubble, relative to the anchor x.
     */
    private enum Alignment {
        ALIGN_CENTER,
        ALIGN_LEFT,
        ALIGN_RIGHT
    }
}
