/*
 * Holds one static Context, preferring the application context so that no activity is kept alive;
 * getContext and getInstance return the same value, and both return null before init.
 */
package com.tordetia.ebook.app.app;

import android.content.Context;

/**
 * 应用 Context 的全局入口；由 SampleApplicationLike 启动时设置。
 */
public class AppContext {

    private static Context context;

    public static void init(Context ctx) {
        context = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
    }

    public static Context getContext() {
        return context;
    }

    public static Context getInstance() {
        return context;
    }
}
