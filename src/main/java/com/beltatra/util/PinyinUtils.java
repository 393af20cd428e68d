/*
 * Converts strings to lowercase pinyin with the Pinyin library, as either full syllables or first
 * letters. Non-Chinese characters pass through unchanged apart from being lowercased too.
 */
package com.beltatra.util;

import com.github.promeg.pinyinhelper.Pinyin;

public final class PinyinUtils {
    //获得String的全拼
    public static String toPinyinFull(String src) {
        if (src == null) return "";
        src = src.trim();
        String res = "";
        char[] tempChar = src.toCharArray();
        for (char c : tempChar) {
            if (Pinyin.isChinese(c)) {
                res += Pinyin.toPinyin(c);

            } else {
                res += Character.toString(c);
            }
        }
        return res.toLowerCase();
    }

    //获得String的全拼和简拼(拼音首字母)
    public static String[] toPinyinVariants(String src) {
        // Unlike the other two methods, null input returns null here rather than an empty string.
        if (src == null) return null;
        return new String[]{toPinyinFull(src), toPinyinInitials(src)};
    }

    //获得String的简拼(拼音首字母)
    public static String toPinyinInitials(String src) {
        if (src == null) return "";
        char[] tempChar = src.trim().toCharArray();
        String res = "";
        for (char c : tempChar) {
            if (Pinyin.isChinese(c)) {
                // Example: "中A" gives "za" here and "zhonga" from toPinyinFull.
                res += Pinyin.toPinyin(c).charAt(0);
            } else {
                res += Character.toString(c);
            }
        }
        return res.toLowerCase();
    }
}
