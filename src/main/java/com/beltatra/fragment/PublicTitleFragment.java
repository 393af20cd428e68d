/*
 * Builds a reusable title bar whose buttons, title, subtitle and progress indicator are shown or
 * hidden from flags, and forwards every tap to one PublicTitleCallback. onCreateView finds the
 * views, applies the flag fields and texts set so far, and sizes the centre area through
 * updateMargins. The public setters change a flag and its view together, so they need the view to
 * be created first. Setters that change a side button's visibility call updateMargins again, so
 * the centre stays the same width on both sides.
 */
package com.beltatra.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.util.FullScreenUtils;
import com.beltatra.utils.DensityUtils;

public class PublicTitleFragment extends Fragment implements View.OnClickListener {

    /**
     * Each view field is bound in onCreateView and stays null until then, so the setters below
     * work only after the view is created.
     */
    private ImageView slidingMenuImage;
    private ImageView searchImage;
    public ImageView moreImage;
    private Button actionButton;
    private Button backButton;
    private Button closeButton;
    private TextView titleText;
    private TextView subTitleText;
    private ProgressBar progressBar;
    private ImageView titleImage;
    private ImageView chatBackImage;
    /**
     * Receives every click below; while it is null, taps on the bar do nothing.
     */
    public PublicTitleCallback callback;
    /**
     * The flag fields and the title, subtitle and action text are read when the view is built, so
     * values given before onCreateView still take effect.
     */
    private boolean progressVisible;
    private boolean closeVisible;
    public boolean actionVisible;
    boolean slidingMenuVisible;
    private boolean searchVisible;
    private boolean backVisible;
    public boolean moreVisible;
    public String title;
    private LinearLayout categoryLayout;
    private String subTitle;
    private String actionText;

    private ImageView getMoreImage() {
        return moreImage;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_public_title, container, false);

