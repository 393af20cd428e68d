package com.beltatra.util;

/**
 * Height is in pixels and 0 when the keyboard is hidden; orientation is a
 * Configuration.ORIENTATION_* value.
 */
public interface KeyboardHeightListener {

    /**
     * 键盘的高度变化 包括键盘呼出和键盘弹回
     * @param height 输入法键盘高度
     * @param orientation 屏幕方向
     */
    void onKeyboardHeightChanged(int height, int orientation);

}
