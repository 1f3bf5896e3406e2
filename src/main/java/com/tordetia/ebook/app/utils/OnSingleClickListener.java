/*
 * A click listener that drops clicks arriving less than 500 ms after the last accepted click,
 * tracked per listener instance.
 */
package com.tordetia.ebook.app.utils;

import android.view.View;

/**
 * 防连点的点击监听：同一个监听在 MIN_INTERVAL 毫秒内的重复点击被忽略。
 */
public abstract class OnSingleClickListener implements View.OnClickListener {

    private static final long MIN_INTERVAL = 500;

    private long lastClickTime;

    protected abstract void onSingleClick(View v);

    @Override
    public void onClick(View v) {
        long now = System.currentTimeMillis();
        // lastClickTime starts at 0, so the first click always passes.
        if (now - lastClickTime >= MIN_INTERVAL) {
            lastClickTime = now;
            onSingleClick(v);
        }
    }
}
