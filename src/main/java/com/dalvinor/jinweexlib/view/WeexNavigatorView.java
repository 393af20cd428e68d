/*
 * Lays out a navigation bar with five buttons, one per NavigatorSlot, inflated once and hidden
 * until configured. The content setters all funnel into configureButton, which picks the slot's
 * button and either clears it when given nothing or fills in title, icon, colours and layout
 * direction, using defaultColor from setNavigatorColors wherever a colour of 0 is passed. After
 * each layout pass onLayout sets the title button's side margins from the widths of the visible
 * side buttons, keeping the title centred when it fits. Click listeners are set separately and are
 * removed only when a slot is cleared.
 */
package com.dalvinor.jinweexlib.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.support.v4.view.ViewCompat;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;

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
import com.beltatra.utils.DensityUtils;

public class WeexNavigatorView extends RelativeLayout {

    /**
     * Selects which of the five buttons a call acts on; each constant maps to exactly one button
     * field in configureButton and setButtonClickListener.
     */
    public enum NavigatorSlot {
        LEFT,
        LEFT_MORE,
        TITLE,
        RIGHT_MORE,
        RIGHT
    }

    private WeexNavigatorButton leftButton;
    private WeexNavigatorButton leftMoreButton;
    private WeexNavigatorButton titleButton;
    private WeexNavigatorButton rightMoreButton;
    private WeexNavigatorButton rightButton;

    /**
     * Computes the title margins the same way onLayout does. Example at 2px per dp: width 360 with
     * 16px padding leaves 328; a visible 80px left button gives 2 + 80 = 82, a 50px plus 40px
     * right pair gives 92; free = 328 - 2 * 92 = 144. A 120px title fits, so both margins become
     * 92; a 160px title does not, so the margins stay 82 and 92 and the title can sit off-centre.
     */
    private void updateTitleMargins () {
        int visibleWidth = getWidth () - getResources ().getDimensionPixelOffset (R.dimen.weex_navigator_padding) * 2;
        // The 1dp base applies even when a side has no visible buttons.
        int recountLeft = DensityUtils.dpToPx (getContext (), 1.0F);
        int recountRight = DensityUtils.dpToPx (getContext (), 1.0F);
        if (leftButton.getVisibility () == View.VISIBLE) {
            recountLeft += leftButton.getWidth ();
        }
        if (leftMoreButton.getVisibility () == View.VISIBLE) {
            recountLeft += leftMoreButton.getWidth ();
        }
        if (rightMoreButton.getVisibility () == View.VISIBLE) {
            recountRight += rightMoreButton.getWidth ();
        }
        if (rightButton.getVisibility () == View.VISIBLE) {
            recountRight += rightButton.getWidth ();
        }
        int recountMax = Math.max (recountLeft, recountRight);
        // Reserves the wider side twice, since a centred title needs that much room on both sides.
        int free = visibleWidth - recountMax * 2;
        int titleWidth = titleButton.getContentWidth ();
        getClass ().getName ();
        LayoutParams layoutParams = (LayoutParams) titleButton.getLayoutParams ();
        if (free > titleWidth) {
            // enough room: use the wider side on both sides so the title stays centered
            if (recountLeft > recountRight) {
                recountRight = recountLeft;
            } else {
                recountLeft = recountRight;
            }
        }
        // Only a real change sets the params, since setLayoutParams requests another layout.
        if (layoutParams.leftMargin != recountLeft || layoutParams.rightMargin != recountRight) {
            layoutParams.setMargins (recountLeft, 0, recountRight, 0);
            titleButton.setLayoutParams (layoutParams);
        }
    }

