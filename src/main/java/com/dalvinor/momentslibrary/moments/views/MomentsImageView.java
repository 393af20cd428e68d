/*
 * Shows one image attachment as a thumbnail loaded through ImageLoader, with a short delayed start
 * and up to five retries. setImage turns the attachment id into a small-image URL. When that URL
 * differs from the one shown, it resets state and schedules retryTask, which calls loadImage.
 * loadImage skips URLs that are already shown or already in flight, then starts the load.
 * currentUrl holds the URL on screen and pendingUrl the one being fetched. In single-image mode
 * the callback places the bitmap and sizes the view itself; otherwise ImageLoader is given the
 * ImageView directly.
 */
package com.dalvinor.momentslibrary.moments.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.model.ImageAttachment;
import com.dalvinor.momentslibrary.moments.store.ApiHelper;
import com.dalvinor.momentslibrary.utils.DelayedTrigger;
import com.dalvinor.momentslibrary.utils.ImageLoader;
import com.dalvinor.momentslibrary.utils.Logger2;
import com.dalvinor.momentslibrary.utils.Md5Utils;

import java.util.Timer;
import java.util.TimerTask;

public class MomentsImageView extends RelativeLayout {
    /**
     * A null currentUrl is replaced by the empty string, so callers can call equals on the result
     * without a null check.
     */
    public String getCurrentUrl() {
		return (currentUrl==null) ? (currentUrl = "") : currentUrl;
	}

	public void setCurrentUrl(String currentUrl) {
		this.currentUrl = currentUrl;
	}

	/**
	 * currentUrl is "" while nothing is shown or a load is outstanding and becomes the URL only
	 * after a successful load; pendingUrl is set when a request starts and goes back to "" when
	 * its callback runs.
	 */
	private String currentUrl, pendingUrl;
	/**
	 * Every place that schedules this task calls reset first, then schedule with a delay in
	 * milliseconds; firing it runs loadImage.
	 */
	private DelayedTrigger retryTask = new DelayedTrigger() {
        @Override
        protected final void onTrigger() {
            loadImage();
        }
    };
    /**
     * This resets to 0 only when setImage sees a new URL. A failure retries while it is below 5,
     * so one URL gets at most 6 attempts: the first one plus 5 retries.
     */
    private int retryCount = 0;
	private ItemEventListener listItemEvent;
	private ImageView backImageView;
    private ImageView imageView;
    private ImageView closeButton;
    private ImageAttachment image;
    private boolean singleImageMode, addMode;
	private Timer timer;
	private TimerTask timerTask;
    
