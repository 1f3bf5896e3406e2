/*
 * Stand-in for the core of the bundled ad SDK (com.xyz.mobads.sdk.AdManager; the SDK's own
 * classes are not in the project). It keeps the SDK host from the settings ("swlsdkhost"), sets up
 * the SDK's image loader, tells the screen density for picking ad images, and purges the SDK's
 * cached ads.
 */
package com.xyz.mobads.sdk;

import android.content.Context;
import android.content.res.Resources;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.ui.NativeAdManager;

public class AdManager {

    public enum ScreenDensity {ldpi, mdpi, hdpi, xhdpi, xxhdpi, xxxhdpi}

    private static AdManager instance;

    private String host;

    public static synchronized AdManager getInstance() {
        if (instance == null) {
            instance = new AdManager();
        }
        return instance;
    }

    /**
     * Starts the SDK: keeps the ad host and sets up the image loader unless that is done already.
     */
    public void init(Context context, String host) {
        this.host = host;
        if (!ImageLoader.getInstance().isInited()) {
            BqImageLoader.getInstance().init(context.getApplicationContext());
        }
    }

    public String getHost() {
        return host;
    }

    public ScreenDensity getScreenDpi() {
        int dpi = Resources.getSystem().getDisplayMetrics().densityDpi;
        if (dpi <= 120) return ScreenDensity.ldpi;
        if (dpi <= 160) return ScreenDensity.mdpi;
        if (dpi <= 240) return ScreenDensity.hdpi;
        if (dpi <= 320) return ScreenDensity.xhdpi;
        if (dpi <= 480) return ScreenDensity.xxhdpi;
        return ScreenDensity.xxxhdpi;
    }

    /**
     * Drops the native ads the SDK keeps, so the next request builds them anew.
     */
    public void clearAdCacheAds() {
        NativeAdManager.getInstance().clearCache();
    }
}
