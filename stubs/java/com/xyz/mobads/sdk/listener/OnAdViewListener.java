/*
 * Stand-in for the bundled ad SDK's listener of banner, insert and text ads
 * (com.xyz.mobads.sdk.listener.OnAdViewListener; not in the project).
 */
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.ErrorInfo;

public interface OnAdViewListener {

    void onAdSwitch(int position);

    void onSuccess(String result);

    void onFailure(ErrorInfo errorInfo);

    void onAdShow();

    void onAdClick();

    void onAdClose();
}
