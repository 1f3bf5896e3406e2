/*
 * Shows one banner at a time in a container and rotates through a slot's ad list. show parses the
 * list once and keeps it, picks the target layout and wires the close button, then calls showAd.
 * showAd builds the view for the head of the list, replaces the layout's children with it and arms
 * the next rotation. rotateRunnable moves the head to the tail and calls showAd again. pause and
 * resume stop and re-arm that timer. destroy drops every pending post, the Google view, the
 * layout's children and the list, so a later show starts from a fresh parse.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.xuli.XuLiAdBannerView;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdInsertView;

import java.util.List;

import org.json.JSONObject;

/**
 * 描述：横幅广告
 * Puts the banner of one slot config into a container: the SDK view ("swl"), the XuLi banner
 * ("xl") or a Google ad ("gle"). The list rotates every "Interval" while not paused. With "close"
 * = "1" the container's adview_close_bt, or else the ad's own close button, reports onClosed(41).
 * The banner is as tall as AdConfigManager.getAdHeight(), so with ads off it takes no room.
 */
public class AdBannerView {

    /**
     * The head (index 0) is the ad on screen; rotation reorders this list in place. destroy sets
     * it to null, so the next show parses the config again.
     */
    private List<AdItem> adItems;

    /**
     * Bound to the looper of the thread that creates this object; it carries both the delayed
     * close-button reveal and the rotation.
     */
    private Handler handler = new Handler();

    private Activity activity;

    private ViewGroup adLayout;

    private AdConfigManager.AdCloseListener closeListener;

    private NativeExpressAdView googleAdView;

    /**
     * Milliseconds between rotations; zero or less stops rotation (see scheduleRotate). The SDK
     * and XuLi views receive it too.
     */
    private long interval;

    /**
     * Tells the SDK and XuLi views to draw their own close button; true only when closing is
     * allowed and the container has no button of its own.
     */
    private boolean ownClose;

    /**
     * Returns false when the config has no ads; otherwise the banner is placed and true returned.
     */
    public boolean show(View container, Activity activity, JSONObject jsonObject, AdConfigManager.AdCloseListener listener) {
        // The list is parsed only on the first call; later calls keep the cached list even when
        // given another config, until destroy clears it.
        if (adItems == null) {
            adItems = AdConfigManager.getInstance().parseAdItems(jsonObject);
        }
        if (adItems == null || adItems.size() == 0) return false;

        // Falls back to the container itself when it has no dedicated ad layout.
        View layout = container.findViewById(R.id.view_shelf_adview_layout);
        this.adLayout = (ViewGroup) (layout != null ? layout : container);
        this.activity = activity;
        this.closeListener = listener;
        // Read on every call, so a later show can change the rotation period even though the list
        // is cached.
        interval = AdConfigManager.getInstance().getIntervalMs(jsonObject);

        final View closeButton = container.findViewById(R.id.adview_close_bt);
        boolean closable = AdConfigManager.getInstance().isCloseFlagSet(jsonObject);
        // For example, a closable config with a container button gives false (the container button
        // is used); with no button it gives true (the ad draws one); when not closable it gives
        // false.
        ownClose = closable && closeButton == null;
        if (closable && closeButton != null) {
            // The container's button appears one second after show; destroy removes this post
            // along with everything else.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 1000);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onClose();
                }
            });
        }

        // Drops any rotation armed by an earlier show; showAd then arms a new one.
        handler.removeCallbacks(rotateRunnable);
        showAd();
        return true;
    }

    public boolean loadAd(View container, Activity activity, JSONObject jsonObject, AdConfigManager.AdCloseListener listener) {
        return show(container, activity, jsonObject, listener);
    }

    /**
     * Builds a view for the head item only. A type other than the three known ones leaves the
     * current view in place, but rotation is still armed.
     */
    private void showAd() {
        try {
            AdItem adItem = adItems.get(0);
            String adType = adItem.getType();
            View adView = null;
            if ("swl".equals(adType)) {
                AdInsertView swlView = new AdInsertView(activity, adItem, interval, ownClose);
                swlView.setAdViewListener(viewListener);
                swlView.loadAd();
                adView = swlView;
            } else if ("xl".equals(adType)) {
                XuLiAdBannerView xuliView = new XuLiAdBannerView(activity, adItem, interval, ownClose);
                xuliView.setAdViewListener(viewListener);
                xuliView.loadAd();
                adView = xuliView;
            } else if ("gle".equals(adType)) {
                // Only one Google view is held; the previous one is destroyed before it is
                // replaced.
                if (googleAdView != null) googleAdView.destroy();
                googleAdView = new NativeExpressAdView(activity);
                // MATCH_PARENT is -1, which AdSize reads as full width; the height is 50 dp.
                googleAdView.setAdSize(new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, 50));
                googleAdView.setAdUnitId(adItem.getUnitId());
                googleAdView.loadAd(new AdRequest.Builder().build());
                adView = googleAdView;
            }
            if (adView != null) {
                // Replaces the previous ad, so the layout holds a single banner.
                adLayout.removeAllViews();
                adLayout.addView(adView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, AdConfigManager.getInstance().getAdHeight()));
            }
        } catch (Exception ex) {
            // A failure is only logged; scheduleRotate below still runs, so rotation moves past
            // the failing item.
            ex.printStackTrace();
        }
        scheduleRotate();
    }

    private void scheduleRotate() {
        handler.removeCallbacks(rotateRunnable);
        // Needs at least two items and a positive interval; with one item the banner never
        // changes.
        if (adItems != null && adItems.size() > 1 && interval > 0) {
            handler.postDelayed(rotateRunnable, interval);
        }
    }

    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            // 把第一个广告移到队尾，轮流展示
            if (adItems == null || adItems.size() == 0) return;
            // Moves the head to the tail, for example [A, B, C] becomes [B, C, A], so showAd picks
            // B.
            adItems.add(adItems.remove(0));
            showAd();
        }
    };

    /**
     * Both the container button and the ad view's own close callback end here.
     */
    private void onClose() {
        if (closeListener != null) closeListener.onClosed(41);
    }

    /**
     * Only onAdClose acts; the other callbacks are ignored.
     */
    private OnAdViewListener viewListener = new OnAdViewListener() {
        @Override
        public void onAdSwitch(int position) {
        }

        @Override
        public void onSuccess(String result) {
        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
        }

        @Override
        public void onAdShow() {
        }

        @Override
        public void onAdClick() {
        }

        @Override
        public void onAdClose() {
            onClose();
        }
    };

    /**
     * Restarts the rotation timer at the full interval, not at the time left when pause was
     * called.
     */
    public void resume() {
        if (googleAdView != null) googleAdView.resume();
        scheduleRotate();
    }

    public void pause() {
        if (googleAdView != null) googleAdView.pause();
        handler.removeCallbacks(rotateRunnable);
    }

    /**
     * Removes every post, including a close-button reveal not yet run, and nulls the list so the
     * next show parses the config again.
     */
    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        if (googleAdView != null) googleAdView.destroy();
        googleAdView = null;
        if (adLayout != null) adLayout.removeAllViews();
        adItems = null;
    }

    public void close() {
        destroy();
    }
}
