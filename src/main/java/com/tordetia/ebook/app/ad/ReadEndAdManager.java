/*
 * Shows an ad when a reader reaches the read-over page, at most once per configured interval.
 * showReadEndAd compares the last show time, kept in memory and in preferences, against the
 * interval and posts showTask. showTask picks the next entry by a rotating index and starts
 * loading either an insert screen view or an interstitial. Load callbacks wait until at least one
 * second after the request, then put the view into an InsertAdDialogFragment or show the
 * interstitial, but only while pendingShow is set. reset clears the flags and every posted task,
 * which ends a request that is still loading.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;

import com.tordetia.ebook.app.ad.xuli.XuLiAdInsertScreenView;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdInsertScreenView;

import java.util.List;

import org.json.JSONObject;

public class ReadEndAdManager {

    private static ReadEndAdManager instance;
    /**
     * Static handler made when the class loads, on that thread's looper; reset removes every task
     * on it.
     */
    private static Handler handler = new Handler();
    /**
     * Minimum gap between shows, also passed to the screen views.
     */
    private long intervalMillis;
    private Activity activity;
    private List<AdItem> adConfigs;
    private AdInsertScreenView screenAdView;
    private InterstitialAd interstitialAd;
    private AdRequest adRequest;

    private NativeExpressAdView nativeAdView;
    private InsertAdDialogFragment insertDialog;
    /**
     * Set when a show is requested and cleared by reset; the dialog and interstitial paths check
     * it, so a reset cancels ads still loading.
     */
    private boolean pendingShow;
    /**
     * Time of the latest request; load callbacks measure their one-second minimum from it.
     */
    private long requestTime;

    public static ReadEndAdManager getInstance() {
        if (instance == null) {
            synchronized (ReadEndAdManager.class) {
                if (instance == null) {
                    instance = new ReadEndAdManager();
                }
            }
        }
        return instance;
    }

    private ReadEndAdManager() {
        JSONObject adConfig = AdConfigManager.getInstance().getInsertPageReadOver();
        if (adConfig != null) {
            intervalMillis = AdConfigManager.getInstance().getIntervalMs(adConfig);
            adConfigs = AdConfigManager.getInstance().parseAdItems(adConfig);
            // A lone entry is appended again, so the list holds two.
            if (adConfigs != null && adConfigs.size() == 1) adConfigs.addAll(adConfigs);
        }
    }

    public void showReadEndAd(Activity activity) {
        try {
            // only show ad if switch is on
            if (!AdConfigManager.getInstance().isInsertPageReadOverShown()) {
                return;
            }

            // The persisted time is read only while the in-memory value is 0, so the interval
            // survives restarts; a non-numeric string throws, is logged, and nothing is shown.
            if (lastShowTime == 0) {
                String lastShowStr = PreferenceHelper.getInstance().getString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", "");
                if (!TextUtils.isEmpty(lastShowStr)) {
                    lastShowTime = Long.parseLong(lastShowStr);
                }
            }

            // interval set check
            if (System.currentTimeMillis() - lastShowTime > intervalMillis) {
                this.activity = activity;
                pendingShow = true;
                requestTime = System.currentTimeMillis();
                handler.post(showTask);
            } else {
                if (interstitialAd != null && interstitialAd.isLoaded()) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            interstitialAd.show();
                        }
                    }, 500);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private long lastShowTime;
    private int rotateIndex;

    private Runnable showTask = new Runnable() {
        @Override
        public void run() {
            if (adConfigs == null || adConfigs.size() == 0) return;

            try {
                // Entries rotate by index, so two entries alternate 0, 1, 0.
                int index = rotateIndex % adConfigs.size();
                AdItem adItem = adConfigs.get(index);
                String type = adItem.getType();
                String unitId = adItem.getUnitId();

                if ("swl".equals(type)) {
                    showScreenAd(adItem);
                } else if ("xl".equals(type)) {
                    showXuliScreenAd(adItem);
                } else if ("gle".equals(type)) {
                    loadInterstitial(unitId);
                } else if ("gleins".equals(type)) {
                    loadInterstitial(unitId);
                }
                rotateIndex++;

                // The time is recorded once loading starts, not when the ad appears, so a load
                // that fails still starts the interval.
                lastShowTime = System.currentTimeMillis();
                PreferenceHelper.getInstance().putString("SP_READ_END_AD_SHOW_LAST_TIME_KEY", String.valueOf(lastShowTime));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    private AdListener nativeListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();

            // Waits until one second after requestTime: a view loaded 300 ms after the request is
            // shown 700 ms later, while a later load is shown at once. Nothing is shown while a
            // dialog is already up.
            try {
                if (!splashShowing) {
                    if (System.currentTimeMillis() - requestTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSplashView(nativeAdView);
                            }
                        }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                    } else {
                        showSplashView(nativeAdView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
        }
    };

    private OnSplashAdListener screenListener = new OnSplashAdListener() {
        @Override
        public void onSuccess(String result) {
            try {
                if (!splashShowing) {
                    if (System.currentTimeMillis() - requestTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSplashView(screenAdView);
                            }
                        }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                    } else {
                        showSplashView(screenAdView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdDismissed() {
            // Closes the dialog once the ad reports it is dismissed.
            if (insertDialog != null) insertDialog.dismiss();
        }

        @Override
        public void onAdClick() {

        }
    };

    private XuLiAdInsertScreenView xuliScreenView;
    private OnSplashAdListener xuliScreenListener = new OnSplashAdListener() {
        @Override
        public void onSuccess(String result) {
            try {
                if (!splashShowing) {
                    if (System.currentTimeMillis() - requestTime < 1000) {
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showSplashView(xuliScreenView);
                            }
                        }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                    } else {
                        showSplashView(xuliScreenView);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {

        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdDismissed() {
            if (insertDialog != null) insertDialog.dismiss();
        }

        @Override
        public void onAdClick() {

        }
    };

    private AdListener interstitialListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            try {
                // Uses the same one-second wait, without the splashShowing check; showInterstitial
                // still requires pendingShow.
                if (System.currentTimeMillis() - requestTime < 1000) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            showInterstitial();
                        }
                    }, 1000 - Math.abs(System.currentTimeMillis() - requestTime));
                } else {
                    showInterstitial();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            // The ad is cleared on failure or close, so loadInterstitial builds a new one next
            // time.
            interstitialAd = null;
        }

        @Override
        public void onAdClosed() {
            super.onAdClosed();
            interstitialAd = null;
        }
    };

    private void showScreenAd(AdItem adItem) {
        try {
            // A new view is built for every show; its listener shows it once loaded.
            screenAdView = new AdInsertScreenView(activity, adItem, intervalMillis);
            screenAdView.setAdViewListener(screenListener);
            screenAdView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showXuliScreenAd(AdItem adItem) {
        try {
            xuliScreenView = new XuLiAdInsertScreenView(activity, adItem, intervalMillis);
            xuliScreenView.setAdViewListener(xuliScreenListener);
            xuliScreenView.loadAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showSplashView(View adView) {
        try {
            // Without a pending request, as after reset, a late load shows nothing.
            if (pendingShow) {
                showInsertDialog();
                insertDialog.setAdView(adView);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadInterstitial(String unitId) {
        // An interstitial already held is neither replaced nor reloaded, even for a different unit
        // id.
        if (interstitialAd == null) {
            interstitialAd = new InterstitialAd(activity);
            interstitialAd.setAdUnitId(unitId);
            interstitialAd.setAdListener(interstitialListener);
            adRequest = new AdRequest.Builder().build();
            interstitialAd.loadAd(adRequest);

        }
    }

    private void showInterstitial() {
        // Checked again when it runs, since a delayed show may run after a reset or after the ad
        // was closed.
        if (pendingShow && interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
        }
    }

    /**
     * Set once the dialog is shown and cleared only by reset; while true, later view loads are not
     * shown.
     */
    private boolean splashShowing;

    private void showInsertDialog() {
        try {
            insertDialog = new InsertAdDialogFragment();
            if (activity != null) {
                insertDialog.show(activity.getFragmentManager(), "insertDialog");
                splashShowing = true;
                // Only when the config's close flag is set does closing the dialog also reset the
                // manager, readying it for the next request.
                if (AdConfigManager.getInstance().isCloseFlagSet(AdConfigManager.getInstance().getInsertPageReadOver())) {
                    insertDialog.setCloseListener(new AdConfigManager.AdCloseListener() {
                        @Override
                        public void onClosed(int type) {
                            insertDialog.dismiss();
                            reset();
                        }
                    });
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clears every pending task on the shared handler, including delayed shows still waiting, and
     * lets go of the activity and the ads built on it.
     */
    public void reset() {
        pendingShow = false;
        splashShowing = false;
        handler.removeCallbacksAndMessages(null);
        activity = null;
        screenAdView = null;
        xuliScreenView = null;
        insertDialog = null;
        interstitialAd = null;
    }
}
