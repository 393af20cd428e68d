/*
 * Checks whether a string is null or empty; a string of only whitespace counts as non-empty.
 */
package com.beltatra.helper;

final public class StringUtils {
    public static boolean isEmpty(String sessionID) {
        return sessionID == null || sessionID.length() == 0;
    }
}
