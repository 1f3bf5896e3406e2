/*
 * Converts dp to pixels with the system density, rounding to the nearest pixel: 10dp at density
 * 2.75 gives (int)(27.5+0.5)=28. dpToPx simply delegates to dp2px.
 */
package com.tordetia.ebook.app.utils;

import android.content.res.Resources;

/**
 * dp 转 px，按屏幕密度（不需要 Context）。四个名字做同一件事。
 */
public class DensityUtils {

    public static int dp2px(float dp) {
        float density = Resources.getSystem().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    public static int dpToPx(float dp) {
        return dp2px(dp);
    }
}
