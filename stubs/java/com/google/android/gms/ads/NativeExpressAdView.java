/*
 * Stand-in for Google Mobile Ads' old NativeExpressAdView (com.google.android.gms.ads,
 * play-services-ads, not served here). loadAd shows a plain placeholder box with the word 广告 and
 * the ad unit, at the requested size, and reports onAdLoaded; with no ad unit in the settings it
 * reports "no ad" through onAdFailedToLoad(ERROR_CODE_NO_FILL). Callbacks come on the main thread.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

public class NativeExpressAdView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public NativeExpressAdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                removeAllViews();
                if (TextUtils.isEmpty(adUnitId)) {
                    if (adListener != null) adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                    return;
                }
                TextView box = new TextView(getContext());
                box.setText("广告 gle " + adUnitId);
                box.setTextColor(Color.WHITE);
                box.setGravity(Gravity.CENTER);
                box.setBackgroundColor(Color.parseColor("#2E7D32"));
                addView(box, new LayoutParams(toPx(adSize == null ? -1 : adSize.getWidth(), ViewGroup.LayoutParams.MATCH_PARENT),
                        toPx(adSize == null ? -1 : adSize.getHeight(), ViewGroup.LayoutParams.WRAP_CONTENT)));
                if (adListener != null) adListener.onAdLoaded();
            }
        });
    }

    private int toPx(int dp, int whenUnset) {
        return dp > 0 ? (int) (dp * getResources().getDisplayMetrics().density) : whenUnset;
    }

    public void resume() {
    }

    public void pause() {
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
        removeAllViews();
    }
}
