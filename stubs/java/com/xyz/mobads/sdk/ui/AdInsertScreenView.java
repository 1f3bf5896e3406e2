/*
 * Stand-in for the bundled ad SDK's full-screen ad (com.xyz.mobads.sdk.ui.AdInsertScreenView;
 * not in the project). It is the opening-screen stand-in (AdSplashView) without the countdown:
 * loadAd shows a full-size placeholder (广告, "swl" and the ad code) and reports onSuccess and
 * onAdShow, but never onAdDismissed; with no ad code in the settings it reports "no ad" through
 * onFailure. A tap reports onAdClick.
 */
package com.xyz.mobads.sdk.ui;

import android.content.Context;

import com.tordetia.ebook.app.ad.AdItem;

public class AdInsertScreenView extends AdSplashView {

    public AdInsertScreenView(Context context, AdItem adItem, long countDownTime) {
        super(context, adItem, 0);
    }
}
