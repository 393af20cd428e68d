/*
 * Formats a duration in seconds as MM:SS under one hour and as HH:MM:SS from one hour up. Anything
 * from 100 hours up is capped at 99:59:59.
 */
package com.beltatra.helper;

final public class DurationFormat {
    private static String toDecimal(int t) {
        if(t < 0 || t >= 10)
            return String.valueOf(t);
        return "0" + Integer.toString(t);
    }
    /**
     * Fractions are truncated. For example, 3725.9 becomes 3725 seconds, which is 5 s and 62 min,
     * then 1 h 2 min, giving "01:02:05". 125 gives "02:05". Zero or negative input gives "00:00".
     */
    public static String formatDuration(float duraSeconds) {
        if(duraSeconds <= 0)
            return "00:00";
        int _dura = (int)duraSeconds;
        int _sec = _dura % 60;
        _dura = _dura / 60;
        if(_dura < 60)
            return toDecimal(_dura) + ":" + toDecimal(_sec);
        int _min = _dura % 60;
        _dura = _dura / 60;
        if(_dura > 99)
            return "99:59:59";
        _sec = (int)duraSeconds - _dura * 3600 - _min * 60;
        return toDecimal(_dura) + ":" + toDecimal(_min) + ":" + toDecimal(_sec);
    }
}
