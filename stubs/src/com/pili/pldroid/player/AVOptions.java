/*
 * Stand-in for the native player SDK's options (the SDK is not served): named integer and string
 * options that the player stand-in reads.
 */
package com.pili.pldroid.player;

import java.util.HashMap;
import java.util.Map;

public class AVOptions {
    private final Map<String, Object> mOptions = new HashMap<>();

    public void setInteger(String key, int value) {
        mOptions.put(key, value);
    }

    public void setString(String key, String value) {
        mOptions.put(key, value);
    }

    int getInteger(String key, int defaultValue) {
        Object value = mOptions.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }
}
