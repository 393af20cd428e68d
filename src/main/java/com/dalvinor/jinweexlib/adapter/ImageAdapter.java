/*
 * Feeds the loader's URL into a Fresco controller on a DraweeImageView, or clears the image when
 * the URL is blank. A listener sets the view's ready flag when Fresco delivers the final image.
 */
package com.dalvinor.jinweexlib.adapter;

import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.text.TextUtils;
import android.widget.ImageView;

import com.dalvinor.jinweexlib.componentView.DraweeImageView;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.imagepipeline.image.ImageInfo;

import org.apache.weex.adapter.IWXImgLoaderAdapter;

/**
 * Loads the src of an image component with Fresco into its DraweeImageView, and marks the view
 * ready once the image is set, so an animated image can start.
 */
public class ImageAdapter implements IWXImgLoaderAdapter {

    @Override
    public void setImage(String url, ImageView view) {
        if (!(view instanceof DraweeImageView)) {
            return;
        }
        final DraweeImageView imageView = (DraweeImageView) view;
        // Whitespace-only text such as "  " also counts as empty and clears the current image.
        if (TextUtils.isEmpty(url) || TextUtils.isEmpty(url.trim())) {
            imageView.setImageURI((Uri) null);
            return;
        }
        // Passing the old controller lets Fresco reuse it for the new URI instead of building one
        // from nothing.
        imageView.setController(Fresco.newDraweeControllerBuilder()
                .setUri(Uri.parse(url))
                .setOldController(imageView.getController())
                .setControllerListener(new BaseControllerListener<ImageInfo>() {
                    @Override
                    public void onFinalImageSet(String id, ImageInfo imageInfo, Animatable animatable) {
                        imageView.setImageReady(true);
                    }
                })
                .build());
    }
}
