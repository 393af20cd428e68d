/*
 * Builds one row of a spinner's dropdown by inflating a layout with an icon, a label and a check
 * mark into itself. The owner can then set the label, load the icon from a URL through Fresco, and
 * show or hide the check mark. The child views are looked up once in the constructor, so every
 * setter relies on the inflated layout holding those ids.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class SpinnerItemView extends RelativeLayout {
    private TextView nameText;
    private SimpleDraweeView iconView;
    private ImageView checkedIcon;

    public SpinnerItemView(Context context) {
        this(context, null);
    }

    public SpinnerItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors funnel here, so inflation and the view lookups happen once per
     * instance whichever constructor is used.
     */
    public SpinnerItemView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        LayoutInflater li = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflating with attachToRoot true puts the layout's views directly under this
        // RelativeLayout, which is why findViewById on this works right after.
        li.inflate(R.layout.spinner_item_view, this, true);
        iconView = (SimpleDraweeView) findViewById(R.id.icon);
        nameText = (TextView) findViewById(R.id.text_name);
        checkedIcon = (ImageView) findViewById(R.id.icon_checked);
        // INVISIBLE rather than GONE keeps the check mark's space reserved, so a row lays out the
        // same whether it is checked or not.
        checkedIcon.setVisibility(View.INVISIBLE);
    }

    public void setText(String text) {
        nameText.setText(text);
    }

    public void setIconUrl(String url, String item) {
        ImageDecodeOptions imageDecodeOptions = ImageDecodeOptions.newBuilder()
            .build();
        Uri uri = Uri.parse(url);
        // The request downsamples the decoded image to a 50dp square converted to pixels by
        // DensityUtils.dpToPx. It allows a full fetch, rotates by the image's orientation tag,
        // shows local thumbnails first and skips progressive rendering passes.
        ImageRequest request = ImageRequestBuilder.newBuilderWithSource(uri)
                .setImageDecodeOptions(imageDecodeOptions)
                .setAutoRotateEnabled(true)
                .setLocalThumbnailPreviewsEnabled(true)
                .setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
                .setProgressiveRenderingEnabled(false)
                .setResizeOptions(new ResizeOptions(DensityUtils.dpToPx(getContext(), 50.0F), DensityUtils.dpToPx(getContext(), 50.0F)))
                .build();
        // The listener only logs: intermediate and final image events at debug level, and failures
        // at error level with the request id. It does not change the view.
        BaseControllerListener controllerListener = new BaseControllerListener() {
            @Override
            public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
                logIntermediateImage();
            }

            @Override
            public void onFailure(String id, Throwable throwable) {
                FLog.e(getClass(), throwable, "Error loading %s", id);
            }

            @Override
            public void onFinalImageSet(String id, @Nullable Object imageInfo, @Nullable Animatable animatable) {
                logFinalImage();
            }

            private void logIntermediateImage() {
                FLog.d("FrescoImageAdapter", "Intermediate image received");
            }

            private void logFinalImage() {
                FLog.d("FrescoImageAdapter", "Final image received");
            }
        };
        // Animations are not auto-started, so an animated icon is shown without playing unless its
        // Animatable is started.
        AbstractDraweeController draweeController = Fresco.newDraweeControllerBuilder()
            .setAutoPlayAnimations(false)
            .setControllerListener(controllerListener)
            .setUri(uri)
            .setImageRequest(request)
            .build();
        // Each call replaces the controller on the icon view, so a reused row shows the image of
        // the latest URL passed in.
        iconView.setController(draweeController);

    }

    /**
     * Toggling only between VISIBLE and INVISIBLE, never GONE, keeps the row's layout constant
     * when the check mark changes.
     */
    public void setIconCheckedVisible(boolean visible) {
        checkedIcon.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
