/*
 * Keeps three matrices: baseMatrix fits the drawable into the view, zoomMatrix holds the user's
 * zoom and pan on top of it, and apply() concatenates them into drawMatrix for the ImageView. The
 * constructor takes over the view's scale type, touch listener and layout listener, so a caller
 * only creates the object and calls update() after setting a drawable. Touches go to the scale
 * detector first, and to the gesture detector only while no pinch is in progress. Each change of
 * scale goes through setScale, which keeps scale in step with zoomMatrix and calls onZoomChanged
 * when the zoom threshold is crossed.
 */
package com.beltatra.photoView;

import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Zoom and pan for one picture in an ImageView: pinch zooms between the fitted size and four times
 * it, a double tap toggles double size, a drag moves a zoomed picture, and a long press reaches the
 * view's long-click listener. A single tap tells the OnScaleListener and then brings a zoomed
 * picture back to its fitted size.
 */
public class PhotoViewGestures implements View.OnTouchListener, View.OnLayoutChangeListener {

    public interface OnScaleListener {
        void onScale();
    }

    /**
     * Scales are relative to the fitted size: 1 is fitted, so 4 means four times the fitted size.
     */
    private static final float MAX_SCALE = 4f;
    private static final float DOUBLE_TAP_SCALE = 2f;

    private final ImageView imageView;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final Matrix drawMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    private OnScaleListener onScaleListener;
    /**
     * Current zoom factor on top of baseMatrix; it matches the scale held in zoomMatrix and is 1
     * whenever zoomMatrix is reset.
     */
    private float scale = 1f;

    public PhotoViewGestures(ImageView view) {
        imageView = view;
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        imageView.setOnTouchListener(this);
        imageView.addOnLayoutChangeListener(this);
        gestureDetector = new GestureDetector(view.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Claiming the down event is what lets the detector go on to report taps, scrolls
                // and long presses.
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onScaleListener != null) {
                    onScaleListener.onScale();
                }
                if (isZoomed()) {
                    setScale(1f, imageView.getWidth() / 2f, imageView.getHeight() / 2f);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setScale(isZoomed() ? 1f : DOUBLE_TAP_SCALE, e.getX(), e.getY());
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                imageView.performLongClick();
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // A picture at fitted size does not pan; returning false leaves the drag
                // unhandled.
                if (!isZoomed()) {
                    return false;
                }
                // distanceX and distanceY run from the new touch point back to the previous one,
                // so they are negated to move the picture with the finger.
                zoomMatrix.postTranslate(-distanceX, -distanceY);
                apply();
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(view.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // The detector's step factor multiplies the current scale, and the result is
                // clamped to 1..4; for example, scale 3 with factor 1.5 gives 4.5, which is
                // clamped to 4.
                float target = Math.max(1f, Math.min(MAX_SCALE, scale * detector.getScaleFactor()));
                setScale(target, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public final void setOnScaleListener(OnScaleListener listener) {
        onScaleListener = listener;
    }

    public final boolean isZoomed() {
        // The small margin above 1 stops float rounding after a pinch back to fitted size from
        // counting as zoomed.
        return scale > 1.01f;
    }

    /**
     * Called whenever the picture goes from fitted to zoomed or back.
     */
    protected void onZoomChanged(boolean zoomed) {
    }

    /**
     * Fits a new picture into the view; call it after the ImageView got its drawable.
     */
    public final void update() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        baseMatrix.reset();
        // Without a sized drawable and a laid-out view, baseMatrix stays the identity; the next
        // size change calls update again.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0 && viewWidth > 0 && viewHeight > 0) {
            baseMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, viewWidth, viewHeight), Matrix.ScaleToFit.CENTER);
        }
        boolean wasZoomed = isZoomed();
        zoomMatrix.reset();
        scale = 1f;
        apply();
        if (wasZoomed) {
            onZoomChanged(false);
        }
    }

    private void setScale(float target, float focusX, float focusY) {
        boolean wasZoomed = isZoomed();
        // Scaling by the ratio turns the current scale into target around the focus point; for
        // example, going from 2 to 4 scales the matrix by 2 about the fingers.
        zoomMatrix.postScale(target / scale, target / scale, focusX, focusY);
        scale = target;
        // Ending at or near 1 resets the matrix completely, which also drops any pan, so the
        // picture returns to its fitted place.
        if (!isZoomed()) {
            zoomMatrix.reset();
            scale = 1f;
        }
        apply();
        if (wasZoomed != isZoomed()) {
            onZoomChanged(isZoomed());
        }
    }

    private void apply() {
        drawMatrix.set(baseMatrix);
        drawMatrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(drawMatrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // The scale detector sees every event so it can start a pinch; the gesture detector is
        // skipped during a pinch so the pinch is not also read as a scroll.
        scaleDetector.onTouchEvent(event);
        if (!scaleDetector.isInProgress()) {
            gestureDetector.onTouchEvent(event);
        }
        // A zoomed picture keeps its drags from the pager.
        if (v.getParent() != null) {
            // A multi-touch gesture also blocks the parent, so a pinch that starts at fitted size
            // is not taken as a page swipe.
            v.getParent().requestDisallowInterceptTouchEvent(isZoomed() || event.getPointerCount() > 1);
        }
        // Returning true consumes every event, so the view's own click handling never runs; long
        // presses reach it only through performLongClick.
        return true;
    }

    @Override
    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        // Only a change in width or height refits the picture; moving the view without resizing it
        // keeps the current zoom.
        if (right - left != oldRight - oldLeft || bottom - top != oldBottom - oldTop) {
            update();
        }
    }
}
