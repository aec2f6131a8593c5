/*
 * Shares one Gson instance for turning JSON text into objects, either by class or by a generic
 * Type such as a list type.
 */
package com.weldemex.eslive.athena.util;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtil {
    private static final Gson GSON = new Gson();

    public static <T> T parseJson(String json, Class<T> type) {
        return GSON.fromJson(json, type);
    }

    public static <T> T parseJson(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
