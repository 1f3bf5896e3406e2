/*
 * Stand-in for the bundled ad SDK's in-page insert ad (com.xyz.mobads.sdk.ui.AdInsertView; not
 * in the project). loadAd shows a placeholder (广告, "swl" and the ad code), with a round close
 * button on the right when asked for, and reports onSuccess and onAdShow; with no ad code in the
 * settings it reports "no ad" through onFailure. A tap reports onAdClick, the close button
 * onAdClose.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.xyz.mobads.sdk.util.DeviceUtils;

public class AdInsertView extends RelativeLayout implements View.OnClickListener {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String code;
    private final boolean showClose;
    private OnAdViewListener adViewListener;
    private BqCloseView closeView;

    public AdInsertView(Context context, AdItem adItem, long countDownTime, boolean showClose) {
        super(context);
        this.code = adItem.getCode();
        this.showClose = showClose;
        setOnClickListener(this);
    }

    public void setAdViewListener(OnAdViewListener listener) {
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
                if (showClose) {
                    closeView = new BqCloseView(getContext(), DeviceUtils.dpToPxInt(getContext(), 22));
                    closeView.setOnClickListener(AdInsertView.this);
                    LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    params.addRule(ALIGN_PARENT_RIGHT);
                    addView(closeView, params);
                }
                if (adViewListener != null) {
                    adViewListener.onSuccess(code);
                    adViewListener.onAdShow();
                }
            }
        });
    }

    @Override
    public void onClick(View v) {
        if (adViewListener == null) return;
        if (v == closeView) {
            adViewListener.onAdClose();
        } else {
            adViewListener.onAdClick();
        }
    }
}
