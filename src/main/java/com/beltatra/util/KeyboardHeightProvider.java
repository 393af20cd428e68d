/*
 * Measures the soft keyboard height with an invisible popup window pinned to the activity's
 * content root. Because the popup uses adjust-resize, its visible frame shrinks when the keyboard
 * opens. Each global layout pass compares that frame with the tallest frame seen for the current
 * orientation and reports the difference to the observer field. The popup must be shown with
 * start(), which needs the anchor attached to a window, and close() clears the observer before
 * dismissing.
 */
package com.beltatra.util;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.PopupWindow;

import com.beltatra.banbi.R;

/**
 * The keyboard height provider, this class uses a PopupWindow
 * to calculate the window height when the floating keyboard is opened and closed
 */
public final class KeyboardHeightProvider extends PopupWindow {

    private static final String TAG = "sample_KeyboardHeightProvider";

    private Activity activity;//上下文
    /** popWindow view **/
    private View popupView;

    /** 我们需要监听它的根视图 弹出窗口需要知道 我们应该把他放在根viewd的位置 */
    public View anchorView;

    /** 不同屏幕方向下的键盘高度 */
    private int portraitHeight;
    /**
     * Together with portraitHeight, this holds the tallest visible frame seen for each
     * orientation. Both start at 0, only grow, and serve as the keyboard-closed baseline.
     */
    private int landscapeHeight;

    private int cachedOrientation;
    private int cachedMeasure;

    public KeyboardHeightListener observer;

    public KeyboardHeightProvider(Activity activity) {
        super(activity);
        this.activity = activity;

        LayoutInflater inflator = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.popupView = inflator.inflate(R.layout.keyboard_height_popup_window, null, false);
        setContentView(popupView);

        // ADJUST_RESIZE makes the keyboard shrink this popup's window, which is what the
        // measurement reads. INPUT_METHOD_NEEDED makes the popup interact with the input method.
        setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
        setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);//如何输入法方式，绑定到当前布局
        this.anchorView = activity.findViewById(android.R.id.content);
        // Zero width keeps the popup from covering the content, while full height lets its frame
        // span the window.
        setWidth(0);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);

        popupView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (popupView != null) {
                    measureKeyboardHeight();
                }
            }
        });

    }

    private void start() {
        // Showing before the anchor has a window token would fail, so the call is skipped until
        // the content view is attached.
        if (!isShowing() && anchorView.getWindowToken() != null) {
            setBackgroundDrawable(new ColorDrawable(Color.RED));//我们需要这个来设置弹窗的方法大小
            showAtLocation(anchorView, Gravity.NO_GRAVITY, 0, 0);//第一个0是x 第二个0是y
        }
    }

    private void close() {
         // Clearing the observer first stops a layout pass during dismissal from delivering a
         // height.
         observer=null;
         this.dismiss();
    }

    private void setKeyboardHeightListener(KeyboardHeightListener listener) {
        this.observer = listener;
    }

    /**
     * 获取屏幕方向
     * @return
     */
    private int getOrientation() {
        return activity.getResources().getConfiguration().orientation;
    }

    /**
     * 计算键盘的高度
     */
    private void measureKeyboardHeight() {
        //获取屏幕的高度
        Point screenSize = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screenSize);

        //获取弹窗View的可见区域
        Rect rect = new Rect();
        popupView.getWindowVisibleDisplayFrame(rect);

        //当前屏幕的方向
        int orientation = activity.getResources().getConfiguration().orientation;
        //旋转屏幕时 键盘的高度也跟着改变
        //我们需要记录屏幕的最大高度(不包含键盘高度)
        //利用这个技术可以在keyboard变化后重新计算height
        if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            //竖屏
            if (portraitHeight < rect.height()) {//每次将最大的值保存起来
                portraitHeight = rect.height();
            }
        } else {
            if (landscapeHeight < rect.height()) {
                landscapeHeight = rect.height();
            }
        }

        int orientationHeight = orientation == Configuration.ORIENTATION_PORTRAIT
                ? portraitHeight : landscapeHeight;

        // This value is never negative, because the baseline is a maximum. Example in portrait:
        // the first pass sees 1800, sets the baseline to 1800 and reports 0; when the keyboard
        // opens and the frame drops to 1100, it reports 700.
        int keyboardHeight = orientationHeight - rect.height();

        if (keyboardHeight == 0) {
            notifyHeightChanged(0, orientation);
        } else {
            notifyHeightChanged(keyboardHeight, orientation);
        }

    }

    private void notifyHeightChanged(int height, int orientation) {
        if (observer != null) {
            observer.onKeyboardHeightChanged(height, orientation);
        }
    }
}
