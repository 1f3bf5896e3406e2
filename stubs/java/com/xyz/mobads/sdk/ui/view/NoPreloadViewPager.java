/*
 * Stand-in for the bundled ad SDK's pager base (com.xyz.mobads.sdk.ui.view.NoPreloadViewPager;
 * not in the project): the support library's ViewPager supplies the paging, adapter, page
 * listener and current item that BqNoScrollViewPager and BqViewPagerHelper use.
 */
package com.xyz.mobads.sdk.ui.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;

public class NoPreloadViewPager extends ViewPager {

    public NoPreloadViewPager(Context context) {
        super(context);
    }

    public NoPreloadViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
