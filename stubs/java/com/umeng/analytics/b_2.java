/*
 * Stand-in for Umeng analytics (com.umeng.analytics, the class the app calls under the obfuscated
 * name b_2): no statistics are collected or sent. c(Context) is the call the app makes just before
 * it kills its own process (the "save statistics before exit" call); here it does nothing.
 */
package com.umeng.analytics;

import android.content.Context;

public class b_2 {

    public static void c(Context context) {
    }
}
