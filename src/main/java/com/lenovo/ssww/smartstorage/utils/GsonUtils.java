/*
 * Parses JSON into a given, possibly generic, Type through one shared Gson.
 */
package com.lenovo.ssww.smartstorage.utils;

import com.google.gson.Gson;

import java.lang.reflect.Type;

public class GsonUtils {

    /**
     * Gson instances are thread-safe, so one instance serves all callers.
     */
    private static final Gson GSON = new Gson();

    public static <T> T decodeJSON(String json, Type type) {
        return GSON.fromJson(json, type);
    }
}
