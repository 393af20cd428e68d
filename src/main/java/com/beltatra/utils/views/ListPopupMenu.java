package com.beltatra.utils.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.beltatra.utils.DensityUtils;

import java.util.List;

/**
 * A popup of text items, one under the other, with an arrow at its top (a menu dropping from a
 * title button) or at its bottom (a menu rising from a button below).
 */
public class ListPopupMenu extends PopupWindow {
    public interface ItemClickListener {
        void onItemClick(int position);
    }

    public ItemClickListener itemClickListener;
    /** Free for the owner: which of its own items opened the menu. */
    public Object selectedIndex;

    public ListPopupMenu(Context context, List<String> items) {
        this(context, false, false, items, Color.BLACK, 0xFFDDDDDD, Color.WHITE);
    }

    public ListPopupMenu(Context context, boolean topArrow, boolean bottomArrow, List<String> items,
                         int textColor, int pressedColor, int backgroundColor) {
        super(context);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        int arrow = DensityUtils.dpToPx(context, 8);
        if (topArrow) {
            layout.addView(new ArrowView(context, backgroundColor, true), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrow));
        }
        LinearLayout list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        list.setBackgroundColor(backgroundColor);
        int padding = DensityUtils.dpToPx(context, 12);
        for (int i = 0; i < items.size(); i++) {
            final int position = i;
            TextView text = new TextView(context);
            text.setText(items.get(i));
            text.setTextColor(textColor);
            text.setGravity(Gravity.CENTER_VERTICAL);
            text.setPadding(padding, padding, padding, padding);
            StateListDrawable background = new StateListDrawable();
            background.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(pressedColor));
            background.addState(new int[0], new ColorDrawable(Color.TRANSPARENT));
            text.setBackgroundDrawable(background);
            text.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (itemClickListener != null) {
                        itemClickListener.onItemClick(position);
                    }
                }
            });
            list.addView(text, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        layout.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        if (bottomArrow) {
            layout.addView(new ArrowView(context, backgroundColor, false), new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, arrow));
        }
        setContentView(layout);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        setOutsideTouchable(true);
    }

    /** A triangle in the menu's colour, pointing up or down, centred. */
    private static final class ArrowView extends View {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final boolean up;

        ArrowView(Context context, int color, boolean up) {
            super(context);
            paint.setColor(color);
            this.up = up;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            float w = getWidth();
            float h = getHeight();
            Path path = new Path();
            path.moveTo(w / 2 - h, up ? h : 0);
            path.lineTo(w / 2 + h, up ? h : 0);
            path.lineTo(w / 2, up ? 0 : h);
            path.close();
            canvas.drawPath(path, paint);
        }
    }
}
