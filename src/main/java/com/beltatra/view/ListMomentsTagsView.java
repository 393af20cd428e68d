/*
 * Shows a list of Tag objects as wrapped, clickable text chips inside a FlowLayout taken from the
 * inflated layout. setTags removes the chips it built on the previous call and adds one TextView
 * per tag. Tapping a chip passes the context and that chip's tag to AppCenterFragment.openMoments.
 */
package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.beltatra.banbi.R;
import com.beltatra.fragment.AppCenterFragment;
import com.beltatra.utils.DensityUtils;
import com.dalvinor.momentslibrary.moments.model.Tag;
import com.wefika.flowlayout.FlowLayout;

import java.util.ArrayList;
import java.util.List;

public class ListMomentsTagsView extends FrameLayout {

    /**
     * Holds only the chips added by setTags, so clearTagViews removes exactly these and leaves any
     * other children of flowLayout in place.
     */
    private List<TextView> tagViews = new ArrayList<>();
    private FlowLayout flowLayout;
    List<Tag> tags;
    public ListMomentsTagsView(Context context) {
        this(context, null);
    }

    public ListMomentsTagsView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ListMomentsTagsView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.list_moments_tags_item, this, true);
        flowLayout = (FlowLayout) findViewById(R.id.layout_flow);
    }

    private void clearTagViews() {
        for (TextView view : tagViews) {
            flowLayout.removeView(view);
        }
        tagViews.clear();
    }

    public void setTags(List<Tag> tags) {
        // Removing the old chips first keeps repeated calls from stacking duplicates; the list
        // must be non-null because it is iterated directly.
        clearTagViews();
        this.tags = tags;
        Context appCtx = getContext().getApplicationContext();
        for (final Tag tag : this.tags) {
            TextView btn = new TextView(getContext());
            btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP,15);
            FlowLayout.LayoutParams lp = new FlowLayout.LayoutParams(FlowLayout.LayoutParams.WRAP_CONTENT, FlowLayout.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER;
            // 4 dp in pixels is the base unit: a 4 dp top margin, an 8 dp gap to the right of each
            // chip, 8 dp horizontal and 4 dp vertical inner padding.
            int padding = DensityUtils.dpToPx(getContext(), 4);
            lp.setMargins(0, padding, padding*2, 0);
            btn.setPadding(padding*2,padding,padding*2,padding);
            // Long tag names are capped at 180 dp wide.
            btn.setMaxWidth(DensityUtils.dpToPx(getContext(), 180));
            btn.setGravity(Gravity.LEFT);
            btn.setText(tag.name);
            btn.setTextColor(getResources().getColor(R.color.moment_category_text_normal_color));
            btn.setBackgroundResource(R.drawable.round_border_button_gray);
            flowLayout.addView(btn, lp);
            tagViews.add(btn);
            btn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // tag is final, so each listener opens its own chip's tag.
                    AppCenterFragment.openMoments(ListMomentsTagsView.this.getContext(), tag);
                }
            });
        }
    }
}
