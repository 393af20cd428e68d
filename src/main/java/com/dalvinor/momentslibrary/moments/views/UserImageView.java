/*
 * Shows a user's avatar as a circle, either downloaded through ImageLoader or built from a default
 * drawable resource. setUserImage derives the URL and cache key from the user and calls loadImage.
 * If the view has no size yet, the request is deferred and retried from onLayout. loadImage starts
 * a download only when the URL differs from the current one. When there is no URL or the download
 * cannot start, it shows the default image, scaled to the view, made circular and cached in
 * BitmapCache. The current URL is set to the marker "headimage_default" when the default is shown
 * for an empty URL, so repeated calls skip that work.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.UserInfo;
import com.dalvinor.momentslibrary.utils.BitmapCache;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Md5Utils;
import com.dalvinor.momentslibrary.utils.views.BaseCircleImageView;

public class UserImageView extends BaseCircleImageView {
    /**
     * Used whenever no remote image can be shown; changed through setDefaultImageResId.
     */
    private int defaultImageResId = R.drawable.headimage_default;
    private UserInfo user;
    /**
     * Set when setUserImage runs before the view has a size, so that onLayout repeats the call
     * once it does.
     */
    private boolean pendingUserUpdate;

    public UserImageView(Context context) {
        super(context);
    }

    public UserImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public UserImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * remoteImageUrl must be non-null. An empty string means no remote image.
     */
    public final void loadImage(String remoteImageUrl, String key) {
        // set when there is no url or the download could not be started
        boolean showDefault = false;
        if (remoteImageUrl.length() > 0) {
            // When the URL equals the current one nothing happens, so rebinding the same avatar
            // does not reload it.
            if (!this.getCurrentUrl().equals(remoteImageUrl)) {
                this.setCurrentUrl(remoteImageUrl);
                ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                // A false result from displayImage means no download was started, so the default
                // is shown instead.
                if (!ImageLoader.getInstance().displayImage(remoteImageUrl, Md5Utils.md5(key), this, false)) {
                    showDefault = true;
                }
            }
        } else {
            showDefault = true;
        }
        if (showDefault) {
            // The marker means the default is already displayed for an empty URL, so it is not
            // rebuilt.
            if (!this.getCurrentUrl().equals("headimage_default")) {
                if (remoteImageUrl.length() == 0) {
                    // A pending download is cancelled only for an empty URL. A failed start with a
                    // real URL has nothing to cancel.
                    ImageLoader.getInstance().cancelLoad(this);
                }
                int defaultImage = this.defaultImageResId;
                Bitmap bitmap = null;
                if (this.showCircle && !this.transformDisabled) {
                    int width = this.getViewWidth();
                    int height = this.getViewHeight();

                    // The cache key combines resource id, rounding and width, so each size and
                    // shape gets its own entry.
                    bitmap = BitmapCache.getInstance().get(defaultImage, this.getRound(), width);
                    if (bitmap != null) {
                        this.setImageBitmap(bitmap);
                    } else {
                        Drawable dw = getResources().getDrawable(defaultImage);
                        if (dw != null && dw instanceof BitmapDrawable) {
                            bitmap = ((BitmapDrawable)dw).getBitmap();
                            if (bitmap != null) {
                                int bw = bitmap.getWidth();
                                int bh = bitmap.getHeight();
                                // Scales the drawable to the view size when they differ. A 120×120
                                // bitmap in a 60×80 view gets sx 0.5 and sy about 0.67.
                                if (bw != width || bh != height) {
                                    float sx = ((float) width / bw);
                                    float sy = ((float) height / bh);
                                    Matrix matrix = new Matrix();
                                    matrix.postScale(sx, sy);
                                    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bw, bh, matrix, true);
                                }
                                bitmap = createCircleBitmap(bitmap);
                                BitmapCache bitmapCache = BitmapCache.getInstance();
                                String cacheKey = BitmapCache.buildKey(defaultImage, this.getRound(), width);
                                if (bitmap != null) {
                                    // The cache's LruCache is locked while writing, since the
                                    // cache is a shared singleton.
                                    synchronized (bitmapCache.lruCache) {
                                        bitmapCache.lruCache.put(cacheKey, bitmap);
                                    }
                                }
                                this.setImageBitmap(bitmap);
                            }
                        } else {
                            // A drawable that is not a bitmap cannot be made circular here, so it
                            // is shown as a plain resource.
                            this.setImageResource(defaultImage);
                        }
                    }
                } else {
                    this.setImageResource(defaultImage);
                }

                // The marker is set only for an empty URL. After a failed start the current URL
                // stays the remote one, so the same URL is not retried on the next call.
                if (remoteImageUrl.length() == 0) {
                    this.setCurrentUrl("headimage_default");
                }
            }
        }
    }

    public int getDefaultImageResId() {
        return defaultImageResId;
    }

    public void setDefaultImageResId(int res) {
        // Zero is ignored, keeping the previous default.
        if (res != 0) {
            defaultImageResId = res;
        }
    }

    /**
     * Resets the loaded flag and forces circle display before each bind.
     */
    public void setUserImage(UserInfo user) {
        this.imageLoaded = false;
        this.setShowCircle(true);
        this.user = user;

        // The default image is scaled to the view size, so without a measured size the work is
        // deferred to onLayout.
        if (this.getViewWidth() == 0
                || this.getViewHeight() == 0) {
            pendingUserUpdate = true;
        } else {
            // A null user or a null photo gives an empty URL, which leads to the default image.
            String imageUrl = user != null && user.getPhoto() != null ? user.getPhoto() : "";
            String key = user != null ? Md5Utils.md5(user.getPhoto()) : "";
            loadImage(imageUrl, key);
        }
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // The flag is cleared before retrying. If the view still has no size, setUserImage sets it
        // again for the next layout pass.
        if (pendingUserUpdate) {
            pendingUserUpdate = false;
            setUserImage(user);
        }
    }
}
