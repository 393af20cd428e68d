/*
 * Input filter that caps text length, counting each Chinese character matched by the regex as two.
 * An edit that would pass the cap is rejected whole rather than cut to fit.
 */
package com.beltatra.util;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class ChineseLengthFilter implements InputFilter {

    //需要限制的长度
    int max_length;
    //识别汉字的正则
    String regexStr = "[\\u4e00-\\u9fa5]";


    //构造方法传入要限制的长度

    public ChineseLengthFilter(int max_length) {
        this.max_length = max_length;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        //原输入的长度
        String destStr = dest.subSequence(0, dstart).toString() + dest.subSequence(dend, dest.length()).toString();
        // This is the text that remains after the edit: everything before dstart plus everything
        // after dend, so replaced characters are not counted. Example: "ab汉" weighs 3 + 1 = 4.
        int dest_len = destStr.length()+countChineseChars(destStr);   //这里多算上一个汉字，占2个位置。
        //将要输入的长度
        int source_len = source.toString().length()+countChineseChars(source.toString());

        //如果总长度大于限定长度，执行限定，返回空字符，否则原样输入
        if(dest_len+source_len > max_length){
            // A cap of zero or less turns the check off, so the input always passes unchanged.
            if(max_length>0){
                return "";
            }
        }
        return source;
    }

    //统计字符串中汉字的个数
    private int countChineseChars(String resume) {
        Matcher matcher = Pattern.compile(regexStr).matcher(resume);
        int count = 0;
        while (matcher.find()) {
            // The pattern has no groups, so groupCount() is 0 and each match adds exactly one.
            for (int i = 0; i <= matcher.groupCount(); i++) {
                count++;
            }
        }
        return count;
    }
}
