/*
 * Renders text built by a paired DOM object as a Weex component and turns its links and overflow
 * into JS events. On each updateExtra the spanned text is read from that DOM object. In ubbMode
 * its URL spans are swapped for ClickableSpanEx, so a tap fires "clickLink" with the href instead
 * of opening the link, and max lines and shadow are then applied from stored props. Click handling
 * is attached when JS registers clickLink or clickContent and detached when the event is removed.
 * An overflow is reported once: the DOM callback sets a pending flag, and the event fires only
 * after an onOverflow listener exists, whichever of the two comes first.
 */
package com.dalvinor.jinweexlib.component;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.Gravity;
import android.view.View;

import com.alibaba.fastjson.JSONObject;
import com.dalvinor.jinweexlib.componentView.GestureTextView;
import com.dalvinor.jinweexlib.componentView.LinkTouchMovementMethod;

import java.util.HashMap;
import java.util.Map;

import org.apache.weex.WXSDKInstance;
import org.apache.weex.dom.WXStyle;
import org.apache.weex.ui.action.BasicComponentData;
import org.apache.weex.ui.component.WXComponent;
import org.apache.weex.ui.component.WXComponentProp;
import org.apache.weex.ui.component.WXVContainer;
import org.apache.weex.utils.WXResourceUtils;
import org.apache.weex.utils.WXUtils;
import org.apache.weex.utils.WXViewUtils;

public class UBBTextComponent extends WXComponent {
    /**
     * Link span whose tap is sent to JS as a clickLink event carrying the span's URL, but only
     * while clickLinkEnabled is set.
     */
    private class ClickableSpanEx extends ClickableSpan {
        private String url;

        ClickableSpanEx(String url) {
            this.url = url;
        }

        @Override
        public void onClick(View widget) {
            if (clickLinkEnabled) {
                Map<String, Object> params = new HashMap<>(1);
                params.put("href", url);
                fireEvent(CLICK_LINK_EVENT, params);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Draws in the paint's link colour, which is the blue default or the linkColor prop,
            // with the underline removed.
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false);
        }
    }


    public static final String CLICK_LINK_EVENT = "clickLink";
    public static final String CLICK_CONTENT_EVENT = "clickContent";
    public static final String ON_OVERFLOW_EVENT = "onOverflow";

    /**
     * The node data passed to the constructor, cast to the text DOM type; it supplies the spanned
     * text and the overflow callback.
     */
    WXUBBTextDomObject mDomObject;
    private float shadowRadius = 0;
    private float shadowDx = 0;
    private float shadowDy = 0;
    private int shadowColor = Color.TRANSPARENT;
    /**
     * Set by the overflow callback and cleared when the event is sent, so an overflow seen before
     * JS registers onOverflow is held until then.
     */
    private boolean overflowPending = false;
    private boolean clickContentEnabled = false;
    private boolean clickLinkEnabled = false;
    private boolean onOverflowEnabled = false;
    /**
     * Set by the ubbMode prop and read on each updateExtra.
     */
    private boolean ubbMode = false;



    public UBBTextComponent(WXSDKInstance instance, WXVContainer parent, BasicComponentData basicComponentData) {
        super(instance, parent, basicComponentData);
        // The cast requires the node data to be that DOM type; any other type throws
        // ClassCastException here.
        mDomObject = (WXUBBTextDomObject) basicComponentData;
        mDomObject.setOnOverflowListener(new WXUBBTextDomObject.OnOverflowListener() {
            @Override
            public void onOverflow() {
                overflowPending = true;
                fireOverflowIfNeeded();
            }
        });
    }


    @Override
    protected View initComponentHostView(@NonNull Context context) {
        return createTextView(context);
    }

    /**
     * Empty and unrecognised values both give START; "center" gives CENTER and "right" gives END.
     */
    private static int parseGravity(String gravityString) {
        if (TextUtils.isEmpty(gravityString)) {
            return Gravity.START;
        }
        int result;
        if (gravityString.equals("left")) {
            result = Gravity.START;
        } else if (gravityString.equals("center")) {
            result = Gravity.CENTER;
        } else if (gravityString.equals("right")) {
            result = Gravity.END;
        } else {
            result = Gravity.START;
        }
        return result;
    }

    private static GestureTextView createTextView(@NonNull Context context) {
        GestureTextView textView = new GestureTextView(context);
        // Default link colour until the linkColor prop overrides it.
        textView.setLinkTextColor(Color.BLUE);
        return textView;
    }

    private void fireOverflowIfNeeded() {
        // Needs both a recorded overflow and a registered listener; the event is then sent once
        // and the DOM callback is removed.
        if (onOverflowEnabled && overflowPending) {
            overflowPending = false;
            mDomObject.setOnOverflowListener(null);
            Map<String, Object> params = new HashMap<>(1);
            // The payload always reports 0 lines.
            params.put("lines", 0);
            fireEvent(ON_OVERFLOW_EVENT, params);
        }
    }

    /**
     * Angle brackets in the input are escaped first, so only the tags produced below become HTML.
     * "]" is replaced after the fixed tags, so it closes the color and a href openers, and every
     * other remaining "]" also becomes ">". Example: "[color=red]hi[/color]" goes
     * "[/color]"→"</font>", then "[color="→"<font color=", then "]"→">", giving "<font
     * color=red>hi</font>". &lsquo; and &rsquo; become curly quotes.
     */
    public static String getSystemMessageHTMLContent(String content) {
        return content.replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("[br]", "<br>")
                .replace("[b]", "<b>")
                .replace("[/b]", "</b>")
                .replace("[strong]", "<b>")
                .replace("[/strong]", "</b>")
                .replace("[u]", "<u>")
                .replace("[/u]", "</u>")
                .replace("[/color]", "</font>")
                .replace("[color=", "<font color=")
                .replace("[/a]", "</a>")
                .replace("[a href=", "<a href=")
                .replace("]", ">")
                .replace("&lsquo;", "\u2018")
                .replace("&rsquo;", "\u2019");
    }

