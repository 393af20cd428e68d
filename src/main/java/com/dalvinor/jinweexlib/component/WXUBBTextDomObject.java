/*
 * Holds the data of a Weex text node and turns its text into a Spanned for display, caching the
 * result until the text changes. When the ubbMode attribute is true, the text goes through
 * UBBTextComponent.getSystemMessageHTMLContent and Html.fromHtml; otherwise it is wrapped as plain
 * text. A listener set through setOnOverflowListener is told each time createSpanned gets non-null
 * text that differs from the node's value attribute.
 */
package com.dalvinor.jinweexlib.component;

import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;

import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.utils.WXUtils;

public class WXUBBTextDomObject extends BasicComponentData {

    private String lastText;
    private Spanned spanned;
    private OnOverflowListener onOverflowListener;

    interface OnOverflowListener {
        void onOverflow();
    }

    public WXUBBTextDomObject(String type, String ref, String componentData) {
        super(type, ref, componentData);
    }

    /**
     * Rebuilds only when value differs from lastText, so repeated calls with the same string
     * return the same cached object; a null or empty value yields an empty builder.
     */
    public Spanned createSpanned(String value) {
        if (value != null && !value.equals(getAttrs().get("value"))) {
            // 文字发生变化
            if (onOverflowListener != null) {
                onOverflowListener.onOverflow();
            }
        }

        // ubbMode is read on each rebuild but is not part of the cache key, so changing only
        // ubbMode for the same text keeps the earlier Spanned.
        if (lastText == null || !lastText.equals(value)) {
            lastText = value;
            boolean ubbMode = false;
            if (getAttrs().containsKey("ubbMode")) {
                ubbMode = WXUtils.getBoolean(getAttrs().get("ubbMode"), false);
            }

            if (!TextUtils.isEmpty(value)) {
                if (ubbMode) {
                    spanned = (SpannableStringBuilder) Html.fromHtml(
                            UBBTextComponent.getSystemMessageHTMLContent(value));
                } else {
                    spanned = new SpannableStringBuilder(value);
                }
            } else {
                spanned = new SpannableStringBuilder("");
            }
        }
        if (spanned == null) {
            return new SpannableStringBuilder("");
        }
        return spanned;
    }

    public OnOverflowListener getOnOverflowListener() {
        return onOverflowListener;
    }

    /**
     * Returns null until createSpanned has built a value at least once.
     */
    public Spanned getSpanned() {
        return spanned;
    }

    public void setOnOverflowListener(OnOverflowListener onOverflowListener) {
        this.onOverflowListener = onOverflowListener;
    }
}
