package com.dalvinor.momentslibrary.utils.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * 输入框：软键盘打开时按返回键，先告诉监听者（返回键本身照常处理）。
 */
public class EditTextEx extends EditText {
    public interface OnKeycodeBackListener {
        void onKeycodeBack();
    }

    private OnKeycodeBackListener onKeycodeBackListener;

    public EditTextEx(Context context) {
        super(context);
    }

    public EditTextEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnKeycodeBackListener(OnKeycodeBackListener listener) {
        onKeycodeBackListener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && onKeycodeBackListener != null) {
            onKeycodeBackListener.onKeycodeBack();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
