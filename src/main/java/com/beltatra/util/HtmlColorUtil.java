package com.beltatra.util;

import android.text.Html;
import android.text.Spanned;

/**
 * Tool for android color convert to html tag<br/>
 */
public final class HtmlColorUtil {

    /**
     * convert android color to html tag color
     *
     * @param color Any android color, such as android.graphics.Color variants
     * @return #xxxxxx in which xxxxxx is hex number.
     */
    public static String toHexColor(int color) {
        // Alpha is dropped and output is lowercase, padded to six digits: 0xFF0000FF gives
        // "#0000ff".
        final int mask = 0xffffff;
        int code = color & mask;
        return "#" + String.format("%06x", code);
    }

    /**
     * convert html tag color to native android color
     *
     * @param hexColor "#xxxxxxxx"
     * @return integer has 32bit, fully opaque when no alpha is given.
     */
    public static int parseHexColor(String hexColor) {
        // Removes every '#', not only a leading one.
        hexColor = hexColor.replace("#", "");
        int color = (int) Long.parseLong(hexColor, 16);
        // A zero top byte counts as no alpha: "336699" becomes 0xFF336699. An explicit "00" alpha
        // also becomes opaque.
        if (color >> 24 == 0) {
            color = color | 0xff000000;
        }
        return color;
    }

    /**
     * @param color hex color string starts with '#'
     * @param text  text will be added to html for decorating
     * @return formatted html spanned
     */
    public static Spanned colorText(String color, String text) {
        // color and text are inserted as is, so any tags in them are read by Html.fromHtml.
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=\"").append(color).append("\">")
                .append(text).append("</font>");
        return Html.fromHtml(builder.toString());
    }

    /**
     * Only text is colored: ("#ff0000", "12", "kg") gives <font color="#ff0000">12</font>kg.
     */
    private static Spanned colorTextWithSuffix(String color, String text, String unit) {
        final String format = "<font color=\"%s\">%s</font>%s";
        String content = String.format(format, color, text, unit);
        return Html.fromHtml(content);
    }

    /**
     * prefix stays in the default color.
     */
    private static Spanned prefixColorText(String prefix, String color, String text) {
        final String format = "%s<font color=\"%s\">%s</font>";
        String content = String.format(format, prefix, color, text);
        return Html.fromHtml(content);
    }

    /**
     * function using two font colors
     *
     * @param color1 hex color of text1 start with '#'
     * @param text1  front parts of html
     * @param color2 hex color of text2 start with '#'
     * @param text2  end parts of html
     * @return formatted text in which the two parts differ in color
     */
    public static Spanned twoColorText(String color1, String text1,
                                       String color2, String text2) {
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=\"").append(color1).append("\">")
                .append(text1).append("</font>");
        builder.append("<font color=\"").append(color2).append("\">")
                .append(text2).append("</font>");
        return Html.fromHtml(builder.toString());
    }

    /**
     * function using two font format, color and size
     *
     * @param color1 hex color of text1 start with '#'
     * @param text1  front parts of html
     * @param color2 hex color of text2 start with '#', using smaller font size
     *               than <code>text1</code>
     * @param text2  end parts of html layout,which have font size smaller
     * @return formatted text in which layout color and size difference
     */
    public static Spanned twoColorSmallText(String color1, String text1,
                                             String color2, String text2) {
        StringBuilder builder = new StringBuilder();
        builder.append("<font color=\"").append(color1).append("\">")
                .append(text1).append("</font>");
        // the <small> tag decreases the font size of text2
        builder.append("<font color=\"").append(color2)
                .append("\"><small>").append(text2).append("</small></font>");
        return Html.fromHtml(builder.toString());
    }

    /**
     * convert certain square brace markup into html markup.
     *
     * @param origin
     * @return formatted string
     */
    public static String toHtmlMarkup(String origin) {
        // Angle brackets are escaped first so only the generated tags are markup. The ']' replace
        // must stay last; it turns every remaining ']' into '>'. Example:
        // "[color=#ff0000]hi[/color]" gives <font color=#ff0000>hi</font>.
        return origin.replace("<", "&lt;").replace(">", "&gt;")
                .replace("[br]", "<br>")
                .replace("[b]", "<b>").replace("[/b]", "</b>")
                .replace("[u]", "<u>").replace("[/u]", "</u>")
                .replace("[/color]", "</font>")
                .replace("[color=", "<font color=").replace("]", ">");
    }

    /**
     * strip square brace markup
     * @param origin
     * @return text without the markup
     */
    private static String stripMarkup(String origin) {
        // [br] becomes a newline; bold and underline tags are removed.
        origin = origin.replace("[br]", "\n")
                .replace("[b]", "").replace("[/b]", "")
                .replace("[u]", "").replace("[/u]", "");
        origin.replaceAll("\\\\[font[^\\\\]]*\\\\]", "");
        return origin;
    }
}
