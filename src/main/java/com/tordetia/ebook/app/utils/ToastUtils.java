/*
 * Shows short toasts from any thread: off the main thread, the toast is posted to a main-looper
 * Handler. The int and showToast overloads all end in show(Context, String).
 */
package com.tordetia.ebook.app.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordetia.ebook.app.app.AppContext;

/**
 * 显示短提示（Toast）；可在任何线程调用，提示总在主线程显示。
 */
public class ToastUtils {

    private static final Handler handler = new Handler(Looper.getMainLooper());

    public static void show(Context ctx, final String msg) {
        // Null or empty text shows nothing, which also covers a resource that resolves to empty.
        if (TextUtils.isEmpty(msg)) {
            return;
        }
        // The application context is used, so the toast, which may be shown later, holds no
        // Activity.
        final Context context = ctx != null ? ctx.getApplicationContext() : AppContext.getContext();
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    public static void show(Context ctx, int resId) {
        show(ctx, ResourceUtils.getString(ctx, resId));
    }

    public static void showToast(Context ctx, String msg) {
        show(ctx, msg);
    }

    public static void showToast(Context ctx, int resId) {
        show(ctx, resId);
    }
}
