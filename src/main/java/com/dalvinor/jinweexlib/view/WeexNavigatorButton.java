/*
 * Shows an optional title and an optional icon side by side, and reports its content width for the
 * navigator's title-centring maths. The icon comes from one of three sources in order: a positive
 * resource id, a data:image string decoded inline, or any other URI fetched through the Fresco
 * pipeline, whose result IconDataSubscriber writes back only if the icon view's tag still names
 * it. applyIcon re-applies the resource id after colour changes and fetch results, so a set
 * resource replaces any loaded bitmap.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.annotation.AttrRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.facebook.common.executors.UiThreadImmediateExecutorService;
import com.facebook.common.references.CloseableReference;
import com.facebook.datasource.DataSource;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.image.CloseableImage;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.dalvinor.jinweexlib.R;
import com.dalvinor.jinweexlib.util.BitmapUtils;

public class WeexNavigatorButton extends LinearLayout {

    TextView titleView;
    ColorImageView iconView;
    /**
     * -1 means no resource icon; applyIcon does nothing while this is negative.
     */
    int iconResId = -1;
    private int iconColor;

    private void applyContent (String title, String icon, int iconResId) {
        this.iconResId = iconResId;
        // A pending icon fetch for the old content is no longer this button's latest.
        iconView.setTag (null);
        if (TextUtils.isEmpty (title)) {
            titleView.setVisibility (GONE);
        } else {
            titleView.setText (title);
            titleView.setVisibility (VISIBLE);
        }
        // A positive resource id takes priority and the icon string is then ignored.
        if (iconResId > 0) {
            applyIcon ();
        } else {
            if (TextUtils.isEmpty (icon)) {
                iconView.setVisibility (GONE);
            } else {
                if (icon.startsWith ("data:image")) {
                    Bitmap bitmap = BitmapUtils.decodeBase64 (icon);
                    // A failed decode returns null and hides the icon rather than leaving the old
                    // one showing.
                    if (null != bitmap) {
                        iconView.setImageBitmap (bitmap);
                        iconView.setVisibility (VISIBLE);
                    } else {
                        iconView.setVisibility (GONE);
                    }
                } else {
                    // Drops the tinted copy, which setImageBitmap does not clear, so tinting is
                    // redone from whatever drawable is current at the next draw.
                    iconView.bitmap = null;
                    ImageDecodeOptions decodeOptions = ImageDecodeOptions.newBuilder ().build ();
                    final ImageRequest imageRequest = ImageRequestBuilder
                            .newBuilderWithSource (Uri.parse (icon))
                            .setImageDecodeOptions (decodeOptions)
                            .setAutoRotateEnabled (true)
                            .setLocalThumbnailPreviewsEnabled (true)
                            .setLowestPermittedRequestLevel (ImageRequest.RequestLevel.FULL_FETCH)
                            .setProgressiveRenderingEnabled (false)
                            .build ();
                    ImagePipeline imagePipeline = Fresco.getImagePipeline ();
                    DataSource<CloseableReference<CloseableImage>> dataSource =
                            imagePipeline.fetchDecodedImage (imageRequest, new Object ());
                    IconDataSubscriber iconDataSubscriber = new IconDataSubscriber (this);
                    // Callbacks run on the UI thread, so the subscriber can change the views
                    // directly.
                    dataSource.subscribe (iconDataSubscriber, UiThreadImmediateExecutorService.getInstance ());
                }
            }
        }
    }

    public WeexNavigatorButton (@NonNull Context context) {
        this (context, null);
    }

    public WeexNavigatorButton (@NonNull Context context, @Nullable AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public WeexNavigatorButton (@NonNull Context context, @Nullable AttributeSet attrs, @AttrRes int defStyleAttr) {
        super (context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        // Attached to this layout, so rootView is this button; both children then start hidden
        // until content is set.
        View rootView = layoutInflater.inflate (R.layout.jin_button_navigator_weex, this, true);
        iconView = (ColorImageView) rootView.findViewById (R.id.image_button);
        titleView = (TextView) rootView.findViewById (R.id.text_view);
        titleView.setVisibility (GONE);
        iconView.setVisibility (GONE);
    }

    final void applyIcon () {
        if (iconResId < 0) {
            return;
        }
        // Reloading the resource also drops ColorImageView's cached tint, so a new icon colour
        // shows on the next draw.
        iconView.setImageResource (iconResId);
        iconView.setVisibility (VISIBLE);
    }

    /**
     * The icon counts by its laid-out width, so it adds 0 before the first layout. Example: icon
     * 48px, text measuring 30px against a 40px minimum, 8px padding gives 48 + 40 + 2 * 8 = 104;
     * with nothing visible the result stays 0 and no padding is added.
     */
    public int getContentWidth () {
        int width = 0;
        if (iconView.getVisibility () == VISIBLE) {
            width += iconView.getWidth ();
        }
        if (titleView.getVisibility () == VISIBLE) {
            String text = titleView.getText ().toString ();
            float length = titleView.getPaint ().measureText (text);
            if (length > getResources ().getDimensionPixelOffset (R.dimen.weex_navigator_button_text_min_width)) {
                width += (int) length;
            } else {
                width += getResources ().getDimensionPixelOffset (R.dimen.weex_navigator_button_text_min_width);
            }
        }
        if (width > 0) {
            width = width + getResources ().getDimensionPixelOffset (R.dimen.weex_navigator_button_padding) * 2;
        }
        return width;
    }

    public void setEnableIconColor (boolean enableIconColor) {
        // Only toggles tinting; the colour itself comes from setIconColor.
        iconView.setEnableTinColor (enableIconColor);
    }

    public void setIconColor (int iconColor) {
        this.iconColor = iconColor;
        iconView.setTinColor (this.iconColor);
        applyIcon ();
    }

    public void setTitleColor (int titleColor) {
        titleView.setTextColor (titleColor);
    }
}