        backButton = (Button) view.findViewById(R.id.button_back);
        backButton.setOnClickListener(this);
        closeButton = (Button) view.findViewById(R.id.button_close);
        closeButton.setOnClickListener(this);
        chatBackImage = (ImageView) view.findViewById(R.id.button_chat_back);
        chatBackImage.setOnClickListener(this);
        chatBackImage.setColorFilter(getResources().getColor(R.color.title_image_color));
        actionButton = (Button) view.findViewById(R.id.button_action);
        actionButton.setOnClickListener(this);
        slidingMenuImage = (ImageView) view.findViewById(R.id.image_sliding_menu);
        slidingMenuImage.setOnClickListener(this);
        slidingMenuImage.setColorFilter(getResources().getColor(R.color.title_image_color));
        moreImage = (ImageView) view.findViewById(R.id.image_view_more);
        moreImage.setOnClickListener(this);
        moreImage.setColorFilter(getResources().getColor(R.color.title_image_color));
        searchImage = (ImageView) view.findViewById(R.id.image_view_search);
        searchImage.setOnClickListener(this);
        searchImage.setColorFilter(getResources().getColor(R.color.title_image_color));
        categoryLayout = (LinearLayout) view.findViewById(R.id.layout_category);
        titleText = (TextView) view.findViewById(R.id.text_title);
        titleImage = (ImageView) view.findViewById(R.id.image_title);
        subTitleText = (TextView) view.findViewById(R.id.text_sub_title);
        titleText.setOnClickListener(this);
        titleImage.setOnClickListener(this);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBar);
        // The progress bar and action button use INVISIBLE rather than GONE, so they keep their
        // space in the layout when hidden.
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
        slidingMenuImage.setVisibility(slidingMenuVisible ? View.VISIBLE : View.GONE);
        moreImage.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
        searchImage.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        // An empty subtitle hides the line, just as null does, so no blank row is left under the
        // title.
        subTitleText.setVisibility(subTitle != null && subTitle.length() > 0 ? View.VISIBLE : View.GONE);
        if (subTitle != null) {
            subTitleText.setText(subTitle);
        }
        if (title != null) {
            titleText.setText(title);
        }
        if (actionText != null) {
            actionButton.setText(actionText);
        }
        // Runs after the visibility calls above, because the margin is worked out from the views'
        // current visibility.
        updateMargins();
        // The root view gets this listener too, but it matches none of the branches in onClick, so
        // a tap on the background fires no callback.
        view.setOnClickListener(this);
        return view;
    }

    // Keeps the title area centred by widening both side margins when more than one button is shown on a side
    private void updateMargins() {
        // dpToPx needs a Context, so nothing is measured before the fragment is attached or after
        // it is detached.
        if (getContext() == null) {
            return;
        }

        int left = 0;
        int right = 0;

        // Only views that are VISIBLE count; INVISIBLE and GONE views both leave a side's count
        // unchanged.
        if (backButton.getVisibility() == View.VISIBLE) {
            left++;
        }

        if (closeButton.getVisibility() == View.VISIBLE) {
            left++;
        }
        if (actionButton.getVisibility() == View.VISIBLE) {
            right++;
        }

        if (slidingMenuImage.getVisibility() == View.VISIBLE) {
            right++;
        }

        if (searchImage.getVisibility() == View.VISIBLE) {
            right++;
        }

        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) categoryLayout.getLayoutParams();
        int margin;
        // For example, with back and close both shown, left is 2, so both sides get 100dp; with
        // only back and action shown, each side gets 60dp.
        if (left <= 1 && right <= 1) {
            margin = DensityUtils.dpToPx(getContext(), 60.0F);
        } else {
            margin = DensityUtils.dpToPx(getContext(), 100.0F);
        }
        // Both margins are always set to the same value, so checking leftMargin alone tells
        // whether anything changed, and unchanged values skip a new layout pass.
        if (params.leftMargin != margin) {
            params.setMargins(margin, 0, margin, 0);
            categoryLayout.setLayoutParams(params);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Called on every start, so the padding is applied again each time the fragment returns to
        // the screen.
        FullScreenUtils.applyFullScreenPadding(getView());
    }

    @Override
    public void onClick(View view) {
        // The chat back image and the back button both lead to onBack, and setBackVisible shows or
        // hides them together.
        if (view == backButton || view == chatBackImage) {
            if (callback != null) {
                callback.onBack();
            }
        }
        if (view == closeButton) {
            if (callback != null) {
                callback.onClose();
            }
        }
        if (view == titleText || view == titleImage) {
            if (callback != null) {
                callback.onTitleClick();
            }
        }
        if (view == actionButton) {
            if (callback != null) {
                callback.onAction();
            }
        }
        if (view == slidingMenuImage) {
            if (callback != null) {
                callback.onSlidingMenu();
            }
        }

        if (view == moreImage) {
            if (callback != null) {
                callback.onMore();
            }
        }
        if (view == searchImage) {
            if (callback != null) {
                callback.onSearch();
            }
        }
    }

    private PublicTitleCallback getCallback() {
        return callback;
    }

    private void setCallback(PublicTitleCallback callback) {
        this.callback = callback;
    }

    /**
     * Applies the same flag-to-view steps as onCreateView to views that already exist, ending with
     * a new margin check.
     */
    private void refreshVisibility() {
        progressBar.setVisibility(progressVisible ? View.VISIBLE : View.INVISIBLE);
        actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
        slidingMenuImage.setVisibility(slidingMenuVisible ? View.VISIBLE : View.GONE);
        moreImage.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
        searchImage.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        subTitleText.setVisibility(subTitle != null && subTitle.length() > 0 ? View.VISIBLE : View.GONE);
        if (subTitle != null) {
            subTitleText.setText(subTitle);
        }
        if (title != null) {
            titleText.setText(title);
        }
        if (actionText != null) {
            actionButton.setText(actionText);
        }
        updateMargins();
    }

    private boolean isProgressVisible() {
        return progressVisible;
    }

    /**
     * Clears the flag as well, so a later rebuild of the view keeps the bar hidden.
     */
    public final void hideProgress() {
        progressVisible = false;
        progressBar.setVisibility(View.INVISIBLE);
    }

    private boolean isCloseVisible() {
        return closeVisible;
    }

    public final void setCloseVisible(boolean closeVisible) {
        this.closeVisible = closeVisible;
        closeButton.setVisibility(closeVisible ? View.VISIBLE : View.INVISIBLE);
        updateMargins();
    }

    private boolean isActionVisible() {
        return actionVisible;
    }

    public final void setActionVisible(boolean actionVisible) {
        this.actionVisible = actionVisible;
        actionButton.setVisibility(actionVisible ? View.VISIBLE : View.INVISIBLE);
        updateMargins();
    }

    public final void showTitleImage() {
        // Nothing here hides the title image again.
        titleImage.setVisibility(View.VISIBLE);
    }

    public final void showTitleArrow() {
        // Only swaps the drawable; showTitleImage is still needed for the image to appear.
        titleImage.setImageResource(R.drawable.ic_arrow_drop_down_black_24dp);
    }

    private boolean isSlidingMenuVisible() {
        return slidingMenuVisible;
    }

    public final void setSlidingMenuVisible(boolean slidingMenuVisible) {
        // Returning when nothing changed keeps the slide-in animation from replaying on repeated
        // calls.
        if (this.slidingMenuVisible == slidingMenuVisible) {
            return;
        }
        this.slidingMenuVisible = slidingMenuVisible;
        // Hiding uses INVISIBLE here, while onCreateView uses GONE; either way updateMargins stops
        // counting the image.
        this.slidingMenuImage.setVisibility(slidingMenuVisible ? View.VISIBLE : View.INVISIBLE);
        if (slidingMenuVisible) {
            // The image starts 40dp to the right of its place and slides back with an overshoot
            // over 500 ms.
            Animation anim3 = new TranslateAnimation(DensityUtils.dpToPx(getActivity(), 40.0F), 0, 0, 0);
            anim3.setInterpolator(new OvershootInterpolator());
            anim3.setDuration(500);
            this.slidingMenuImage.startAnimation(anim3);
        }
        updateMargins();
    }

    private boolean isSearchVisible() {
        return searchVisible;
    }

    public final void setSearchVisible(boolean searchVisible) {
        this.searchVisible = searchVisible;
        searchImage.setVisibility(searchVisible ? View.VISIBLE : View.GONE);
        updateMargins();
    }


    private boolean isBackVisible() {
        return backVisible;
    }

    public final void setBackVisible(boolean backVisible) {
        this.backVisible = backVisible;
        backButton.setVisibility(backVisible ? View.VISIBLE : View.GONE);
        chatBackImage.setVisibility(backVisible ? View.VISIBLE : View.GONE);
        updateMargins();
    }

    private boolean isMoreVisible() {
        return moreVisible;
    }

    public final void setMoreVisible(boolean moreVisible) {
        this.moreVisible = moreVisible;
        moreImage.setVisibility(moreVisible ? View.VISIBLE : View.GONE);
        updateMargins();
    }

    private String getTitle() {
        return title;
    }

    public final void setTitle(String title) {
        this.title = title;
        // A null title leaves the previous text in place instead of clearing it.
        if (title != null) {
            titleText.setText(title);
        }
    }

    private String getSubTitle() {
        return subTitle;
    }

    private void setSubTitle(String subTitle) {
        this.subTitle = subTitle;
        // An empty string hides the subtitle but is still set as its text.
        subTitleText.setVisibility(subTitle != null && subTitle.length() > 0 ? View.VISIBLE : View.GONE);
        if (subTitle != null) {
            subTitleText.setText(subTitle);
        }
    }

    private String getActionText() {
        return actionText;
    }

    public final void setActionText(String actionText) {
        this.actionText = actionText;
        if (actionText != null) {
            actionButton.setText(actionText);
        }
    }

    public final void resetActionButton() {
        // Resource id 0 removes the background drawable, and the text colour goes back to the
        // title text colour.
        actionButton.setBackgroundResource(0);
        actionButton.setTextColor(getResources().getColor(com.beltatra.banbi.R.color.title_text_color));
    }

    /**
     * One method for each clickable element; onClick calls the matching method only when a
     * callback is set.
     */
    public interface PublicTitleCallback {
        void onTitleClick();

        void onBack();

        void onClose();

        void onAction();

        void onSlidingMenu();

        void onMore();

        void onSearch();
    }

}
