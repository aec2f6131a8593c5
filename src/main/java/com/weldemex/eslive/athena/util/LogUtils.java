package com.weldemex.eslive.athena.util;

public class LogUtils {

    /**
     * A value as it may be logged: "null" stands for a missing one.
     */
    public static String getString(String value) {
        return value == null ? "null" : value;
    }
}
