package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

/**
 * A tappable span (a name, tag or link inside a text) drawn in textColor, and while pressed in
 * pressedTextColor on pressedBackgroundColor. TouchableMovementMethod presses it and tells
 * selectListener when a touch lands on it.
 */
public abstract class ActionCellView extends ClickableSpan {
    public interface OnSpanSelectListener {
        void onSpanSelect();
    }

    public OnSpanSelectListener selectListener;

    private final int textColor;
    private final int pressedTextColor;
    private final int pressedBackgroundColor;
    private boolean pressed;

    public ActionCellView(Context context, int textColor, int pressedTextColor, int pressedBackgroundColor) {
        this.textColor = textColor;
        this.pressedTextColor = pressedTextColor;
        this.pressedBackgroundColor = pressedBackgroundColor;
    }

    public final void setPressed(boolean pressed) {
        this.pressed = pressed;
    }

    @Override
    public abstract void onClick(View v);

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(pressed ? pressedTextColor : textColor);
        ds.bgColor = pressed ? pressedBackgroundColor : 0;
        ds.setUnderlineText(false);
    }
}
