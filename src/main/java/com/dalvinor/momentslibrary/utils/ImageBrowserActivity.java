/*
 * Shows the pictures named in the intent's extras as full-screen pages that can be swiped. The
 * page count comes from the thumbnail file list alone, and the URL list may be shorter or missing.
 * Each page decodes its thumbnail file at once, then asks ImageLoader for the full picture by URL.
 * ViewerCallback swaps the loaded bitmap in and attaches a PhotoViewController for zooming. A page
 * without a URL hands its thumbnail straight to the callback, so it can be zoomed as well.
 */
package com.dalvinor.momentslibrary.utils;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dalvinor.momentslibrary.utils.photoView.PhotoViewController;

import java.util.ArrayList;

/**
 * Full-screen pages of pictures, taking the extras of the host's image browser: the local
 * thumbnail files, optionally the pictures' URLs, and the page to open. Each page shows its
 * thumbnail at once and the full picture when the loader has it; the full picture can be zoomed.
 */
public class ImageBrowserActivity extends Activity {
    /**
     * The starting intent must use these extra keys; onCreate reads all three.
     */
    public static final String IMAGES_URL = "imageBrowserImagesUrl";
    public static final String THUMBS_LOCAL_FILE = "imageBrowserThumbsLocalFile";
    public static final String DEFAULT_INDEX = "imageBrowserDefaultIndex";

    private ArrayList<String> imageUrls;
    private ArrayList<String> thumbFiles;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // May be null, in which case every page shows only its thumbnail.
        imageUrls = getIntent().getStringArrayListExtra(IMAGES_URL);
        thumbFiles = getIntent().getStringArrayListExtra(THUMBS_LOCAL_FILE);
        // With no thumbnail list the pager has zero pages, because getCount reads only this list.
        if (thumbFiles == null) {
            thumbFiles = new ArrayList<String>();
        }
        ViewPager pager = new ViewPager(this);
        pager.setBackgroundColor(0xFF000000);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                // For example, three thumbnail files and two URLs give three pages, and the third
                // page never loads a full picture.
                return thumbFiles.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                // Each page's key object is the ImageView that instantiateItem returns, so a view
                // matches only itself.
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                ImageView imageView = new ImageView(ImageBrowserActivity.this);
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
                // decodeFile returns null for a missing or undecodable file, and the page then
                // stays blank unless a full picture arrives.
                Bitmap thumb = BitmapFactory.decodeFile(thumbFiles.get(position));
                if (thumb != null) {
                    imageView.setImageBitmap(thumb);
                }
                container.addView(imageView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                ViewerCallback callback = new ViewerCallback(imageView);
                // The URL is used only when the list reaches this position and the entry there is
                // not null.
                if (imageUrls != null && position < imageUrls.size() && imageUrls.get(position) != null) {
                    String url = imageUrls.get(position);
                    // Md5Utils.md5 of the URL is passed along with the URL, the view and the
                    // callback.
                    ImageLoader.getInstance().displayImage(url, Md5Utils.md5(url), imageView, true, callback);
                } else {
                    // Calling the callback directly gives the thumbnail the same treatment as a
                    // loaded picture, including zoom, when it decoded.
                    callback.onResult(thumb != null, thumb);
                }
                return imageView;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                // The view's pending load is cancelled as its page leaves the pager, before the
                // view is removed.
                ImageLoader.cancelLoad((ImageView) object);
                container.removeView((View) object);
            }
        });
        setContentView(pager);
        // Runs after the adapter is set, and with no extra the first page (index 0) opens.
        pager.setCurrentItem(getIntent().getIntExtra(DEFAULT_INDEX, 0));
    }

    /**
     * Puts a page's loaded picture in place and makes it zoomable.
     */
    final class ViewerCallback implements ImageLoader.LoadCallback {
        private final ImageView imageView;

        ViewerCallback(ImageView imageView) {
            this.imageView = imageView;
        }

        @Override
        public void onResult(boolean success, Bitmap bitmap) {
            // A failed load or a null bitmap leaves the thumbnail in place with no zoom
            // controller.
            if (success && bitmap != null) {
                imageView.setImageBitmap(bitmap);
                // The controller is kept in no field; it registers itself as the view's touch
                // listener, which holds it.
                new PhotoViewController(imageView, new NoOpTapListener(this));
            }
        }

        @Override
        public Bitmap getBitmap() {
            return null;
        }

        /**
         * Listener bound to the enclosing ViewerCallback. It declares no listener methods of its own.
         */
        private static final class NoOpTapListener implements com.dalvinor.momentslibrary.utils.photoView.PhotoViewController.Listener {
            /**
             * Reference to the enclosing ViewerCallback, set once by the constructor.
             */
            final ImageBrowserActivity.ViewerCallback viewerCallback;

            /**
             * NoOpTapListener overrides nothing, so single taps reach Listener's default
             * onPhotoTap and have no effect.
             */
            NoOpTapListener(ImageBrowserActivity.ViewerCallback viewerCallback) {
                this.viewerCallback = viewerCallback;
            }
        }
    }
}