    @Override
    public void addEvent(String event) {
        super.addEvent(event);
        if (event != null && event.equals(CLICK_LINK_EVENT)) {
            ((GestureTextView) getHostView()).setMovementMethod(LinkTouchMovementMethod.getInstance());
            clickLinkEnabled = true;
        }
        if (event != null && event.equals(CLICK_CONTENT_EVENT)) {
            ((GestureTextView) getHostView()).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (clickContentEnabled) {
                        fireEvent(CLICK_CONTENT_EVENT, new JSONObject());
                    }
                }
            });
            clickContentEnabled = true;
        }
        if (event != null && event.equals(ON_OVERFLOW_EVENT)) {
            onOverflowEnabled = true;
            // Sends an overflow that was recorded before this listener was added.
            fireOverflowIfNeeded();
        }
    }

    @Override
    protected void onFinishLayout() {
        super.onFinishLayout();
        // Sends an overflow recorded during layout once a listener exists.
        fireOverflowIfNeeded();
    }

    @Override
    protected void removeEventFromView(String event) {
        super.removeEventFromView(event);
        // Clearing the movement method stops link taps, and the flag keeps ClickableSpanEx from
        // firing.
        if (getHostView() != null && CLICK_LINK_EVENT.equals(event)) {
            ((GestureTextView) getHostView()).setMovementMethod(null);
            clickLinkEnabled = false;
        }
        if (event != null && event.equals(CLICK_CONTENT_EVENT)) {
            ((GestureTextView) getHostView()).setOnClickListener(null);
            clickContentEnabled = false;
        }
        if (getHostView() != null && ON_OVERFLOW_EVENT.equals(event)) {
            // With the callback removed, later overflows are no longer recorded.
            mDomObject.setOnOverflowListener(null);
        }
    }

    @WXComponentProp(name = "linkColor")
    public void setLinkColor(String color) {
        if (getHostView() == null || TextUtils.isEmpty(color)) {
            return;
        }

        int colorValue = WXResourceUtils.getColor(color);
        if (colorValue != Integer.MIN_VALUE) {
            ((GestureTextView) getHostView()).setLinkTextColor(colorValue);
        }
    }

    @WXComponentProp(name = "shadowColor")
    public void setShadowColor(String color) {
        if (TextUtils.isEmpty(color)) {
            return;
        }

        int colorValue = WXResourceUtils.getColor(color);
        if (colorValue != Integer.MIN_VALUE) {
            // The shadow setters only store values; they take effect on the next updateExtra.
            shadowColor = colorValue;
        }
    }

    @WXComponentProp(name = "shadowDx")
    public void setShadowDx(String value) {
        if (value == null) {
            return;
        }
        // Converted from Weex units to device pixels against the viewport width, the same as
        // shadowDy and shadowRadius.
        shadowDx = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(value), getInstance().getInstanceViewPortWidth());
    }

    @WXComponentProp(name = "shadowDy")
    public void setShadowDy(String value) {
        if (value == null) {
            return;
        }
        shadowDy = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(value), getInstance().getInstanceViewPortWidth());
    }

    @WXComponentProp(name = "shadowRadius")
    public void setShadowRadius(String value) {
        if (value == null) {
            return;
        }
        shadowRadius = WXViewUtils.getRealSubPxByWidth(WXUtils.getFloat(value), getInstance()
                .getInstanceViewPortWidth());
    }

    @WXComponentProp(name = "ubbMode")
    public void setUbbMode(boolean enabled) {
        this.ubbMode = enabled;
    }

    @Override
    public void updateExtra(Object extra) {
        super.updateExtra(extra);
        if (getHostView() != null) {
            // The DOM object's spanned text is cast to SpannableStringBuilder and edited in place.
            SpannableStringBuilder text = (SpannableStringBuilder) mDomObject.getSpanned();
            if (ubbMode) {
                int len = text.length();
                URLSpan[] spans = text.getSpans(0, len, URLSpan.class);
                for (URLSpan span: spans) {
                    // Each URL span is replaced over the same range by a ClickableSpanEx holding
                    // its URL, and the original is then removed, so the platform never opens the
                    // link itself.
                    text.setSpan(new ClickableSpanEx(span.getURL()), text.getSpanStart(span), text.getSpanEnd
                            (span), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    text.removeSpan(span);
                }
            }
            ((GestureTextView) getHostView()).setText(text);
            int lines = WXStyle.getLines(getStyles());
            // A line count of 0 or less leaves the max line count as it was.
            if (lines > 0) {
                ((GestureTextView) getHostView()).setMaxLines(lines);
            }
            // The shadow is applied only with a non-transparent colour and at least one non-zero
            // radius or offset; for example, a shadowColor with radius, dx and dy all 0 draws no
            // shadow.
            if (shadowColor != Color.TRANSPARENT
                    && (shadowRadius > 0 || shadowDx != 0 || shadowDy != 0)) {
                ((GestureTextView) getHostView()).setShadowLayer(shadowRadius, shadowDx, shadowDy, shadowColor);
            }
        }
    }
}
