/*
 * Extends the Weex textarea so that, when the focusOnShow prop is true, the native EditText takes
 * focus and the soft keyboard is requested. The prop can arrive before or after the first layout.
 * onFinishLayout acts on it once, guarded by the laidOut flag, and setFocusOnShow acts on a later
 * change. Keyboard requests are posted to the host view 16 ms later rather than made at once.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.Textarea;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;

public class WXTextAreaComponent extends Textarea {
    /**
     * Set by the first onFinishLayout and never cleared, so the layout path applies focusOnShow at
     * most once.
     */
    private boolean laidOut = false;
    private boolean focusOnShow = false;

    private final InputMethodManager inputMethodManager;

    public WXTextAreaComponent(WXSDKInstance instance, WXVContainer parent, boolean isLazy, BasicComponentData basicComponentData) {
        super(instance, parent, isLazy, basicComponentData);

        this.inputMethodManager = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    /**
     * Returns false only when there is no host view yet; otherwise it returns true as soon as the
     * request is posted, before the keyboard has actually been asked for.
     */
    private boolean showKeyboard() {
        if (getHostView() == null) return false;
        getHostView().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.showSoftInput(getHostView(), InputMethodManager.SHOW_IMPLICIT);
            }
        }, 16);
        return true;
    }

    private void hideKeyboard() {
        if (getHostView() == null) return;
        getHostView().postDelayed(new Runnable() {
            @Override
            public void run() {
                inputMethodManager.hideSoftInputFromWindow(getHostView().getWindowToken(), 0);
            }
        }, 16);
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        if (!laidOut) {
            laidOut = true;
            // EditText focusability is turned on before requestFocus because a view that is not
            // focusable cannot take focus.
            if (this.focusOnShow) {
                EditText editText = getHostView();
                editText.setFocusable(true);
                editText.requestFocus();
                editText.setFocusableInTouchMode(true);
                showKeyboard();
            }
        }
    }

    @WXComponentProp(name = "focusOnShow")
    public void setFocusOnShow(boolean focusOnShow) {
        this.focusOnShow = focusOnShow;
        // Before the first layout only the flag is stored and onFinishLayout applies it; after
        // layout, setting true focuses immediately and setting false does nothing to the current
        // focus.
        if (laidOut && focusOnShow) {
            EditText editText = getHostView();
            editText.setFocusable(true);
            editText.requestFocus();
            editText.setFocusableInTouchMode(true);
            showKeyboard();
        }
    }
}
