/*
 * Stand-in for Google Mobile Ads' old AdListener (com.google.android.gms.ads, play-services-ads,
 * not served here). The app overrides these callbacks; the stand-in views below call them.
 */
package com.google.android.gms.ads;

public abstract class AdListener {

    public void onAdLoaded() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdClosed() {
    }
}
