package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * An image button with two states, each showing its own image (the call screen's speaker, mute,
 * scaling and camera buttons). The owner changes the state; a click alone does not.
 */
public class SwitchImageButton extends ImageButton {
    public enum SwitchState {
        on, off
    }

    private int onImage;
    private int offImage;
    private SwitchState status = SwitchState.off;

    public SwitchImageButton(Context context) {
        super(context);
    }

    public SwitchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImage(int resId) {
        onImage = resId;
        refreshImage();
    }

    public void setOffImage(int resId) {
        offImage = resId;
        refreshImage();
    }

    public void setStatus(SwitchState status) {
        this.status = status;
        refreshImage();
    }

    public SwitchState getStatus() {
        return status;
    }

    public void toggle() {
        setStatus(status == SwitchState.on ? SwitchState.off : SwitchState.on);
    }

    private void refreshImage() {
        int image = status == SwitchState.on ? onImage : offImage;
        if (image != 0) {
            setImageResource(image);
        }
    }
}
