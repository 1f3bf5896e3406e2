/*
 * Stand-in for the bundled ad SDK's opening-screen ad (com.xyz.mobads.sdk.ui.AdSplashView; not
 * in the project). loadAd shows a full-size placeholder (广告, "swl" and the ad code) and reports
 * onSuccess and onAdShow, then onAdDismissed once the countdown time is over; with no ad code in
 * the settings it reports "no ad" through onFailure. A tap reports onAdClick.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.FrameLayout;

import com.tordetia.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;

public class AdSplashView extends FrameLayout implements View.OnClickListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String code;
    private long countDownTime;
    private OnSplashAdListener adViewListener;

    public AdSplashView(Context context, AdItem adItem, long countDownTime) {
        super(context);
        this.code = adItem.getCode();
        this.countDownTime = countDownTime;
        setOnClickListener(this);
    }

    /**
     * Zero is ignored, so the value from the constructor is kept.
     */
    public void setCountDownTime(long countDownTime) {
        if (countDownTime != 0) {
            this.countDownTime = countDownTime;
        }
    }

    public void setAdViewListener(OnSplashAdListener listener) {
        this.adViewListener = listener;
    }

    public void loadAd() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(code)) {
                    if (adViewListener != null) adViewListener.onFailure(new ErrorInfo(-10002, "无广告"));
                    return;
                }
                removeAllViews();
                addView(Placeholder.create(getContext(), code), new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
                if (adViewListener != null) {
                    adViewListener.onSuccess(code);
                    adViewListener.onAdShow();
                }
                if (countDownTime > 0) {
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (adViewListener != null) adViewListener.onAdDismissed();
                        }
                    }, countDownTime);
                }
            }
        });
    }

    public void destroy() {
        handler.removeCallbacksAndMessages(null);
    }

    @Override
    public void onClick(View v) {
        if (adViewListener != null) adViewListener.onAdClick();
    }
}
