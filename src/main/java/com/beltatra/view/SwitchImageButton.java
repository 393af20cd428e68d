package com.beltatra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

/**
 * 开关按钮：开、关两态各用一张图，toggle 在两态间切换。
 */
public class SwitchImageButton extends ImageButton {
    public enum SwitchState {on, off}

    private SwitchState status = SwitchState.off;
    private int onImage;
    private int offImage;

    public SwitchImageButton(Context context) {
        super(context);
    }

    public SwitchImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnImage(int resId) {
        onImage = resId;
        updateImage();
    }

    public void setOffImage(int resId) {
        offImage = resId;
        updateImage();
    }

    public SwitchState getStatus() {
        return status;
    }

    public void setStatus(SwitchState status) {
        this.status = status;
        updateImage();
    }

    public void toggle() {
        setStatus(status == SwitchState.on ? SwitchState.off : SwitchState.on);
    }

    private void updateImage() {
        int resId = status == SwitchState.on ? onImage : offImage;
        if (resId != 0) {
            setImageResource(resId);
        }
    }
}
