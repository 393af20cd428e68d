/*
 * Measures the soft keyboard's height with a popup window that has zero width and full height and
 * is resized along with the keyboard, then reports that height and the current orientation to a
 * listener. The constructor inflates the content, sets resize mode and registers a global layout
 * listener. On each layout pass, updateKeyboardHeight subtracts the bottom of the popup's visible
 * frame from the screen height. showPopupCalled attaches the popup to the activity's content view
 * once that view has a window token. close clears the listener and dismisses the popup.
 */
package com.dalvinor.jinweexlib.keyboard;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager.LayoutParams;
import android.widget.PopupWindow;

import com.beltatra.util.KeyboardHeightListener;
import com.dalvinor.jinweexlib.R;

public final class KeyboardHeightPopup extends PopupWindow {

    private static final String TAG = "sample_KeyboardHeightProvider";

    private View popupView;
    public View parentView;
    private Activity activity;

    private int portraitKeyboardHeight;
    private int landscapeKeyboardHeight;

    public KeyboardHeightListener listener;


    public KeyboardHeightPopup(Activity activity) {
        super(activity);

        this.activity = activity;

        // some other visible layout to measure
        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View contentView = inflator.inflate(R.layout.jin_keyboard_popup_window, null, false);
        this.popupView = contentView;

        setContentView(popupView);

        // the popup is resized with the keyboard, so its visible frame ends above the keyboard;
        // the keyboard height is the screen height minus the bottom of that visible frame
        setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_RESIZE | LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        // INPUT_METHOD_NEEDED lets the popup interact with the input method, so its window is
        // resized when the keyboard opens.
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        // The activity's content view is both the anchor for showAtLocation and the source of the
        // window token checked before showing.
        parentView = activity.findViewById(android.R.id.content);

        // zero width and full height: invisible, but spans the whole screen height
        setWidth(0);
        setHeight(LayoutParams.MATCH_PARENT);

        // Layout passes caused by the keyboard opening or closing pass through here, so every
        // change of the visible frame is measured again.
        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    updateKeyboardHeight();
                }
            }
        });
    }


    private void updateKeyboardHeight() {
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);
        int orientation = getOrientation();
        // For example, a screen height of 1920 with a visible bottom of 1200 gives 720. A visible
        // bottom of 1920 gives 0, which means the keyboard is hidden.
        int keyboardHeight = screenSize.y - rect.bottom;
        // Zero leaves the stored per-orientation heights at their last nonzero values, but the
        // listener is still told about the 0.
        if (keyboardHeight == 0) {
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            this.portraitKeyboardHeight = keyboardHeight;
        } else {
            this.landscapeKeyboardHeight = keyboardHeight;
        }

        this.notifyKeyboardHeightChanged(keyboardHeight, orientation);
    }

    private void showPopupCalled() {
        // 只有在尚未显示且父视图已挂到窗口上（有 window token）时才显示
        if (!this.isShowing() && this.parentView.getWindowToken() != null) {
            // A ColorDrawable built from 0 gives the popup a fully transparent background.
            setBackgroundDrawable(new ColorDrawable(0));
            this.showAtLocation(this.parentView, Gravity.NO_GRAVITY, 0, 0);
        }
    }

    private void notifyKeyboardHeightChanged(int height, int orientation) {
        if (this.listener != null) {
            this.listener.onKeyboardHeightChanged(height, orientation);
        }
    }


    private void setListener(KeyboardHeightListener listener) {
        this.listener = listener;
    }

    /**
     * The listener is cleared before dismissing so that no later layout pass reaches it.
     */
    private void close() {
        this.listener = null;
        this.dismiss();
    }

    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

}
