/*
 * Tells whether a string is null or has no characters.
 */
package com.brimevik.base.utils;

public class StringUtils {

    public static boolean isNullOrEmpty(String value) {
        return value == null || value.length() == 0;
    }
}
