/*
 * Estimates the soft keyboard height using a zero-width, full-height popup placed over the
 * activity. On each global layout, the popup's visible display frame is compared with the tallest
 * frame seen so far in the current orientation. The difference is passed to listener as the
 * keyboard height.
 */
package com.dalvinor.momentslibrary.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.dalvinor.momentslibrary.R;

public final class KeyboardPopupWindow extends PopupWindow {
    private Activity activity;
    private View contentView;
    public View rootView;
    public KeyboardListener listener;

    private int portraitHeight;
    private int landscapeHeight;

    public KeyboardPopupWindow(Activity activity) {
        super(activity);
        this.activity = activity;
        contentView = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                R.layout.keyboard_popup_window, null, false);
        setContentView(contentView);
        // ADJUST_RESIZE lets the keyboard shrink the popup's window, and that change in height is
        // what the layout check measures.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        this.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);

        rootView = activity.findViewById(android.R.id.content);

        // Zero width keeps the popup from covering content, while full height lets it follow the
        // resize.
        setWidth(0);
        setHeight(ViewGroup.LayoutParams.MATCH_PARENT);

        contentView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (contentView != null) {
                    checkKeyboardHeight();
                }
            }
        });
    }

    private void show() {
        // showAtLocation needs a window token, so nothing is shown until rootView is attached; a
        // popup already showing is left as it is.
        if (!isShowing() && rootView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(0xffff0000));
            showAtLocation(rootView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    private void dismissPopup() {
        // Clearing listener first stops layout passes during dismissal from reporting heights.
        listener = null;
        dismiss();
    }

    private void setListener(KeyboardListener listener) {
        this.listener = listener;
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    private void checkKeyboardHeight() {
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(size);

        Rect rect = new Rect();
        contentView.getWindowVisibleDisplayFrame(rect);
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The tallest frame seen in each orientation is treated as the keyboard-closed height.
            // The two orientations are tracked separately because their frames differ.
            if (portraitHeight < rect.height()) {
                portraitHeight = rect.height();
            }
        } else {
            if (landscapeHeight < rect.height()) {
                landscapeHeight = rect.height();
            }
        }

        // Example: a portrait maximum of 1800 and a current frame of 1100 give 700. With the
        // keyboard closed the frame equals the maximum, and 0 is reported.
        int minus = (orientation == Configuration.ORIENTATION_PORTRAIT ? portraitHeight : landscapeHeight) - rect.height();

        if (minus == 0) {
            notifyKeyboardHeight(0, orientation);
        } else {
            notifyKeyboardHeight(minus, orientation);
        }
    }

    private void notifyKeyboardHeight(int keyboardHeight, int orientation) {
        if (listener != null) {
            listener.onKeyboardHeightChanged(keyboardHeight, orientation);
        }
    }
}
