/*
 * Pairs the url and thumbnail lists from the intent into one ImageData per page, and a
 * ViewPagerAdapter builds an ImageItemHolder for each page the pager instantiates. Each holder
 * draws its thumbnail synchronously, then asks ImageDownloader for the full picture, and its
 * callbacks settle the spinner and the loaded flag. Every page's PhotoViewGestures reports zoom
 * changes into the activity's photoGestures field, which the tap listeners read to decide whether
 * a tap closes the viewer. Saving reads the bitmap currently drawn on the visible page, whether it
 * came from the button or from a long press routed through it.
 */
package com.beltatra.activity;

import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.beltatra.photoView.PhotoViewGestures;
import com.beltatra.utils.BitmapUtil;
import com.beltatra.utils.HashUtils;
import com.beltatra.utils.ImageDownloader;

import java.util.ArrayList;

/**
 * Full-screen image viewer. Extras: "imageBrowserImagesUrl" (remote images, may be missing),
 * "imageBrowserThumbsLocalFile" (local thumbnails, parallel to the urls; an empty entry has none)
 * and "imageBrowserDefaultIndex" (the page shown first). Each page shows its thumbnail at once
 * and then the downloaded image; pinch and double tap zoom, a tap at the fitted size closes the
 * viewer, and a long press saves the picture like the save button.
 */
public class ImageBrowserActivity extends BaseFragmentActivity {
    public static final String EXTRA_IMAGES_URL = "imageBrowserImagesUrl";
    public static final String EXTRA_THUMBS_LOCAL_FILE = "imageBrowserThumbsLocalFile";
    public static final String EXTRA_DEFAULT_INDEX = "imageBrowserDefaultIndex";

