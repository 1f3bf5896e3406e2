/*
 * Forwards show to ToastUtils.show, which skips empty messages.
 */
package com.tordetia.ebook.app.utils;

import android.content.Context;

/**
 * 给用户的简短提示（Toast）。
 */
public class TipUtil {

    public static void show(Context ctx, String msg) {
        ToastUtils.show(ctx, msg);
    }
}