    @Override
    protected void onLayout (boolean changed, int l, int t, int r, int b) {
        // Runs first so the side buttons' getWidth values reflect this pass before the margins are
        // worked out from them.
        super.onLayout (changed, l, t, r, b);
        // Margins follow buttons shown, hidden or resized at the same width; the cycle started by
        // setLayoutParams below ends at the next pass, which finds the margins unchanged.
        int visibleWidth = getWidth () - getResources ().getDimensionPixelOffset (R.dimen.weex_navigator_padding) * 2;
        int recountLeft = DensityUtils.dpToPx (getContext (), 1.0F);
        int recountRight = DensityUtils.dpToPx (getContext (), 1.0F);
        if (leftButton.getVisibility () == View.VISIBLE) {
            recountLeft += leftButton.getWidth ();
        }
        if (leftMoreButton.getVisibility () == View.VISIBLE) {
            recountLeft += leftMoreButton.getWidth ();
        }
        if (rightMoreButton.getVisibility () == View.VISIBLE) {
            recountRight += rightMoreButton.getWidth ();
        }
        if (rightButton.getVisibility () == View.VISIBLE) {
            recountRight += rightButton.getWidth ();
        }
        int recountMax = Math.max (recountLeft, recountRight);
        int free = visibleWidth - recountMax * 2;
        int titleWidth = titleButton.getContentWidth ();
        getClass ().getName ();
        LayoutParams layoutParams = (LayoutParams) titleButton.getLayoutParams ();
        if (free > titleWidth) {
            // enough room: use the wider side on both sides so the title stays centered
            if (recountLeft > recountRight) {
                recountRight = recountLeft;
            } else {
                recountLeft = recountRight;
            }
        }
        if (layoutParams.leftMargin != recountLeft || layoutParams.rightMargin != recountRight) {
            layoutParams.setMargins (recountLeft, 0, recountRight, 0);
            titleButton.setLayoutParams (layoutParams);
        }
    }

    /**
     * Null text, null icon and iconResId -1 together clear the slot; anything else shows it. An
     * empty string still counts as content: text "" with no icon shows the button with both its
     * title and icon hidden.
     */
    private void configureButton (NavigatorSlot slot, int textColor, int iconColor, String text, String icon, int iconResId, boolean isRtl) {
        WeexNavigatorButton button = null;
        switch (slot) {
            case LEFT: button = leftButton; break;
            case LEFT_MORE: button = leftMoreButton; break;
            case TITLE: button = titleButton; break;
            case RIGHT_MORE: button = rightMoreButton; break;
            case RIGHT: button = rightButton; break;
        }
        if (button == null) return;
        if (text == null && icon == null && iconResId == -1) {
            button.setOnClickListener (null);
            button.setVisibility (View.GONE);
        } else {
            // A colour of 0 falls back to defaultColor, so fully transparent black cannot be
            // requested; tinting is switched on only for an explicit non-zero icon colour, leaving
            // default-coloured icons untinted.
            button.setTitleColor (textColor == 0 ? defaultColor : textColor);
            button.setIconColor (iconColor == 0 ? defaultColor : iconColor);
            button.setEnableIconColor (iconColor != 0);
            // Set before the icon branch so applyIcon and later colour changes use this slot's new
            // resource id.
            button.iconResId = iconResId;
            // A pending icon fetch for the old content is no longer this button's latest.
            button.iconView.setTag (null);
            if (TextUtils.isEmpty (text)) {
                button.titleView.setVisibility (GONE);
            } else {
                button.titleView.setText (text);
                button.titleView.setVisibility (VISIBLE);
            }
            if (iconResId > 0) {
                button.applyIcon ();
            } else {
                if (TextUtils.isEmpty (icon)) {
                    button.iconView.setVisibility (GONE);
                } else {
                    if (icon.startsWith ("data:image")) {
                        Bitmap bitmap = BitmapUtils.decodeBase64 (icon);
                        if (null != bitmap) {
                            button.iconView.setImageBitmap (bitmap);
                            button.iconView.setVisibility (VISIBLE);
                        } else {
                            button.iconView.setVisibility (GONE);
                        }
                    } else {
                        // Drops the cached tinted copy, which setImageBitmap does not clear.
                        button.iconView.bitmap = null;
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
                        IconDataSubscriber iconDataSubscriber = new IconDataSubscriber (button);
                        // Results arrive on the UI thread, and the subscriber ignores them if a
                        // later configureButton call has reset this icon's tag.
                        dataSource.subscribe (iconDataSubscriber, UiThreadImmediateExecutorService.getInstance());
                    }
                }
            }
            button.setVisibility (View.VISIBLE);
            // Direction is reapplied on every configure, so a call that passes no isRtl, such as
            // the icon-resource setter, resets the button to left-to-right.
            ViewCompat.setLayoutDirection (button, isRtl ? ViewCompat.LAYOUT_DIRECTION_RTL : ViewCompat.LAYOUT_DIRECTION_LTR);
        }
    }

    /**
     * Fallback for zero colour arguments; 0 until setNavigatorColors runs.
     */
    private int defaultColor;

