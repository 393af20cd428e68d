/*
 * Zooms and pans a picture in an ImageView by setting the view's image matrix. Two matrices share
 * the work: baseMatrix fits the drawable centred in the view, and zoomMatrix holds the user's zoom
 * and pan on top of it. apply multiplies them into the matrix the view draws with. Every touch
 * goes to the pinch detector first and then to the gesture detector, which handles taps, double
 * taps and drags. scale records zoomMatrix's zoom and stays between 1 and MAX_SCALE.
 */
package com.dalvinor.momentslibrary.utils.photoView;

import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

/**
 * Lets the user zoom (pinch, or double tap between fitted and twice that) and move a photo shown
 * in an ImageView. Single taps go to the listener.
 */
public final class PhotoViewController implements View.OnTouchListener {
    public interface Listener {
        /**
         * A single tap on the photo; nothing happens unless the listener takes it.
         */
        default void onPhotoTap() {
        }
    }

    /**
     * zoomTo clamps to this bound, so a picture is never shown larger than four times its fitted
     * size.
     */
    private static final float MAX_SCALE = 4.0f;

    private final ImageView imageView;
    private final Listener listener;
    private final Matrix baseMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;
    /**
     * Zoom held in zoomMatrix relative to the fitted size, where 1 means neither zoom nor pan.
     */
    private float scale = 1.0f;

    public PhotoViewController(ImageView imageView, Listener listener) {
        this.imageView = imageView;
        this.listener = listener;
        // setImageMatrix has an effect only under the MATRIX scale type.
        imageView.setScaleType(ImageView.ScaleType.MATRIX);
        gestureDetector = new GestureDetector(imageView.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (PhotoViewController.this.listener != null) {
                    PhotoViewController.this.listener.onPhotoTap();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Acts as a toggle centred on the tap: any zoom above 1 returns to fitted, and
                // otherwise the picture doubles. For example, at scale 3.2 a double tap returns to
                // 1.
                zoomTo(scale > 1.0f ? 1.0f : 2.0f, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                // Drags pan only while zoomed, so the fitted picture cannot be moved. The
                // distances are negated because onScroll gives the previous position minus the new
                // one.
                if (scale > 1.0f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    apply();
                }
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(imageView.getContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // getScaleFactor is the change since the last pinch event, so it multiplies the
                // current scale; for example, scale 2 with a factor of 1.1 asks for 2.2.
                zoomTo(scale * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        imageView.setOnTouchListener(this);
        // Fitting needs the view's size, which is known once it has been laid out.
        imageView.post(new Runnable() {
            @Override
            public void run() {
                fit();
            }
        });
    }

    /**
     * Fits the current drawable into the view again, at scale 1; call it after the image changes.
     */
    public void fit() {
        Drawable drawable = imageView.getDrawable();
        int viewWidth = imageView.getWidth();
        int viewHeight = imageView.getHeight();
        // Resetting both matrices drops any zoom and pan left from an earlier image.
        baseMatrix.reset();
        zoomMatrix.reset();
        scale = 1.0f;
        // With no drawable or a view not yet laid out, the base stays identity and the picture
        // draws at its own size from the top left.
        if (drawable != null && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0
                && viewWidth > 0 && viewHeight > 0) {
            // The smaller ratio makes the whole picture fit. For example, a 1000x500 picture in a
            // 500x500 view gets min(0.5, 1) = 0.5, giving 500x250, which is moved down by
            // (500-250)/2 = 125.
            float fitScale = Math.min((float) viewWidth / drawable.getIntrinsicWidth(),
                    (float) viewHeight / drawable.getIntrinsicHeight());
            baseMatrix.postScale(fitScale, fitScale);
            baseMatrix.postTranslate((viewWidth - drawable.getIntrinsicWidth() * fitScale) / 2,
                    (viewHeight - drawable.getIntrinsicHeight() * fitScale) / 2);
        }
        apply();
    }

    private void zoomTo(float newScale, float focusX, float focusY) {
        // factor is taken relative to the old scale because zoomMatrix already contains that
        // scale; for example, going from 2 to 3 posts a factor of 1.5.
        newScale = Math.max(1.0f, Math.min(MAX_SCALE, newScale));
        float factor = newScale / scale;
        scale = newScale;
        // At exactly 1 the zoom matrix is reset instead of scaled, which also clears the pan, so
        // zooming fully out re-centres the picture.
        if (scale == 1.0f) {
            zoomMatrix.reset();
        } else {
            zoomMatrix.postScale(factor, factor, focusX, focusY);
        }
        apply();
    }

    private void apply() {
        // A fresh matrix is built each time, applying the fit first and then zoom and pan in view
        // coordinates, so a pinch zooms around the on-screen focus.
        Matrix matrix = new Matrix(baseMatrix);
        matrix.postConcat(zoomMatrix);
        imageView.setImageMatrix(matrix);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Both detectors see every event, and returning true keeps the whole gesture in this view.
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }
}
