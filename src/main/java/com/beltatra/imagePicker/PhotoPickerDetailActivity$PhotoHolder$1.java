package com.beltatra.imagePicker;

import android.graphics.Bitmap;

import com.beltatra.util.WeakAsyncTask;
import com.beltatra.utils.BitmapUtil;

/**
 * Decodes the holder's image in the background and shows it. deliverResult skips all view updates
 * when target is null.
 */
final class PhotoPickerDetailActivity$PhotoHolder$1 extends WeakAsyncTask
{

    final PhotoPickerDetailActivity.PhotoHolder holder;

    PhotoPickerDetailActivity$PhotoHolder$1(PhotoPickerDetailActivity.PhotoHolder holder, PhotoPickerDetailActivity.PhotoHolder target)
    {
        super(target);
        this.holder = holder;
    }

    @Override
    protected final void deliverResult(Object target, Object result)
    {
        if (target != null)
        {
            if (result != null)
            {
                Bitmap bitmap = (Bitmap) result;
                if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight()))
                    holder.imageView.setLayerType(1, null);
                holder.imageView.setImageBitmap(bitmap);
            }
            // 8 is View.GONE. The spinner is hidden even when decoding returned null.
            holder.progressBar.setVisibility(8);
        }
    }

    private Object loadBitmap()
    {
        return BitmapUtil.decodeScaledFile(holder.item.imagePath);
    }

    private void applyResult(PhotoPickerDetailActivity.PhotoHolder target, Object result)
    {
        if (target == null)
            return;
        if (result != null)
        {
            Bitmap bitmap = (Bitmap) result;
            if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight()))
                holder.imageView.setLayerType(1, null);
            holder.imageView.setImageBitmap(bitmap);
        }
        holder.progressBar.setVisibility(8);
    }

    @Override
    protected final Object computeInBackground(Object target)
    {
        return BitmapUtil.decodeScaledFile(holder.item.imagePath);
    }
}
