/*
 * Creates one Gson when the class loads and returns that same instance to every caller.
 */
package com.tordetia.ebook.app.net.utils;

import com.google.gson.Gson;

/**
 * The shared Gson instance.
 */
public class GsonUtil {

    private static final Gson gson = new Gson();

    public static Gson getGson() {
        return gson;
    }
}
