package com.dalvinor.jinweexlib.view;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import com.facebook.common.internal.Preconditions;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.BaseDataSubscriber;
import com.facebook.datasource.DataSource;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.image.CloseableStaticBitmap;

/**
 * Fresco subscriber that updates the icon of one button when its fetch finishes, unless a later
 * fetch for that button has started since.
 */
final class IconDataSubscriber extends BaseDataSubscriber<CloseableReference<CloseableImage>> {
    final WeexNavigatorButton button;
    IconDataSubscriber (WeexNavigatorButton button) {
        this.button = button;
        // Marks this as the button's latest fetch; an earlier one, still pending, then ends unseen.
        button.iconView.setTag (this);
    }
    @Override
    public final void onFailureImpl (DataSource dataSource) {
        if (button.iconView.getTag () != this) {
            return;
        }
        // Hides the downloaded icon; a resource icon, if set, is shown instead.
        button.iconView.setVisibility (View.GONE);
        button.applyIcon ();
    }
    @Override
    public final void onNewResultImpl (DataSource<CloseableReference<CloseableImage>> dataSource) {
        if (button.iconView.getTag () != this) {
            return;
        }
        CloseableReference<CloseableImage> dataSourceResult = dataSource.getResult ();
        if (dataSourceResult != null) {
            try {
                // Throws if the reference is already closed; the finally block still runs.
                Preconditions.checkState(CloseableReference.isValid (dataSourceResult));
                CloseableImage closeableImage = dataSourceResult.get ();
                // Non-static results, such as animated images, leave the icon unchanged.
                if (closeableImage instanceof CloseableStaticBitmap) {
                    Bitmap bitmap = ((CloseableStaticBitmap) closeableImage).getUnderlyingBitmap ();
                    // copy the pipeline's bitmap so it stays usable after the reference is closed
                    Bitmap targetBitmap = Bitmap.createBitmap (bitmap.getWidth (), bitmap.getHeight (), bitmap.getConfig ());
                    Canvas canvas = new Canvas (targetBitmap);
                    canvas.drawBitmap (bitmap, 0, 0, new Paint ());
                    button.iconView.setImageBitmap (targetBitmap);
                    button.iconView.setVisibility (View.VISIBLE);
                    button.applyIcon ();
                }
            } finally {
                // Releases the pipeline's reference on every path. The copy above keeps the icon
                // usable afterwards.
                dataSourceResult.close ();
            }
        } else {
            button.iconView.setVisibility (View.GONE);
            button.applyIcon ();
        }
    }
}
