/*
 * Stand-in for the bundled ad SDK's pager helper (com.xyz.mobads.sdk.adapter.BqViewPagerHelper;
 * not in the project). It fills the pager with one picture page per ad (pictures through
 * BqImageLoader), sends a tap on a page to onClick, reports each page switch, reports the first
 * page shown, and, while play is on, moves to the next page every countDownTime ms.
 */
package com.xyz.mobads.sdk.adapter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.tordetia.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;

import java.util.List;

public class BqViewPagerHelper {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean play;

    public void setPlay(boolean play) {
        this.play = play;
    }

    public void init(final BqNoScrollViewPager viewPager, final Context context, AdItem adSlot, final long countDownTime,
                     final List<BqAdView> ads, final OnAdViewListener adViewListener,
                     final OnItemSlideOnclickListenner slideListener) {
        final String zoneId = adSlot == null ? null : adSlot.getAppId();
        handler.removeCallbacksAndMessages(null);
        viewPager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return ads.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                final BqAdView ad = ads.get(position);
                ImageView page = new ImageView(context);
                page.setScaleType(ImageView.ScaleType.FIT_XY);
                BqImageLoader.getInstance().loadAdImage(zoneId, ad, page, null, countDownTime, null);
                page.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (slideListener != null) slideListener.onClick(ad);
                    }
                });
                container.addView(page);
                return page;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                if (slideListener != null) slideListener.onSwitch(position);
                if (adViewListener != null) adViewListener.onAdSwitch(position);
            }
        });
        if (adViewListener != null) adViewListener.onAdShow();
        if (play && ads.size() > 1 && countDownTime > 0) {
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (viewPager.getParent() == null) return;
                    viewPager.setCurrentItem((viewPager.getCurrentItem() + 1) % ads.size());
                    handler.postDelayed(this, countDownTime);
                }
            }, countDownTime);
        }
    }
}
