/*
 * A photo picker grid cell that loads a thumbnail through Fresco and lets the user toggle a
 * selection state. Tapping the select area asks the CheckedChangeListener, if one is set, to
 * approve the new state, applies it with setChecked, then reports the result. setChecked keeps the
 * check box and the mask overlay in step. setReadonlyMode changes both what can be tapped and
 * which state shows the mask, so it should be called before setChecked.
 */
package com.beltatra.view;

import android.content.Context;
import android.graphics.drawable.Animatable;
import android.net.Uri;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.facebook.common.logging.FLog;
import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.controller.BaseControllerListener;
import com.facebook.drawee.controller.ControllerListener;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.imagepipeline.common.ImageDecodeOptions;
import com.facebook.imagepipeline.common.ResizeOptions;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.beltatra.banbi.R;
import com.beltatra.utils.DensityUtils;

public class GridPhotoPickerItemView extends RelativeLayout {
	/**
	 * onBeforeCheckedChange gets the state the item is about to take and can return false to
	 * cancel the toggle; onCheckedChanged gets the state actually applied.
	 */
	public interface CheckedChangeListener {
		boolean onBeforeCheckedChange(boolean checked);
		void onCheckedChanged(boolean checked);
	};
	private SimpleDraweeView icon;
	private CheckBox checkBox;
	private FrameLayout maskLayout;
	private CheckedChangeListener checkedChangeListener;
	private FrameLayout focusLayout;
	/**
	 * Reverses the meaning of the mask in setChecked; only setReadonlyMode sets it, and nothing
	 * clears it.
	 */
	private boolean readonlyMode = false;
	private FrameLayout selectLayout;


	public CheckedChangeListener getOnCheckedChangeListener() {
		return this.checkedChangeListener;
	}
	public void setOnCheckedChangeListener(CheckedChangeListener listener) {
		this.checkedChangeListener = listener;
	}
	public GridPhotoPickerItemView(Context context) {
		this(context, null);
	}

	public GridPhotoPickerItemView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public GridPhotoPickerItemView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.photo_picker_grid_item_view, this, true);

		icon = (SimpleDraweeView)findViewById(R.id.icon);
		checkBox  = (CheckBox)findViewById(R.id.check_box);
		maskLayout = (FrameLayout)findViewById(R.id.layout_mask);
		selectLayout = (FrameLayout)findViewById(R.id.layout_select);
		focusLayout = (FrameLayout)findViewById(R.id.layout_focus);
		focusLayout.setVisibility(INVISIBLE);

		// Both overlays start hidden, which matches an unchecked, unfocused item.
		maskLayout.setVisibility(INVISIBLE);
		selectLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {

				if (GridPhotoPickerItemView.this.checkedChangeListener != null) {
					// The proposed state is the inverse of the current one. A false answer leaves
					// the check box and mask untouched and skips onCheckedChanged.
					if (!GridPhotoPickerItemView.this.checkedChangeListener.onBeforeCheckedChange(!checkBox.isChecked())) {
						return;
					}
				}
				GridPhotoPickerItemView.this.setChecked(!checkBox.isChecked());
				if (GridPhotoPickerItemView.this.checkedChangeListener != null) {
					GridPhotoPickerItemView.this.checkedChangeListener.onCheckedChanged(checkBox.isChecked());
				}
			}
		});
	}

	/**
	 * Changes only the check box and the mask and does not call the listener. Normally the mask
	 * shows over checked items. In read-only mode it shows over unchecked ones, so a checked item
	 * stays clear while the rest are washed out.
	 */
	public void setChecked(boolean check) {
		checkBox.setChecked(check);
		if (readonlyMode) {
			maskLayout.setVisibility(check? INVISIBLE : VISIBLE);
		} else {
			maskLayout.setVisibility(!check? INVISIBLE : VISIBLE);
		}
	}

	/**
	 * Only thumbUrl is loaded. The request decodes the image down to about 100 by 100 dp, follows
	 * rotation metadata, allows local thumbnail previews and renders only the final image.
	 */
	public void setIconUrl(String thumbUrl,String originalUrl) {
		icon.clearAnimation();

		ImageDecodeOptions options = ImageDecodeOptions.newBuilder().build();
		final Uri uri = Uri.parse(thumbUrl);

		ImageRequest imageRequest = ImageRequestBuilder.newBuilderWithSource(uri)
				.setImageDecodeOptions(options)
				.setAutoRotateEnabled(true)
				.setLocalThumbnailPreviewsEnabled(true)
				.setLowestPermittedRequestLevel(ImageRequest.RequestLevel.FULL_FETCH)
				.setProgressiveRenderingEnabled(false)
				.setResizeOptions(new ResizeOptions(DensityUtils.dpToPx(getContext(), 100),DensityUtils.dpToPx(getContext(), 100))).build();
		// Only logs load progress and failures; it does not change the view.
		ControllerListener controllerListener =
				new BaseControllerListener() {
					@Override
					public void onFinalImageSet(
							String id,
							@Nullable Object imageInfo,
							@Nullable Animatable animatable) {
						FLog.d("FrescoImageAdapter", "Final image received");
					}

					@Override
					public void onIntermediateImageSet(String id, @Nullable Object imageInfo) {
						FLog.d("FrescoImageAdapter", "Intermediate image received");
					}

					@Override
					public void onFailure(String id, Throwable throwable) {
						FLog.e(getClass(), throwable, "Error loading %s", id);
					}
				};

		// setImageRequest runs after setUri and replaces the plain request built from the uri, so
		// Fresco uses the resize and rotation options set above.
		AbstractDraweeController controller = Fresco.newDraweeControllerBuilder().setAutoPlayAnimations(false)
				.setControllerListener(controllerListener)
				.setUri(uri)
				.setImageRequest(imageRequest)
				.build();
		icon.setController(controller);
	}

	/**
	 * Hiding the select area removes the only click target, so touch can no longer toggle the
	 * item. The mask turns translucent white.
	 */
	public void setReadonlyMode() {
		checkBox.setVisibility(INVISIBLE);
		this.selectLayout.setVisibility(INVISIBLE);
		maskLayout.setBackgroundColor(0xBBFFFFFF);
		this.readonlyMode = true;
	}

	/**
	 * Shows or hides the focus overlay without affecting the checked state.
	 */
	public void setFocused(boolean focused) {
		this.focusLayout.setVisibility(focused ? VISIBLE : INVISIBLE);
	}
}
