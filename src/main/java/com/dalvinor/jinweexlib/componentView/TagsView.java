/*
 * Shows a list of strings as one row of rounded tag labels and ends the row with a "..." label
 * when the width runs out. onLayout compares the tags list and size with those of the last build
 * and posts layoutTags when they differ; layoutTags clears the children and creates one TextView
 * per tag. The style setters reset builtWidth so the next layout pass rebuilds with the new
 * values. setTags only stores the list, so a rebuild follows only when the next layout pass sees a
 * different list object.
 */
package com.dalvinor.jinweexlib.componentView;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beltatra.utils.DensityUtils;

import java.util.List;

public class TagsView extends LinearLayout {
    public enum Align {
        LEFT,
        CENTER,
        RIGHT
    }
    private int textColor = 0xFFFFFFFF;
    /**
     * Applied with COMPLEX_UNIT_PX, so the value is in pixels, not sp.
     */
    private int textSize = 14;
    private int moreTextColor = 0xFFCCCCCC;
    private int tagColor = 0xFFCCCCCC;
    /**
     * Gap between neighbouring tags; each tag gets half of it as its left and right margin.
     */
    private int space = 0;
    /**
     * Per-tag maximum width in pixels; 0 or less means no limit.
     */
    private int maxWidth = 0;
    private Align align = Align.LEFT;
    private List<String> tags;
    private List<String> builtTags;
    /**
     * Inputs of the last posted rebuild; -1 forces the next onLayout to rebuild.
     */
    private int builtWidth = -1, builtHeight = -1;

    public TagsView(Context context) {
        this(context, null);
    }

    public TagsView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public TagsView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setOrientation(LinearLayout.HORIZONTAL);
    }

    /**
     * Tags are added left to right while a running width estimate stays below the view width minus
     * 30 dp. For each tag, the estimate counts only the measured text width plus space, not the 8
     * dp padding on each side.
     */
    private void layoutTags(int parentWidth, int parentHeight) {
        removeAllViews();
        if (tags == null) {
            return;
        }
        int layoutWidth = parentWidth - DensityUtils.dpToPx(getContext(), 30.0F);
        int px8 = DensityUtils.dpToPx(getContext(), 8.0F);
        int px100 = DensityUtils.dpToPx(getContext(), 100.0F);
        int px120 = DensityUtils.dpToPx(getContext(), 120.0F);
        // Tags fill the parent height, so a corner radius of half that height gives fully rounded
        // ends; a 40 px tall view gets radius 20.
        int tagHeight = parentHeight;
        int totalTagWidth = 0;
        for (int i = 0; i < tags.size(); i++) {
            String tagText = tags.get(i);
            TextView tagView = new TextView(getContext());
            tagView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
            LinearLayout.LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
            params.gravity = Gravity.CENTER;
            params.setMargins(space / 2, 0, space / 2, 0);
            tagView.setPadding(px8, 0, px8, 0);
            if (maxWidth > 0) {
                tagView.setMaxWidth(maxWidth);
            }
            tagView.setGravity(Gravity.CENTER);
            tagView.setText(tagText);
            tagView.setTextColor(textColor);
            tagView.setMaxLines(1);
            // Long text is shortened in the middle with an ellipsis so it fits on one line.
            tagView.setEllipsize(TextUtils.TruncateAt.MIDDLE);

            // 设置边框背景
            int radius   = tagHeight / 2;
            int fillColor = tagColor;
            GradientDrawable gd = new GradientDrawable();//创建drawable
            gd.setColor(fillColor);
            gd.setCornerRadius(radius);
            gd.setStroke(0, tagColor);
            tagView.setBackground(gd);

            // 更新总宽度
            Paint paint = tagView.getPaint();
            float textWidth = paint.measureText(tagText);
            // When the next tag would reach the limit, it is added at a fixed 120 dp plus padding
            // if more than 100 dp is still free; otherwise a plain "..." label ends the row. At
            // density 1, with a layout width of 300 and a running total of 150, the 150 free
            // pixels exceed 100, so the tag gets width 136 and the total grows by 136 plus space.
            if (totalTagWidth + textWidth + space >= layoutWidth) {
                if ((layoutWidth - totalTagWidth) > px100) {
                    // 空间足够
                    params.width = px120 + px8 * 2;
                    totalTagWidth += params.width + space;
                } else {
                    // 更多文字
                    tagView.setPadding(0, 0, 0, 0);
                    params.setMargins(0, 0, 0, 0);
                    tagView.setBackground(null);
                    tagView.setTextColor(moreTextColor);
                    tagView.setText("...");
                    addView(tagView, params);
                    // break skips the addView below, so the "..." label is added once and no later
                    // tags are shown.
                    break;
                }
            } else {
                // The compound assignment narrows the float sum back to int, dropping the
                // fraction.
                totalTagWidth += textWidth + space;
            }
            addView(tagView, params);
        }
    }

    public Align getAlign() {
        return align;
    }

    public int getMaxWidth() {
        return maxWidth;
    }

    public int getMoreTextColor() {
        return moreTextColor;
    }

    public int getSpace() {
        return space;
    }

    public int getTagColor() {
        return tagColor;
    }

    public List<String> getTags() {
        return tags;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getTextSize() {
        return textSize;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // The rebuild is posted so children are not added inside the current layout pass. It
        // runs only when the tags or the size changed, since the rebuild itself asks for a layout.
        if (tags == builtTags && getWidth() == builtWidth && getHeight() == builtHeight)
            return;
        builtTags = tags;
        builtWidth = getWidth();
        builtHeight = getHeight();
        post(() -> layoutTags(builtWidth, builtHeight));
    }

    /**
     * Alignment is applied at once through the layout gravity and does not trigger a rebuild of
     * the tags.
     */
    public void setAlign(Align align) {
        this.align = align;
        switch (this.align) {
            case CENTER:
                setGravity(Gravity.CENTER);
                break;
            case RIGHT:
                setGravity(Gravity.RIGHT);
                break;
            default:
                setGravity(Gravity.LEFT);
                break;
        }
    }

    public void setMaxWidth(int maxWidth) {
        this.maxWidth = maxWidth;
        // Resetting builtWidth makes the next onLayout rebuild the tags with the new value; the
        // setter itself does not request a layout.
        builtWidth = -1;
    }

    public void setMoreTextColor(int moreTextColor) {
        this.moreTextColor = moreTextColor;
        builtWidth = -1;
    }

    public void setSpace(int space) {
        this.space = space;
        builtWidth = -1;
    }

    public void setTagColor(int tagColor) {
        this.tagColor = tagColor;
        builtWidth = -1;
    }

    public void setTags(List<String> tags) {
        // builtWidth is not reset here, and onLayout compares lists by reference, so changing the
        // contents of the same list in place does not trigger a rebuild.
        this.tags = tags;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        builtWidth = -1;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
        builtWidth = -1;
    }
}
