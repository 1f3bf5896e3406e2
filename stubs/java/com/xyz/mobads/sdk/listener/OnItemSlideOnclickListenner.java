/*
 * Stand-in for the bundled ad SDK's pager listener (com.xyz.mobads.sdk.listener.
 * OnItemSlideOnclickListenner, spelling kept; not in the project): a tap on a page and a page
 * switch.
 */
package com.xyz.mobads.sdk.listener;

import com.xyz.mobads.sdk.bean.BqAdView;

public interface OnItemSlideOnclickListenner {

    void onClick(BqAdView adView);

    void onSwitch(int position);
}
