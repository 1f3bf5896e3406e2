/*
 * Stand-in for the bundled ad SDK's listener of splash and full-screen ads
 * (com.xyz.mobads.sdk.listener.OnSplashAdListener; not in the project).
 */
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public interface OnSplashAdListener {

    void onSuccess(String result);

    void onFailure(ErrorInfo errorInfo);

    void onAdShow();

    void onAdDismissed();

    void onAdClick();
}
