/*
 * Stand-in for Umeng analytics (com.umeng.analytics.MobclickAgent): no statistics are collected or
 * sent. onKillProcess(Context) is the call the app makes just before it kills its own process (the
 * "save statistics before exit" call); here it does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class MobclickAgent {

    public static void onKillProcess(Context context) {
    }
}
