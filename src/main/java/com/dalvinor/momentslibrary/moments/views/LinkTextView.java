package com.dalvinor.momentslibrary.moments.views;

import android.app.Activity;
import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.util.AttributeSet;

import com.github.promeg.pinyinhelper.Pinyin;
import com.dalvinor.momentslibrary.R;
import com.dalvinor.momentslibrary.moments.facade.MomentsSdk;
import com.dalvinor.momentslibrary.utils.views.ActionCellView;

public class LinkTextView extends AppCompatTextView {
    /**
     * Default handler for link taps; it can be swapped with setOnTouchableSpanLinkClick.
     */
    private TagView.TagClickListener linkClickListener = new TagView.TagClickListener() {
        @Override
        public void onTagClick(String text) {
            if (MomentsSdk.getInstance().listener != null) {
                MomentsSdk.getInstance().listener.openUrl((getContext() instanceof Activity) ? (Activity)getContext() : null, text);
            }
        }
    };
    /**
     * Handed to every span built in setContent, so it must be set before setContent to reach those
     * spans.
     */
    ActionCellView.OnSpanSelectListener spanSelectListener;

    public LinkTextView(Context context) {
        this(context, null);
    }

    public LinkTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LinkTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Linkify's spans and the TagView colours both use the clickable text colour.
        this.setLinkTextColor(getResources().getColor(R.color.colorClickableText));
    }

    public void setContent(CharSequence content) {
        super.setText(content);

        // Linkify rewrites the view's text in place, adding a URLSpan for each web URL or phone
        // number it finds.
        Linkify.addLinks(this, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        
        CharSequence text = this.getText();
        // If Linkify found nothing the text may not be Spannable, and it is then left as set.
        if (text instanceof android.text.Spannable) {
            String link;
            int end = text.length();
            Spannable sp = (Spannable) this.getText();
            URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
            // Edits go into this copy, and span positions are read from it so that earlier edits
            // are accounted for.
            SpannableStringBuilder style = new SpannableStringBuilder(text);
            for (URLSpan url : urls) {
                link = url.getURL();
                // Phone links always become tappable spans, with no further checks.
                if (link.startsWith("tel:")) {
                    ActionCellView span = new TagView(getContext(), link, linkClickListener,
                            getResources().getColor(R.color.colorClickableText),
                            getResources().getColor(R.color.colorClickableText),
                            getResources().getColor(R.color.colorClickableCommentBackgroundPressed)
                    );
                    span.selectListener = spanSelectListener;
                    style.setSpan(span, style.getSpanStart(url), style.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                    style.removeSpan(url);
                } else {
                    String[] segments = link.split("\\.");
                    boolean isURL = true;
                    // Without a dot there is no ending to check, so the link is not treated as a
                    // URL.
                    if (segments.length < 2) {
                        isURL = false;
                    } else {
                        String extension = segments[segments.length - 1];
                        int slashIndex = extension.indexOf("/");
                        if (slashIndex > 0) {
                            extension = extension.substring(0, slashIndex);
                        }
                        int qIndex = extension.indexOf("?");
                        if (qIndex > 0) {
                            extension = extension.substring(0, qIndex);
                        }

                        if (extension.length() > 3) {
                            isURL = false;
                        }
                        if (isURL) {
                            char[] chars = extension.toCharArray();
                            for (char ch : chars) {
                                // A Chinese character in the ending marks text that Linkify
                                // probably matched by mistake.
                                if (Pinyin.isChinese(ch)) {
                                    isURL = false;
                                    break;
                                }
                            }
                        }
                    }

                    if (isURL || content.toString().contains(link)) {
                        ActionCellView span = new TagView(getContext(), link, linkClickListener,
                                getResources().getColor(R.color.colorClickableText),
                                getResources().getColor(R.color.colorClickableText),
                                getResources().getColor(R.color.colorClickableCommentBackgroundPressed)
                        );
                        span.selectListener = spanSelectListener;
                        style.setSpan(span, style.getSpanStart(url), style.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_INCLUSIVE);
                        style.removeSpan(url);
                    } else {
                        int st = style.getSpanStart(url);
                        style.delete(st, style.getSpanEnd(url));
                        style.insert(st, new SpannableString(link.replace("http://", "")));
                    }
                }
            }
            // Replaces the Linkify result with the edited copy.
            this.setText(style);
        }
    }

    /**
     * Only spans built by later setContent calls get the new listener.
     */
    public void setOnTouchableSpanSelect(ActionCellView.OnSpanSelectListener listener) {
        spanSelectListener = listener;
    }

    public TagView.TagClickListener getOnTouchableSpanLinkClick() {
        return linkClickListener;
    }

    /**
     * Spans already created keep the listener they were built with, so this affects only later
     * setContent calls.
     */
    public void setOnTouchableSpanLinkClick(TagView.TagClickListener listener) {
        linkClickListener = listener;
    }

}
