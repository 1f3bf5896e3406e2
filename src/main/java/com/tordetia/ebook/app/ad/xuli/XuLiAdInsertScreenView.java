/*
 * Shows a full-size single-image ad. loadAd fetches the position's list on a pool thread, and
 * setAdView takes the first entry, stores it as the view's tag and loads its image into the
 * ImageView. The listener hears onSuccess when the ad is delivered and onAdShow once the image has
 * loaded. A tap anywhere on the view opens the tagged ad's link.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.ad.AdItem;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;

import java.util.List;

/**
 * 插屏广告
 */
public class XuLiAdInsertScreenView extends RelativeLayout implements View.OnClickListener {

    private ImageView adImageView;

    private OnSplashAdListener adViewListener;

    private String appId;
    private String imageSize;
    private long countDownTime;

    private AsyncTask<Void, Void, List<BqAdView>> adTask;


    /**
     * countDownTime is only passed on to the image loader; this view draws no countdown of its
     * own.
     */
    public XuLiAdInsertScreenView(Context context, AdItem adItem, long countDownTime) {
        super(context);
        this.imageSize = adItem.getImageSize();
        this.appId = adItem.getAppId();
        this.countDownTime = countDownTime;

        initView();

    }

    private void initView() {
        adImageView = new ImageView(getContext());
        // CENTER_CROP fills the view and crops whatever overflows instead of stretching the image.
        adImageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adImageView.setLayoutParams(params);

        addView(adImageView);

        // The whole view is the click target; there is no separate close control.
        setOnClickListener(this);
    }

    public void setAdViewListener(OnSplashAdListener listener) {
        this.adViewListener = listener;
    }

    public void loadAd() {
        if (TextUtils.isEmpty(appId)) {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-100, "appId为空"));
            }
            return;
        }
        // AsyncTask skips onPostExecute for a cancelled task, so an older request cannot reach
        // setAdView after a newer one starts.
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

            protected void deliverResult(List<BqAdView> data) {
                super.onPostExecute(data);
                setAdView(data);
            }
        };
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void setAdView(List<BqAdView> adItems) {
        // An empty list is treated like null and reported as -10002; only the first ad is used and
        // the rest are dropped.
        if (adItems != null && adItems.size() > 0) {
            BqAdView adItem = adItems.get(0);
            // The tag carries the shown ad to onClick; before an ad arrives it is null.
            this.setTag(adItem);
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }

            BqImageLoader.getInstance().loadAdImage(appId, adItem, adImageView, imageSize, countDownTime, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (adViewListener != null) {
                        adViewListener.onAdShow();
                    }
                }
            });
        } else {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    @Override
    public void onClick(View v) {
        // A tap before an ad is tagged opens nothing but still reports onAdClick.
        BqAdView adItem = (BqAdView) this.getTag();
        if (adItem != null) {
            XuLiAdManager.getInstance().openAdUrl(getContext(), appId, adItem);
        }
        if (adViewListener != null) {
            adViewListener.onAdClick();
        }
    }
}
