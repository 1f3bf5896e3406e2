/*
 * Shows an opening ad when the app returns from the background after enough time has passed. The
 * constructor reads the open-ad config once: the ad list, the interval, a show delay given in
 * seconds, and the first interstitial unit id. onForeground posts showTask, which picks the next
 * entry by a rotating index. For a view entry it builds and loads a splash view, keeps it for
 * getSplashView, and starts ShowOpenAdActivity a second later. For an interstitial entry it shows
 * an ad that preloadInterstitial must already have loaded.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;

import com.tordetia.ebook.app.ad.xuli.XuLiAdSplashView;
import com.tordetia.ebook.app.ui.activity.ShowOpenAdActivity;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.ui.AdSplashView;

import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

public class ForegroundAdManager {

    private static ForegroundAdManager instance;
    /**
     * Time the app last came to the foreground, set by other code; 0 means unset and blocks any
     * show.
     */
    public long lastForegroundTime;
    /**
     * Set by other code when the app goes to the background; onForeground clears it so each return
     * is handled once.
     */
    public boolean wasBackgrounded;
    private Activity activity;

    private List<AdItem> adConfigs;
    private long intervalMillis;

    private NativeExpressAdView nativeAdView;
    private AdSplashView splashView;
    private XuLiAdSplashView xuliSplashView;
    private InterstitialAd interstitialAd;
    private String interstitialUnitId;

    /**
     * Last splash view built by showTask, returned by getSplashView to the activity started
     * afterwards.
     */
    private View splashViewRef;
    private AdRequest adRequest;
    /**
     * Native ad size, computed on the first "gle" show and reused after that.
     */
    private AdSize adSize;

    public static ForegroundAdManager getInstance() {
        if (instance == null) {
            synchronized (ForegroundAdManager.class) {
                if (instance == null) {
                    instance = new ForegroundAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Static and created in the constructor on the calling thread's looper; every show step runs
     * as a task posted to it.
     */
    private static Handler handler;

    private ForegroundAdManager() {
        handler = new Handler();

        try {
            JSONObject adConfig = AdConfigManager.getInstance().getOpen();
            if (adConfig != null) {
                adConfigs = AdConfigManager.getInstance().parseAdItems(adConfig);
                // A one-item list gets its item appended again, so it holds two entries.
                if (adConfigs != null && adConfigs.size() == 1) {
                    adConfigs.addAll(adConfigs);
                }
                intervalMillis = AdConfigManager.getInstance().getIntervalMs(adConfig);
                String showTimerStr = adConfig.optString("fshowtimer");
                if (!TextUtils.isEmpty(showTimerStr)) {
                    // fshowtimer is in seconds, so "30" gives 30000 ms. A missing value leaves 0,
                    // which turns off both showing and preloading. A non-numeric value throws, is
                    // logged, and skips the interstitial lookup below.
                    showDelayMillis = Integer.parseInt(showTimerStr) * 1000;
                }
                // Find the interstitial unit id
                for (AdItem item : adConfigs) {
                    if ("gleins".equals(item.getType())) {
                        interstitialUnitId = item.getUnitId();
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public View getSplashView() {
        return splashViewRef;
    }

    private int showDelayMillis;

    public synchronized void onForeground(Activity activity) {
        try {
            // Needs both a recorded time and a trip to the background. With a 30000 ms delay,
            // returning 45 s after lastForegroundTime shows an ad, while returning after 20 s does
            // not.
            if (lastForegroundTime != 0 && wasBackgrounded) {
                wasBackgrounded = false;
                // Show ad only once at least the configured time has passed since lastForegroundTime
                if (AdConfigManager.getInstance().isOpenShown() && showDelayMillis != 0
                        && System.currentTimeMillis() - lastForegroundTime >= showDelayMillis) {
                    this.activity = activity;
                    handler.post(showTask);
                }

                // Notify listeners that the app is back in the foreground
                EventMessage<Boolean> eventMsg = new EventMessage<>();
                eventMsg.setKey("SWITCH_FOREGROUND_KEY");
                eventMsg.setData(true);
                EventBus.getDefault().post(eventMsg);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads an interstitial ahead of time so showTask's "gleins" branch can show it at once; a
     * call made while one is already held does nothing.
     */
    public void preloadInterstitial(Context context) {
        try {
            if (!AdConfigManager.getInstance().isOpenShown()) return;
            if (showDelayMillis != 0 &&
                    !TextUtils.isEmpty(interstitialUnitId)
                    && interstitialAd == null) {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(interstitialUnitId);
                interstitialAd.setAdListener(interstitialListener);
                adRequest = new AdRequest.Builder().build();
                interstitialAd.loadAd(adRequest);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // Dropping the ad on failure or close lets the next preloadInterstitial build and load
            // a new one.
            interstitialAd = null;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            interstitialAd = null;
        }

    };

    private void showSplash(View view, long delayMillis) {
        try {
            this.splashViewRef = view;
            // The activity starts delayMillis later (1000 ms from showTask), giving the view time
            // to load; it uses the activity stored by onForeground.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    activity.startActivity(new Intent(activity, ShowOpenAdActivity.class));
                    activity.overridePendingTransition(0, 0);
                }
            }, delayMillis);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private int rotateIndex;

    private Runnable showTask = new Runnable() {
        @Override
        public void run() {
            if (adConfigs == null || adConfigs.size() == 0) return;
            try {
                // With three entries, the first four shows use entries 0, 1, 2, 0.
                int index = rotateIndex % adConfigs.size();
                AdItem adItem = adConfigs.get(index);
                String type = adItem.getType();
                String unitId = adItem.getUnitId();

                if ("swl".equals(type)) {
                    splashView = new AdSplashView(activity, adItem, intervalMillis);
                    splashView.loadAd();
                    showSplash(splashView, 1000L);

                } else if ("xl".equals(type)) {
                    xuliSplashView = new XuLiAdSplashView(activity, adItem, intervalMillis);
                    xuliSplashView.loadAd();
                    showSplash(xuliSplashView, 1000L);

                } else if ("gle".equals(type)) {
                    // Width is pixels divided by xdpi/120, and height first subtracts 100dp; for
                    // example, 1080 pixels wide at 240 xdpi gives 540.
                    if (adSize == null) {
                        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
                        float density = metrics.xdpi / 120f;
                        int width = (int) (metrics.widthPixels / density);
                        int height = (int) ((metrics.heightPixels - DensityUtils.dp2px(100.0F)) / density);
                        adSize = new AdSize(width, height);
                    }
                    nativeAdView = new NativeExpressAdView(activity);
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(unitId);
                    nativeAdView.loadAd(new AdRequest.Builder().build());
                    showSplash(nativeAdView, 1000L);
                } else if ("gleins".equals(type)) {
                    // If no loaded interstitial is held, nothing is shown this turn, yet the index
                    // still advances.
                    if (interstitialAd != null && interstitialAd.isLoaded()) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                interstitialAd.show();
                            }
                        }, 1000);
                    }
                }
                // This is skipped when a step above throws, so the same entry is tried again next
                // time.
                rotateIndex++;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

}
