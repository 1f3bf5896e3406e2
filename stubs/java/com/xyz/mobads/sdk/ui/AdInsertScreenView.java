/*
 * Stand-in for the bundled ad SDK's full-screen ad (com.xyz.mobads.sdk.ui.AdInsertScreenView;
 * not in the project). loadAd shows a full-size placeholder (广告, "swl" and the ad code) and
 * reports onSuccess and onAdShow; with no ad code in the settings it reports "no ad" through
 * onFailure. A tap reports onAdClick.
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

public class AdInsertScreenView extends FrameLayout implements View.OnClickListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String code;
    private OnSplashAdListener adViewListener;

    public AdInsertScreenView(Context context, AdItem adItem, long countDownTime) {
        super(context);
        this.code = adItem.getCode();
        setOnClickListener(this);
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
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (adViewListener != null) adViewListener.onAdClick();
    }
}
