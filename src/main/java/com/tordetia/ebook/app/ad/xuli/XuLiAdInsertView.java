/*
 * Shows a paged interstitial of ads for one ad position. It builds its pager for the SIZE_320x50
 * constant and stretches it to fill the view. After loadAd, the fetched list goes to a
 * BqViewPagerHelper that drives the pages, while the listener is told of success, failure, page
 * clicks and close-button clicks. Auto-play and manual swiping start off until callers change
 * them.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.adapter.BqViewPagerHelper;
import com.xyz.mobads.sdk.bean.AdSizeManger;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.listener.OnItemSlideOnclickListenner;
import com.xyz.mobads.sdk.ui.view.BqCloseView;
import com.xyz.mobads.sdk.ui.view.BqNoScrollViewPager;
import com.xyz.mobads.sdk.util.DeviceUtils;

import java.util.List;

/**
 * 插屏广告
 */
public class XuLiAdInsertView extends RelativeLayout implements View.OnClickListener {
    private BqNoScrollViewPager viewPager;
    private BqViewPagerHelper viewPagerHelper;

    private BqCloseView closeView;

    private OnAdViewListener adViewListener;

    private String appId;
    private AdItem adSlot;
    private boolean showClose;
    private long countDownTime;

    private AsyncTask<Void, Void, List<BqAdView>> adTask;

    /**
     * Fields are assigned before initView because it reads showClose to decide on the close
     * button.
     */
    public XuLiAdInsertView(Context context, AdItem adSlot, long countDownTime, boolean showClose) {
        super(context);

        this.adSlot = adSlot;
        appId = adSlot.getAppId();

        this.countDownTime = countDownTime;
        this.showClose = showClose;

        initView();
    }

    private void initView() {
        // The pager is added filling the parent and centred in it.
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        params.addRule(CENTER_IN_PARENT);
        // A creation failure is printed and swallowed, leaving viewPager null.
        try {
            viewPager = new BqNoScrollViewPager(getContext(), AdSizeManger.SIZE_320x50);
            this.addView(viewPager, params);
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            if (this.showClose) {
                params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                int closeSize = DeviceUtils.dpToPxInt(getContext(), 22);
                closeView = new BqCloseView(getContext(), closeSize);
                // The close button starts invisible and is shown only once ads have been placed in
                // the pager.
                closeView.setVisibility(INVISIBLE);
                this.addView(closeView, params);
                closeView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        viewPagerHelper = new BqViewPagerHelper();
        // Both setters use viewPagerHelper and viewPager, so they run only after both have been
        // created.
        setPlay(false);
        setTouchScroll(false);
    }

    public void setPlay(boolean isSlide) {
        viewPagerHelper.setPlay(isSlide);
    }

    //手动滑动广告
    public void setTouchScroll(boolean scrollState) {
        viewPager.setSlideAnimation(scrollState);
    }

    public void setAdViewListener(OnAdViewListener listener) {
        this.adViewListener = listener;
    }

    /**
     * Fetches this position's ads off the main thread and hands them to setAdView; an empty appId
     * fails at once with code -100, and an earlier pending request is cancelled.
     */
    public void loadAd() {
        if (TextUtils.isEmpty(appId)) {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
            return;
        }
        // AsyncTask does not call onPostExecute on a cancelled task, so an older request cannot
        // overwrite the ads of a newer one.
        if (adTask != null) {
            adTask.cancel(true);
        }

        adTask = new AsyncTask<Void, Void, List<BqAdView>>() {
            @Override
            protected List<BqAdView> doInBackground(Void... voids) {
                return XuLiAdManager.getInstance().fetchAdList(appId);
            }

            @Override
            protected void onPostExecute(List<BqAdView> bqAdViews) {
                setAdView(bqAdViews);
            }
        };
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setAdView(List<BqAdView> adItems) {
        // A non-null list counts as success even when empty. An empty list leaves the pager and
        // close button untouched, and a null list reports -10002.
        if (adItems != null) {
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }
            if (adItems.size() > 0) {
                // Each page click opens that ad's link before notifying the listener; onSwitch
                // does nothing.
                viewPagerHelper.init(viewPager, getContext(), adSlot, countDownTime, adItems, adViewListener, new OnItemSlideOnclickListenner() {
                    @Override
                    public void onClick(BqAdView data) {
                        XuLiAdManager.getInstance().openAdUrl(getContext(), appId, data);
                        if (adViewListener != null) {
                            adViewListener.onAdClick();
                        }
                    }

                    @Override
                    public void onSwitch(int position) {
                    }
                });
                if (closeView != null) {
                    closeView.setVisibility(View.VISIBLE);
                }
            }
        } else {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // Only the close button leads to onAdClose; hiding or removing the view is left to the
        // listener.
        if (v == closeView) {
            if (adViewListener != null) {
                adViewListener.onAdClose();
            }
        }
    }
}