    /**
     * Recolours the titles and icon tint colours of all five buttons at once, hidden ones
     * included, and stores textColor as the fallback for later configure calls. Tinting is not
     * switched on here, so the icon colour shows only on buttons already configured with an
     * explicit icon colour.
     */
    public final void setNavigatorColors (int bgColor, int textColor) {
        this.defaultColor = textColor;
        setBackgroundColor (bgColor);
        leftButton.setTitleColor (textColor);
        leftMoreButton.setTitleColor (textColor);
        titleButton.setTitleColor (textColor);
        rightButton.setTitleColor (textColor);
        rightMoreButton.setTitleColor (textColor);
        leftButton.setIconColor (textColor);
        leftMoreButton.setIconColor (textColor);
        titleButton.setIconColor (textColor);
        rightButton.setIconColor (textColor);
        rightMoreButton.setIconColor (textColor);
    }

    public final void clearButton (NavigatorSlot slot) {
        // Passes exactly the null, null, -1 combination that configureButton treats as clearing,
        // which also removes the click listener.
        configureButton (slot, 0, 0, null, null, -1, false);
    }

    public final void setButtonIconResWithColors (NavigatorSlot slot, int textColor, int iconColor, int iconResId) {
        // Text and icon string are null, so only the resource icon can show; an id of 0 still
        // shows the button but with nothing in it, since neither a resource nor an icon string
        // applies.
        configureButton (slot, textColor, iconColor, null, null, iconResId, false);
    }

    private void setButtonIconRes (NavigatorSlot slot, int textColor, int iconColor, int iconResId) {
        setButtonIconResWithColors (slot, textColor, iconColor, iconResId);
    }

    private void setButtonIcon (NavigatorSlot slot, int iconResId) {
        // Zero colours mean defaultColor with tinting off.
        setButtonIconResWithColors (slot, 0, 0, iconResId);
    }

    public final void setButtonContent (NavigatorSlot slot, int textColor, int iconColor, String text, String icon, boolean isRtl) {
        // Passing -1 means null text together with a null icon clears the slot.
        configureButton (slot, textColor, iconColor, text, icon, -1, isRtl);
    }

    private void setButtonText (NavigatorSlot slot, int textColor, int iconColor, String text, boolean isRtl) {
        configureButton (slot, textColor, iconColor, text, null, -1, isRtl);
    }

    public final void setButtonClickListener (NavigatorSlot slot, OnClickListener clickListener) {
        WeexNavigatorButton button = null;
        switch (slot) {
            case LEFT: button = leftButton; break;
            case LEFT_MORE: button = leftMoreButton; break;
            case TITLE: button = titleButton; break;
            case RIGHT_MORE: button = rightMoreButton; break;
            case RIGHT: button = rightButton; break;
        }
        if (button == null) return;
        // Visibility is untouched; a hidden slot keeps its listener until it is cleared.
        button.setOnClickListener (clickListener);
    }

    public WeexNavigatorView (Context context) {
        this (context, null);
    }

    public WeexNavigatorView (Context context, AttributeSet attrs) {
        this (context, attrs, 0);
    }

    public WeexNavigatorView (Context context, AttributeSet attrs, int defStyleAttr) {
        // All five buttons start hidden until a setter configures their slot.
        super (context, attrs, defStyleAttr);
        LayoutInflater layoutInflater = (LayoutInflater) getContext ().getSystemService (Context.LAYOUT_INFLATER_SERVICE);
        View rootView = layoutInflater.inflate (R.layout.jin_view_navigator_weex, this, true);
        leftButton = (WeexNavigatorButton) rootView.findViewById (R.id.button_left);
        leftMoreButton = (WeexNavigatorButton) rootView.findViewById (R.id.button_left_more);
        titleButton = (WeexNavigatorButton) rootView.findViewById (R.id.button_title);
        rightButton = (WeexNavigatorButton) rootView.findViewById (R.id.button_right);
        rightMoreButton = (WeexNavigatorButton) rootView.findViewById (R.id.button_right_more);
        leftButton.setVisibility (View.GONE);
        leftMoreButton.setVisibility (View.GONE);
        titleButton.setVisibility (View.GONE);
        rightButton.setVisibility (View.GONE);
        rightMoreButton.setVisibility (View.GONE);
    }
}
