/*
 * Stand-in for the bundled ad SDK's native-ad listener (com.xyz.mobads.sdk.listener.
 * OnNetiveInfoListener, spelling kept; not in the project). Called on the main thread.
 */
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.BqAdView;

public interface OnNetiveInfoListener {

    void onInfo(BqAdView adView);

    void onFailed();
}
