package com.dalvinor.momentslibrary.moments.text;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;
import android.text.util.Linkify;
import android.widget.EditText;

import com.dalvinor.momentslibrary.moments.codec.ContentCodec;
import com.dalvinor.momentslibrary.moments.model.AssetItem;
import com.dalvinor.momentslibrary.moments.store.AssetBitmapLoader;
import com.dalvinor.momentslibrary.utils.BitmapUtil;
import com.dalvinor.momentslibrary.utils.DisplayUtils;

import java.util.ArrayList;
import java.util.regex.Matcher;

/**
 * Turns post and comment text into what the views show: the server's character references back
 * into characters, face texts into their pictures, and, for full texts, web addresses and phone
 * numbers into links.
 */
public final class TextFormatter {
    private static final int FACE_SIZE_DP = 20;

    private TextFormatter() {
    }

    /**
     * Spans already on text, such as the clickable names of a comment line, are kept.
     */
    public static CharSequence format(Context context, CharSequence text, boolean links) {
        if (text == null) {
            return null;
        }
        SpannableStringBuilder builder = new SpannableStringBuilder(text);
        // Replaced from the end, so the offsets of earlier matches stay valid.
        Matcher matcher = ContentCodec.REFERENCE.matcher(builder.toString());
        ArrayList<int[]> references = new ArrayList<int[]>();
        while (matcher.find()) {
            references.add(new int[]{matcher.start(), matcher.end()});
        }
        for (int i = references.size() - 1; i >= 0; i--) {
            int[] range = references.get(i);
            builder.replace(range[0], range[1], ContentCodec.decode(builder.subSequence(range[0], range[1]).toString()));
        }

        AssetBitmapLoader loader = AssetBitmapLoader.getInstance(context.getApplicationContext());
        String plain = builder.toString();
        for (AssetItem item : loader.items) {
            if (item.text == null || item.text.length() == 0) {
                continue;
            }
            for (int start = plain.indexOf(item.text); start >= 0; start = plain.indexOf(item.text, start + item.text.length())) {
                ImageSpan span = createFaceSpan(context, item);
                if (span == null) {
                    break;
                }
                builder.setSpan(span, start, start + item.text.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        if (links) {
            Linkify.addLinks(builder, Linkify.WEB_URLS | Linkify.PHONE_NUMBERS);
        }
        return builder;
    }

    /**
     * Inserts the face text at the cursor, drawn as the face's picture.
     */
    public static void insertFace(Context context, EditText editText, AssetItem item) {
        ImageSpan span = createFaceSpan(context, item);
        SpannableString face = new SpannableString(item.text);
        if (span != null) {
            face.setSpan(span, 0, face.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        Editable editable = editText.getText();
        int selection = editText.getSelectionStart();
        if (selection < 0 || selection > editable.length()) {
            selection = editable.length();
        }
        editable.insert(selection, face);
    }

    /**
     * Deletes what stands before the cursor: a whole face when it ends there, else one character.
     */
    public static void deleteLastChar(EditText editText) {
        Editable editable = editText.getText();
        int end = editText.getSelectionStart();
        if (end < 0 || end > editable.length()) {
            end = editable.length();
        }
        if (end == 0) {
            return;
        }
        int start = Character.isLowSurrogate(editable.charAt(end - 1)) && end > 1 ? end - 2 : end - 1;
        for (ImageSpan span : editable.getSpans(end - 1, end, ImageSpan.class)) {
            if (editable.getSpanEnd(span) == end) {
                start = Math.min(start, editable.getSpanStart(span));
            }
        }
        editable.delete(start, end);
    }

    private static ImageSpan createFaceSpan(Context context, AssetItem item) {
        Bitmap bitmap = AssetBitmapLoader.getInstance(context.getApplicationContext()).loadBitmap(item);
        if (bitmap == null) {
            return null;
        }
        int size = DisplayUtils.dpToPx(context, FACE_SIZE_DP);
        return new ImageSpan(context, BitmapUtil.scaleBitmap(bitmap, size, size));
    }
}
