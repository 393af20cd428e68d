/*
 * Shows Weex images through a Fresco DraweeImageView host view, which the code also treats as a
 * SimpleDraweeView. The resize property becomes a drawee scale type, and the border-radius
 * property becomes rounding params on the view's hierarchy. Appear and disappear events start and
 * stop an animated image; once a loaded image turns out not to be animated, those events are
 * unbound from the parent scroller. setResize uses the imageView field directly, so it depends on
 * initComponentHostView having run first.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.widget.ImageView;

import com.facebook.drawee.drawable.ScalingUtils;
import com.facebook.drawee.generic.GenericDraweeHierarchy;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;
import com.dalvinor.jinweexlib.componentView.DraweeImageView;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.common.Constants;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.Scrollable;
import org.apache.weex.ui.component.WXImage;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXViewUtils;

public class FrescoImageComponent extends WXImage {
    private DraweeImageView imageView;

    /**
     * Maps cover to CENTER_CROP, contain to FIT_CENTER, and stretch, any other value, null or
     * empty to FIT_XY; for example "repeat" gives FIT_XY.
     */
    private static ScalingUtils.ScaleType parseScaleType(String type) {
        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_XY;
        if (TextUtils.isEmpty(type)) {
            return scaleType;
        }

        switch (type) {
            case "cover":
                scaleType = ScalingUtils.ScaleType.CENTER_CROP;
                break;
            case "contain":
                scaleType = ScalingUtils.ScaleType.FIT_CENTER;
                break;
            case "stretch":
                scaleType = ScalingUtils.ScaleType.FIT_XY;
                break;
        }
        return scaleType;
    }

    public FrescoImageComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
    }

    @Override
    public void destroy() {
        super.destroy();
        if (imageView != null) {
            // Drops the view's back reference so it no longer points at this destroyed component.
            imageView.setWxComponent(null);
        }
    }

    @Override
    public void setResize(String resize) {
        // Uses the same mapping as parseScaleType, and applies it to the drawee hierarchy rather
        // than to the ImageView scale type.
        GenericDraweeHierarchy hierarchy = imageView.getHierarchy();
        ScalingUtils.ScaleType scaleType = ScalingUtils.ScaleType.FIT_XY;
        if (!TextUtils.isEmpty(resize)) {
            switch (resize) {
                case "cover":
                    scaleType = ScalingUtils.ScaleType.CENTER_CROP;
                    break;
                case "contain":
                    scaleType = ScalingUtils.ScaleType.FIT_CENTER;
                    break;
                case "stretch":
                    scaleType = ScalingUtils.ScaleType.FIT_XY;
                    break;
            }

        }
        hierarchy.setActualImageScaleType(scaleType);
    }

    @Override
    protected ImageView initComponentHostView(@NonNull Context context) {
        imageView = new DraweeImageView(context);
        imageView.setWxComponent(this);
        // Both the ImageView scale type and the hierarchy's actual image scale type start as
        // FIT_XY, which stays in effect until a resize value is set.
        imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        imageView.getHierarchy().setActualImageScaleType(ScalingUtils.ScaleType.FIT_XY);
        return imageView;
    }

    @Override
    public void updateExtra(Object data) {
        super.updateExtra(data);
    }

    @Override
    public void setBorderRadius(String key, float borderRadius) {
        // Existing rounding params are reused, so settings already made are kept. The four
        // per-corner keys change nothing; only BORDER_RADIUS sets one radius on all corners,
        // converted to real pixels by the instance viewport width.
        if (getHostView() != null) {
            GenericDraweeHierarchy hierarchy = ((SimpleDraweeView) getHostView()).getHierarchy();
            RoundingParams params = hierarchy.getRoundingParams();
            if (params == null) {
                params = new RoundingParams();
            }
            switch (key) {
                case Constants.Name.BORDER_TOP_LEFT_RADIUS:
                case Constants.Name.BORDER_TOP_RIGHT_RADIUS:
                case Constants.Name.BORDER_BOTTOM_LEFT_RADIUS:
                case Constants.Name.BORDER_BOTTOM_RIGHT_RADIUS:
                    break;
                case Constants.Name.BORDER_RADIUS:
                    params.setCornersRadius(
                            WXViewUtils.getRealSubPxByWidth(
                                    borderRadius,
                                    getInstance()
                                            .getInstanceViewPortWidth()));
                    break;
            }
            hierarchy.setRoundingParams(params);
        }
    }

    @Override
    public void setSrc(String src) {
        // An empty src is passed to WXImage as a single space; null and every other value pass
        // through unchanged.
        super.setSrc("".equals(src) ? " " : src);
    }

    @Override
    public void notifyAppearStateChange(String wxEventType, String direction) {
        super.notifyAppearStateChange(wxEventType, direction);
        // Acts only once the image is ready and has a controller, so while an image is still
        // loading its appear bindings stay in place.
        if ((Constants.Event.APPEAR.equals(wxEventType) || Constants.Event.DISAPPEAR.equals(wxEventType))
                && imageView != null && imageView.getController() != null && imageView.imageReady) {
            Animatable animatable = imageView.getController().getAnimatable();
            if (animatable != null) {
                if (Constants.Event.APPEAR.equals(wxEventType)) {
                    animatable.start();
                } else if (Constants.Event.DISAPPEAR.equals(wxEventType)) {
                    animatable.stop();
                }
            } else {
                // Not animated: appear/disappear events are no longer needed
                Scrollable parentScroller = getParentScroller();
                if (parentScroller != null) {
                    parentScroller.unbindAppearEvent(this);
                    parentScroller.unbindDisappearEvent(this);
                }
            }
        }
    }
}
