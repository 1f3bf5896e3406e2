/*
 * Writes error messages to Logcat under the tag "OkHttp", but only while the static debugEnabled
 * flag is true; it starts false.
 */
package com.tordetia.ebook.app.net.utils;

import android.util.Log;

/**
 * OKhttp 网络请求日志
 */

public class OkHttpLogger {
    private static boolean debugEnabled = false;

    public static void logError(String message){
        if (OkHttpLogger.debugEnabled){
            Log.e("OkHttp",message);
        }
    }
}
