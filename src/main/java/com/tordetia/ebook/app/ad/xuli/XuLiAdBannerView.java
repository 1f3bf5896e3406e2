/*
 * Shows a paged banner of ads for one ad position. loadAd fetches the position's ad list on a pool
 * thread, and setAdView, back on the main thread, hands the list to a BqViewPagerHelper that fills
 * the pager. The listener is told of success, failure, page clicks and close-button clicks.
 * Auto-play and manual swiping both start off until callers switch them on through setPlay and
 * setTouchScroll, and the optional close button stays invisible until a non-empty list is in the
 * pager.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.util.AttributeSet;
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

public class XuLiAdBannerView extends RelativeLayout implements View.OnClickListener {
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
     * A view built from XML gets no adSlot or appId, so its loadAd reports failure -100, and
     * showClose stays false, so no close button is added.
     */
    public XuLiAdBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView();
    }

    public XuLiAdBannerView(Context context, AdItem adSlot, long countDownTime, boolean showClose) {
        super(context);

        this.adSlot = adSlot;
        appId = adSlot.getAppId();

        this.countDownTime = countDownTime;
        this.showClose = showClose;

        // initView runs last because it reads showClose; called before that field is set, it would
        // always leave out the close button.
        initView();
    }

    private void initView() {
        LayoutParams params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        params.addRule(CENTER_IN_PARENT);
        // A creation failure is printed and swallowed, leaving viewPager null.
        try {
            viewPager = new BqNoScrollViewPager(getContext(), AdSizeManger.MATCH_PARENT);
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
                closeView.setVisibility(INVISIBLE);
                this.addView(closeView, params);
                closeView.setOnClickListener(this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The helper is created after the pager so that setPlay and setTouchScroll below have both
        // objects to work on; both start disabled.
        viewPagerHelper = new BqViewPagerHelper();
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

    public void loadAd() {
        if (TextUtils.isEmpty(appId)) {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
            return;
        }
        // AsyncTask skips onPostExecute for a cancelled task, so cancelling here keeps an older
        // request's result from being applied; a task that has already delivered is unaffected.
        if (adTask != null) {
            adTask.cancel(true);
        }

        adTask = new AsyncTask<Void, Void, List<BqAdView>>() {
            @Override
            protected List<BqAdView> doInBackground(Void... voids) {
                return loadInBackground(voids);
            }

            @Override
            protected void onPostExecute(List<BqAdView> bqAdViews) {
                deliverResult(bqAdViews);
            }

            protected List<BqAdView> loadInBackground(Void... voids) {
                return XuLiAdManager.getInstance().fetchAdList(appId);
            }

            // Reached through onPostExecute on the main thread, so setAdView can change views
            // directly.
            protected void deliverResult(List<BqAdView> data) {
                super.onPostExecute(data);
                setAdView(data);
            }
        };
        // The shared thread pool lets several ad views load in parallel instead of queueing on
        // AsyncTask's serial executor.
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setAdView(List<BqAdView> adItems) {
        // A non-null list counts as success even when empty; then nothing goes into the pager and
        // the close button stays hidden. A null list reports -10002.
        if (adItems != null) {
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }
            if (adItems.size() > 0) {
                // A click on a page opens that ad's link through the manager, then notifies the
                // listener; page switches are ignored.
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
        // Only the close button leads to onAdClose; the view does not hide or remove itself here.
        if (v == closeView) {
            if (adViewListener != null) {
                adViewListener.onAdClose();
            }
        }
    }
}
