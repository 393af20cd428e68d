package com.dalvinor.momentslibrary.utils;

/**
 * Told by KeyboardPopupWindow of the soft keyboard's height in pixels (0 when hidden) and the
 * Configuration.ORIENTATION_* it was measured in.
 */
public interface KeyboardListener {
    void onKeyboardHeightChanged(int height, int orientation);
}