    /**
     * The close button starts hidden and only setAddMode makes it visible.
     */
    public MomentsImageView(Context context) {
        super(context);
        ((LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_moments_attachment_image, this, true);
        backImageView = (ImageView) findViewById(R.id.image_view_back);
        imageView = (ImageView) findViewById(R.id.image_view);
        closeButton = (ImageView) findViewById(R.id.image_button);
        closeButton.setVisibility(View.GONE);
    }

    public void setOnClickCloseButtonListener(View.OnClickListener listener) {
        closeButton.setOnClickListener(listener);
    }

     public void setSingleImageMode(boolean singleImageMode) {
        this.singleImageMode = singleImageMode;
    }

    public void setAddMode(boolean addMode) {
        // An unchanged mode returns early. Otherwise one square LayoutParams object, sized from
        // one of two dimension resources, is applied to both image views.
        if (this.addMode == addMode) return;
        this.addMode = addMode;
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(addMode ? R.dimen.attachment_add_size : R.dimen.attachment_image_size);
        lp.height = lp.width;
        //do resize
        imageView.setLayoutParams(lp);
        backImageView.setLayoutParams(lp);
        closeButton.setVisibility(addMode ? View.VISIBLE : View.GONE);
    }

    public ImageAttachment getImage() {
        return image;
    }

    /**
     * A null attachment cancels the pending load but leaves the current bitmap and URL fields as
     * they are.
     */
    public void setImage(final ImageAttachment image) {
        if (image == null) {
            ImageLoader.cancelLoad(imageView);
            this.image = null;
            return;
        }
        this.image = image;

        // An attachment without an id blanks the view and both URL fields, so the next attachment
        // that has an id always counts as a new URL.
        if (image.id == null) {
            imageView.setImageResource(android.R.color.transparent);
            setCurrentUrl("");
            pendingUrl = "";
            ImageLoader.cancelLoad(imageView);
            return;
        }

        // When the dimensions are already known, the view is sized before the bitmap arrives.
        if (singleImageMode && image.width > 0 && image.height > 0) {
            resizeImage(image.width, image.height);
        }
        
        String url = ApiHelper.getInstance().getSmallImageUrl(image.id);
        // currentUrl is "" while a load is pending, so calling again with the same attachment
        // during a load cancels it and schedules a fresh one.
        if (!getCurrentUrl().equals(url)) {
        	Logger2.rotate();
        	setCurrentUrl("");
            pendingUrl = "";
            retryCount = 0;
            imageView.setImageResource(R.color.transparent);
            ImageLoader.cancelLoad(imageView);

            // load after a short delay, longer when the list item event asks for it
            retryTask.reset();
            // The delay is 500 ms when a listener exists and its onClick returns true, and 100 ms
            // otherwise.
            retryTask.schedule(((listItemEvent != null) && listItemEvent.onClick()) ? 500 : 100);
        }
    }

    final Handler handler = new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message msg) {
			// A message whose what is 1 cancels and drops timer and timerTask before loading.
			// Returning false leaves the message unconsumed.
			if (msg.what == 1) {
            	if (timer != null) {
            		timer.cancel();
            		timer = null;
            	}
            	if (timerTask != null) {
            		timerTask.cancel();
            		timerTask = null;
            	}
				loadImage();
            }
	        return false;
		}
	});

    public final void loadImage() {
        // While the listener's onLongClick returns false, nothing loads and currentUrl is cleared,
        // so a later setImage with the same attachment loads again.
        if ((listItemEvent != null) && !listItemEvent.onLongClick()) {
        	setCurrentUrl("");
        	return;
        }
        
        
        // This needs image to be non-null with an id, as setImage ensures before it schedules.
        final String url = ApiHelper.getInstance().getSmallImageUrl(image.id);
        if ((url != null) && url.equalsIgnoreCase(getCurrentUrl())) {
            return;
        }
        setCurrentUrl("");

        // A second trigger that arrives while the same URL is in flight returns here and does not
        // start a duplicate request.
        if ((pendingUrl != null) && pendingUrl.equalsIgnoreCase(url)) {
            return;
        }
        pendingUrl = url;

        if (singleImageMode) {
            if (image.width > 0 && image.height > 0) {
                resizeImage(image.width, image.height);
            }
            ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
            imageView.clearAnimation();
            // The target view is null here, so the callback must place the bitmap itself.
            ImageLoader.getInstance().displayImage(url, Md5Utils.md5(image.id), null, true, new ImageLoader.LoadCallback() {
                @Override
                public void onResult(boolean success, Bitmap bitmap) {
                    // A result for an attachment no longer shown is dropped.
                    if (!url.equals(ApiHelper.getInstance().getSmallImageUrl(image.id))) return;
                    pendingUrl = "";
                    if (!success) {
                        // After a failure, a retry is scheduled 500 ms later until retryCount
                        // reaches 5; after that the view stays blank.
                        if (retryCount < 5) {
                            Logger2.rotate();
                            retryCount ++;
                            retryTask.reset();
                            retryTask.schedule(500);
                        }
                    } else {
                        if (bitmap == null) return;
                        // The bitmap's size is written back into the attachment, so the next
                        // setImage can size the view before loading.
                        if (image.width == 0 || image.height == 0) {
                            image.width = bitmap.getWidth();
                            image.height = bitmap.getHeight();
                            resizeImage(bitmap.getWidth(), bitmap.getHeight());
                        }
                        imageView.clearAnimation();
                        imageView.setImageBitmap(bitmap);
                        setCurrentUrl(url);
                        fadeIn();
                    }
                }

                @Override
                public Bitmap getBitmap() {
                    return null;
                }
            });
        } else {
            ImageLoader.getInstance().setLoadMode(ImageLoader.LoadMode.NO_DOWNLOADED_DRAWABLE);
            imageView.clearAnimation();
            // ImageLoader draws into imageView itself. Unlike single mode, this callback does not
            // check that the URL still belongs to the current attachment.
            ImageLoader.getInstance().displayImage(url, Md5Utils.md5(image.id), imageView, true, new ImageLoader.LoadCallback() {
                @Override
                public void onResult(boolean success, Bitmap bitmap) {
                    pendingUrl = "";
                    if (!success) {
                        if (retryCount < 5) {
                        	retryCount ++;
                        	retryTask.reset();
                            retryTask.schedule(500);
                        }
                    } else {
                        setCurrentUrl(url);
                        fadeIn();
                    }
                }

                @Override
                public Bitmap getBitmap() {
                    return null;
                }
            });
        }
    }

    public final void fadeIn() {
        // In add mode no fade runs. The animation keeps its end state, and the view's own alpha is
        // also set to 1 when it ends.
        if (addMode) return;
        final Animation anim = new AlphaAnimation(0f, 1f);
        anim.setFillAfter(true);
        anim.setDuration(100);
        anim.setAnimationListener(new Animation.AnimationListener() {
            @Override public void onAnimationStart(Animation animation) {}
            @Override public void onAnimationRepeat(Animation animation) {}
            @Override public void onAnimationEnd(Animation animation) {
                imageView.setAlpha(1f);
            }
        });

        imageView.clearAnimation();
        imageView.startAnimation(anim);
    }

    /**
     * Width starts at twice the base size S. Tall images (h/w > 2) get a height of 2 × width,
     * cropped. Wide images (w/h > 2.5) become S high and 2.5S wide, cropped. Anything else keeps
     * its ratio and is stretched to fit. For example, with S=100 and a 300×200 image: width 200,
     * r≈0.667, height 133.
     */
    public final void resizeImage(int w, int h) {
        ViewGroup.LayoutParams lp = imageView.getLayoutParams();
        lp.width = getResources().getDimensionPixelOffset(R.dimen.attachment_image_size) * 2;
        float r = (float) h / w;
        if (r > 2.0) {
            lp.height = (int) (lp.width * 2.0f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else if (((float) w / h) > 2.5) {
            lp.height = getResources().getDimensionPixelOffset(R.dimen.attachment_image_size);
            lp.width = (int) (lp.height * 2.5f);
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        } else {
            lp.height = (int) (lp.width * r);
            imageView.setScaleType(ImageView.ScaleType.FIT_XY);
        }
        backImageView.setLayoutParams(lp);
        imageView.setLayoutParams(lp);
    }

    public ItemEventListener getOnListItemEvent() {
    	return listItemEvent;
    }
    
    public void setOnListItemEvent(ItemEventListener l) {
    	listItemEvent = l;
    }
}
