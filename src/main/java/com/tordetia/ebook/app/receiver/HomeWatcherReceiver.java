package com.tordetia.ebook.app.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.tordetia.ebook.app.ad.ForegroundAdManager;

/**
 * 监听Home键和锁屏。
 * MainActivity registers it for screen on, screen off and close-system-dialogs while it lives. A
 * Home or recent-apps press (close-system-dialogs with that reason) or the screen going off puts
 * the app in the background: the time is kept in ForegroundAdManager, which shows an opening ad
 * when an activity comes back after the configured time.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            String reason = intent.getStringExtra("reason");
            if ("homekey".equals(reason) || "recentapps".equals(reason)) {
                onBackground();
            }
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            onBackground();
        }
    }

    private void onBackground() {
        ForegroundAdManager manager = ForegroundAdManager.getInstance();
        manager.lastForegroundTime = System.currentTimeMillis();
        manager.wasBackgrounded = true;
    }
}
