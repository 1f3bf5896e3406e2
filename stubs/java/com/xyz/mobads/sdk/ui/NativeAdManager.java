/*
 * Stand-in for the bundled ad SDK's native-ad source (com.xyz.mobads.sdk.ui.NativeAdManager; not
 * in the project). getNetiveInfo answers on the main thread with a placeholder native ad (title
 * "广告 swl <code>", no image, so the caller's default picture shows; its link is the SDK host
 * from the settings, opened inside the app), kept until AdManager purges the cache; with no ad
 * code in the settings it reports "no ad" through onFailed.
 */
package com.xyz.mobads.sdk.ui;

import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

import java.util.HashMap;
import java.util.Map;

public class NativeAdManager {

    private static NativeAdManager instance;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<String, BqAdView> cache = new HashMap<>();

    public static synchronized NativeAdManager getInstance() {
        if (instance == null) {
            instance = new NativeAdManager();
        }
        return instance;
    }

    public void getNetiveInfo(final String adCode, final OnNetiveInfoListener listener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(adCode)) {
                    if (listener != null) listener.onFailed();
                    return;
                }
                if (listener != null) listener.onInfo(getAd(adCode));
            }
        });
    }

    private synchronized BqAdView getAd(String adCode) {
        BqAdView ad = cache.get(adCode);
        if (ad == null) {
            ad = new BqAdView();
            ad.setAdid(adCode);
            ad.setAdtitle("广告 swl " + adCode);
            ad.setAddesc("广告位 " + adCode);
            ad.setAdurl(AdManager.getInstance().getHost());
            ad.setBrowser("1");
            cache.put(adCode, ad);
        }
        return ad;
    }

    /**
     * Called by AdManager.clearAdCacheAds.
     */
    public synchronized void clearCache() {
        cache.clear();
    }
}