    /**
     * The gestures of the page whose picture is zoomed in, or null when every picture is at its
     * fitted size; a tap closes the viewer only then.
     */
    PhotoViewGestures photoGestures;
    /**
     * The save button; a long press on a picture clicks it.
     */
    View clickTarget;
    private ViewPager viewPager;
    private ViewPagerAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_browser);
        viewPager = (ViewPager) findViewById(R.id.view_pager);
        clickTarget = findViewById(R.id.button_save);
        clickTarget.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveCurrentImage();
            }
        });

        ArrayList<String> urls = getIntent().getStringArrayListExtra(EXTRA_IMAGES_URL);
        ArrayList<String> thumbs = getIntent().getStringArrayListExtra(EXTRA_THUMBS_LOCAL_FILE);
        ArrayList<ImageData> images = new ArrayList<>();
        // The page count is the longer of the two lists, and a missing list counts as empty. For
        // example, 3 urls and 2 thumbnails give 3 pages, and the third page gets a null thumbnail.
        int count = Math.max(urls != null ? urls.size() : 0, thumbs != null ? thumbs.size() : 0);
        for (int i = 0; i < count; i++) {
            images.add(new ImageData(urls != null && i < urls.size() ? urls.get(i) : null,
                    thumbs != null && i < thumbs.size() ? thumbs.get(i) : null));
        }
        adapter = new ViewPagerAdapter(this, images);
        viewPager.setAdapter(adapter);
        int index = getIntent().getIntExtra(EXTRA_DEFAULT_INDEX, 0);
        // Index 0 is already the pager's first page, and an index outside 0..count-1 is ignored
        // rather than passed to the pager. The jump is made without animation so the viewer opens
        // on that page.
        if (index > 0 && index < count) {
            viewPager.setCurrentItem(index, false);
        }
    }

    /**
     * Writes the picture of the current page into the system gallery.
     */
    private void saveCurrentImage() {
        // Only instantiated pages have a holder, so this can be null. The lookup matches the
        // current page's ImageData by identity.
        ImageItemHolder holder = adapter.getHolder(viewPager.getCurrentItem());
        Drawable drawable = holder != null ? holder.imageView.getDrawable() : null;
        String saved = null;
        // Whatever bitmap is drawn is saved: the thumbnail if the full picture has not arrived
        // yet, or a placeholder if it is a bitmap drawable. Anything else falls through to the
        // failure toast.
        if (drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap() != null) {
            Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();
            // insertImage returns null when the gallery write fails, and that selects the failure
            // message below. The title is "IMG_" followed by the current time in milliseconds.
            saved = MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "IMG_" + System.currentTimeMillis(), null);
        }
        Toast.makeText(this, getString(saved != null ? R.string.save_image_success : R.string.save_image_fail), Toast.LENGTH_SHORT).show();
    }

    /**
     * The viewer registers no broadcast actions, handles no broadcasts and runs no delayed task,
     * so the three base-class hooks are left empty.
     */
    @Override
    protected void configureIntentFilter(IntentFilter intentFilter) {
    }

    @Override
    protected void handleBroadcast(android.content.Intent intent) {
    }

    @Override
    protected void onDelayedTask() {
    }

    /**
     * Where the full picture of a page comes from: downloadable when it has a remote url, kept in
     * the image cache under the url's hash.
     */
    static final class ImageInfo {
        final boolean downloadable;
        private final String filePath;

        ImageInfo(String url) {
            downloadable = !TextUtils.isEmpty(url);
            // The md5 of the url is the cache key under which ImageDownloader stores the full
            // picture. A null or empty url gives a page that is not downloadable and has no key.
            filePath = downloadable ? HashUtils.md5(url) : null;
        }

        String getFilePath() {
            return filePath;
        }
    }

    static final class ImageData {
        private final String imageUrl;
        final String thumbFile;
        private final ImageInfo imageInfo;

        ImageData(String imageUrl, String thumbFile) {
            this.imageUrl = imageUrl;
            this.thumbFile = thumbFile;
            this.imageInfo = new ImageInfo(imageUrl);
        }

        String getImageUrl() {
            return imageUrl;
        }

        ImageInfo getImageInfo() {
            return imageInfo;
        }
    }

    /**
     * One page: the picture, the spinner shown until the full picture arrives, and its gestures.
     */
    static final class ImageItemHolder {
        final FrameLayout rootView;
        final ImageView imageView;
        final View progressView;
        final ImageData imageData;
        PhotoViewGestures gestures;
        /**
         * Set once the full picture's load has finished, or right away when there is none. From
         * then on a thumbnail result no longer replaces what the view shows.
         */
        boolean loaded;

        ImageItemHolder(FrameLayout rootView, ImageView imageView, View progressView, ImageData imageData) {
            this.rootView = rootView;
            this.imageView = imageView;
            this.progressView = progressView;
            this.imageData = imageData;
        }

        /**
         * The local thumbnail first, then the full picture through the image cache.
         */
        void load() {
            // The thumbnail is decoded on the calling thread and passed through the same callback
            // the download path uses. A failed decode gives result false, and the view is left
            // unchanged.
            if (!TextUtils.isEmpty(imageData.thumbFile)) {
                Bitmap thumb = BitmapUtil.decodeScaledFile(imageData.thumbFile);
                new ThumbnailCallback(this).onResult(thumb != null, thumb);
            }
            if (imageData.getImageInfo().downloadable) {
                // The mode is set on the shared downloader instance right before the request it
                // applies to.
                ImageDownloader.getInstance().setMode(ImageDownloader.LoadMode.NO_DOWNLOADED_DRAWABLE);
                ImageDownloader.getInstance().displayImage(imageData.getImageUrl(), imageData.getImageInfo().getFilePath(), imageView, false, new FullImageCallback(this));
            } else {
                // Without a remote url the thumbnail, if any, is the final picture, so the spinner
                // goes away at once.
                progressView.setVisibility(View.GONE);
                loaded = true;
            }
        }

        private static final class ThumbnailCallback implements ImageDownloader.BitmapCallback {
            final ImageBrowserActivity.ImageItemHolder holder;

            ThumbnailCallback(ImageBrowserActivity.ImageItemHolder imageHolder) {
                this.holder = imageHolder;
            }

            @Override
            public final void onResult(boolean result, Bitmap bitmap) {
                // This guard stops a thumbnail from covering a full picture that is already shown.
                if (result && !this.holder.loaded) {
                    this.holder.imageView.setImageBitmap(bitmap);
                }
            }

            @Override
            public final Bitmap fetchBitmap(String origin) {
                return null;
            }
        }

        private static final class FullImageCallback implements ImageDownloader.BitmapCallback {
            final ImageBrowserActivity.ImageItemHolder holder;

            FullImageCallback(ImageBrowserActivity.ImageItemHolder holder) {
                this.holder = holder;
            }

            @Override
            public final void onResult(boolean result, Bitmap bitmap) {
                // On failure the download is retried once through FullImageRetryCallback. The
                // spinner is still hidden and loaded is still set below, so a failed page never
                // keeps spinning and never gets its thumbnail back.
                if (!result || bitmap == null) {
                    // Load failed: download the image again if possible, otherwise show the failure placeholder
                    if (this.holder.imageData.getImageInfo().downloadable) {
                        ImageDownloader.getInstance().displayImage(this.holder.imageData.getImageUrl(), this.holder.imageData.getImageInfo().getFilePath(), this.holder.imageView, false, new FullImageRetryCallback(this));
                    } else {
                        this.holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
                    }
                } else if (BitmapUtil.isOversized(bitmap.getWidth(), bitmap.getHeight())) {
                    // Bitmaps that BitmapUtil.isOversized flags are drawn without a hardware layer.
                    this.holder.imageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
                    this.holder.imageView.setImageBitmap(bitmap);
                } else {
                    this.holder.imageView.setImageBitmap(bitmap);
                }
                this.holder.progressView.setVisibility(View.GONE);
                this.holder.loaded = true;
            }

            @Override
            public final Bitmap fetchBitmap(String origin) {
                return null;
            }
        }

        private static final class FullImageRetryCallback implements ImageDownloader.BitmapCallback {
            final FullImageCallback parent;

            FullImageRetryCallback(FullImageCallback bitmapCallback) {
                this.parent = bitmapCallback;
            }

            @Override
            public final void onResult(boolean result, Bitmap bitmap) {
                // Only a failure reported by the second attempt shows the placeholder. The spinner
                // and the loaded flag were already settled by the first callback.
                if (!result) {
                    this.parent.holder.imageView.setImageResource(R.drawable.photo_placeholder_fail);
                }
            }

            @Override
            public final Bitmap fetchBitmap(String origin) {
                return null;
            }
        }
    }

    /**
     * Fits every new picture (thumbnail, downloaded image, placeholder) to the page again.
     */
    static final class PhotoImageView extends ImageView {
        PhotoViewGestures gestures;

        PhotoImageView(android.content.Context context) {
            super(context);
        }

        @Override
        public void setImageDrawable(Drawable drawable) {
            super.setImageDrawable(drawable);
            if (gestures != null) {
                gestures.update();
            }
        }

        @Override
        public void setImageResource(int resId) {
            super.setImageResource(resId);
            if (gestures != null) {
                gestures.update();
            }
        }
    }

    static final class ViewPagerAdapter extends PagerAdapter {
        final ImageBrowserActivity activity;
        private final ArrayList<ImageData> images;
        /**
         * Holds the holders of the pages currently instantiated. They are added in instantiateItem
         * and removed in destroyItem, so getHolder only finds live pages.
         */
        private final ArrayList<ImageItemHolder> holders = new ArrayList<>();

        ViewPagerAdapter(ImageBrowserActivity activity, ArrayList<ImageData> images) {
            this.activity = activity;
            this.images = images;
        }

        ImageItemHolder getHolder(int position) {
            for (ImageItemHolder holder : holders) {
                if (holder.imageData == images.get(position)) {
                    return holder;
                }
            }
            return null;
        }

        @Override
        public int getCount() {
            return images.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The pager's key object is the holder, and its view is the page's root frame.
            return ((ImageItemHolder) object).rootView == view;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            FrameLayout root = new FrameLayout(activity);
            PhotoImageView imageView = new PhotoImageView(activity);
            root.addView(imageView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            ProgressBar progress = new ProgressBar(activity);
            // The spinner is centred over the full-size picture and is hidden by the load
            // callbacks.
            root.addView(progress, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
            container.addView(root);

            final ImageItemHolder holder = new ImageItemHolder(root, imageView, progress, images.get(position));
            // The same gestures object is kept by the holder, which destroyItem compares it
            // through, and by the view, which refits it on every new drawable.
            holder.gestures = imageView.gestures = new PhotoViewGestures(imageView) {
                @Override
                protected void onZoomChanged(boolean zoomed) {
                    if (zoomed) {
                        activity.photoGestures = this;
                    } else if (activity.photoGestures == this) {
                        activity.photoGestures = null;
                    }
                }
            };
            // Pages with a remote picture and thumbnail-only pages get their own listener pair.
            if (holder.imageData.getImageInfo().downloadable) {
                holder.gestures.setOnScaleListener(new RemotePageTapCloseListener(this));
                imageView.setOnLongClickListener(new RemotePageLongClickSaveListener(this));
            } else {
                holder.gestures.setOnScaleListener(new LocalPageTapCloseListener(this));
                imageView.setOnLongClickListener(new LocalPageLongClickSaveListener(this));
            }
            // The holder is registered before loading starts, so getHolder already finds it if a
            // callback comes back synchronously.
            holders.add(holder);
            holder.load();
            return holder;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ImageItemHolder holder = (ImageItemHolder) object;
            // Cancels any pending display for this view, so a late download does not land in a
            // discarded page.
            ImageDownloader.cancelDisplay(holder.imageView);
            // If the destroyed page was the zoomed one, the field is cleared. Otherwise it would
            // keep pointing at the old page and taps on the other pages would never close the
            // viewer.
            if (activity.photoGestures == holder.gestures) {
                activity.photoGestures = null;
            }
            holders.remove(holder);
            container.removeView(holder.rootView);
        }

        private static final class RemotePageTapCloseListener implements PhotoViewGestures.OnScaleListener {

            final ImageBrowserActivity.ViewPagerAdapter adapter;

            RemotePageTapCloseListener(ImageBrowserActivity.ViewPagerAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public final void onScale() {
                // A tap finishes the activity only when no page is zoomed in. While any page is
                // zoomed, the tap is left to the gestures.
                if (this.adapter.activity.photoGestures == null) {
                    this.adapter.activity.finish();
                }
            }
        }

        private static final class RemotePageLongClickSaveListener implements View.OnLongClickListener {

            final ImageBrowserActivity.ViewPagerAdapter adapter;

            RemotePageLongClickSaveListener(ImageBrowserActivity.ViewPagerAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public final boolean onLongClick(View view) {
                // Runs the save button's listener, so a long press saves exactly as the button
                // does. Returning true consumes the long press.
                this.adapter.activity.clickTarget.callOnClick();
                return true;
            }
        }

        private static final class LocalPageTapCloseListener implements PhotoViewGestures.OnScaleListener {
            final ImageBrowserActivity.ViewPagerAdapter adapter;

            LocalPageTapCloseListener(ImageBrowserActivity.ViewPagerAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public final void onScale() {
                // Same rule as on remote pages: a tap finishes the activity only while no page is
                // zoomed in.
                if (this.adapter.activity.photoGestures == null) {
                    this.adapter.activity.finish();
                }
            }
        }

        private static final class LocalPageLongClickSaveListener implements View.OnLongClickListener {
            final ImageBrowserActivity.ViewPagerAdapter adapter;

            LocalPageLongClickSaveListener(ImageBrowserActivity.ViewPagerAdapter adapter) {
                this.adapter = adapter;
            }

            @Override
            public final boolean onLongClick(View view) {
                // Runs the save button's listener, so a long press saves exactly as the button
                // does. Returning true consumes the long press.
                this.adapter.activity.clickTarget.callOnClick();
                return true;
            }
        }
    }
}
