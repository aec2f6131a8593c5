package com.weldemex.eslive.athena.util;

public class Config {
    /**
     * Holds a fixed default cache directory path as a string constant.
     */
    public static final String DEFAULT_CACHE_DIR = "/sdcard/eslive/cache";
}
