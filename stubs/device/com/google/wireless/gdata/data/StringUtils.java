/*
 * Stand-in for the one member of the gdata client library's StringUtils that the login screens
 * call.
 */
package com.google.wireless.gdata.data;

public final class StringUtils {
    private StringUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.length() == 0;
    }
}
