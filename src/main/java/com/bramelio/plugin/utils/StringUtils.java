/*
 * Null-tolerant string helpers: blank means null or whitespace only, and two nulls count as equal.
 */
package com.bramelio.plugin.utils;

public class StringUtils {

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isEquals(String str1, String str2) {
        return str1 == null ? str2 == null : str1.equals(str2);
    }
}
