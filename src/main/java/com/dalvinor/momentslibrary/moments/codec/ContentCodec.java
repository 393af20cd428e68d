package com.dalvinor.momentslibrary.moments.codec;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The text of posts and comments as the moments server stores it: characters outside the basic
 * plane (emoji from the keyboard) travel as numeric character references, e.g. "&#x1f600;".
 */
public final class ContentCodec {
    public static final Pattern REFERENCE = Pattern.compile("&#x([0-9a-fA-F]{1,6});");

    private ContentCodec() {
    }

    public static String encode(String text) {
        if (text == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); ) {
            int codePoint = text.codePointAt(i);
            if (Character.isSupplementaryCodePoint(codePoint)) {
                sb.append("&#x").append(Integer.toHexString(codePoint)).append(';');
            } else {
                sb.append((char) codePoint);
            }
            i += Character.charCount(codePoint);
        }
        return sb.toString();
    }

    /**
     * Text with no references comes back unchanged, so decoding twice does no harm.
     */
    public static String decode(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = REFERENCE.matcher(text);
        StringBuffer sb = new StringBuffer(text.length());
        while (matcher.find()) {
            int codePoint = Integer.parseInt(matcher.group(1), 16);
            String replacement = Character.isValidCodePoint(codePoint)
                    ? new String(Character.toChars(codePoint)) : matcher.group();
            matcher.appendReplacement(sb, Matcher.quoteReplacement(replacement));
        }
        matcher.appendTail(sb);
        return sb.toString();
    }
}
