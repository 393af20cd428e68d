/*
 * A Fresco SimpleDraweeView used as the native view of a Weex image component; it passes touches
 * to a registered Weex gesture listener and starts animated images once they are loaded.
 * setWxComponent must be called before setImageReady runs on an animatable image, since that path
 * reads the component's parent scroller.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.facebook.drawee.view.SimpleDraweeView;

import org.apache.weex.ui.component.Scrollable;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.view.gesture.WXGesture;
import org.apache.weex.ui.view.gesture.WXGestureObservable;

public class DraweeImageView extends SimpleDraweeView implements WXGestureObservable {
    public boolean imageReady = false;
    private WXGesture gestureListener;
    private WXComponent wxComponent;

    private DraweeImageView(Context context, AttributeSet attrs,
                                int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    public DraweeImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DraweeImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DraweeImageView(Context context) {
        super(context);
    }

    private boolean isImageReady() {
        return imageReady;
    }

    @Override
    public WXGesture getGestureListener() {
        return gestureListener;
    }

    public WXComponent getWxComponent() {
        return wxComponent;
    }

    @Override
    public boolean onTouchEvent(MotionEvent motionEvent) {
        // The view's own handling always runs first; the event counts as consumed if either it or
        // the gesture listener consumed it.
        boolean superResult = super.onTouchEvent(motionEvent);
        if(gestureListener != null){
            superResult |= gestureListener.onTouch(this, motionEvent);
        }
        return superResult;
    }

    @Override
    public void registerGestureListener(WXGesture wxGesture) {
        this.gestureListener = wxGesture;
    }

    /**
     * The animation check runs whatever value is passed. If the controller exposes an Animatable,
     * the component is registered with its parent scroller for appear and disappear events, and
     * the animation starts only if the view is visible right now.
     */
    public void setImageReady(boolean ready) {
        imageReady = ready;
        Animatable avtar = null;
        if(getController() != null){
            avtar = getController().getAnimatable();
        }
        if (avtar != null) {
            final Scrollable scroller = wxComponent.getParentScroller();
            if (scroller != null) {
                scroller.bindAppearEvent(wxComponent);
                scroller.bindDisappearEvent(wxComponent);
            }
            // getGlobalVisibleRect returns false when no part of the view is on screen, so an
            // image that is scrolled out of view is not started here.
            if(isShown() && getVisibility() == VISIBLE && getGlobalVisibleRect(new Rect())){
                avtar.start();
            }
        }
    }

    public void setWxComponent(WXComponent wxComponent) {
        this.wxComponent = wxComponent;
    }
}
