/*
 * Shows a full-screen splash ad with an optional circular skip countdown. loadAd first looks for
 * one ad saved in a LitePal CacheBean row under a fixed key and shows it at once if it is younger
 * than the configured interval. Otherwise it fetches the position's list on a pool thread and
 * shows a random entry. Once an ad's image has loaded, a background task picks another ad,
 * preloads its image and saves it as the next cached ad, so a later load can show without waiting
 * for a fetch. When the countdown ends, the listener receives onAdDismissed.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdItem;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class XuLiAdSplashView extends RelativeLayout implements View.OnClickListener {

    private ImageView adImageView;
    private BqProgressbar progressBar;

    private OnSplashAdListener adViewListener;

    private String appId;
    private String imageSize;
    private long countDownTime;

    private AsyncTask<Void, Void, List<BqAdView>> adTask;

    /**
     * Without the flag no progress bar is created, so no countdown runs and this view never sends
     * onAdDismissed.
     */
    public XuLiAdSplashView(Context context, AdItem adItem, long countDownTime) {
        this(context, adItem, countDownTime, false);
    }

    public XuLiAdSplashView(Context context, AdItem adItem, long countDownTime, boolean showCountDown) {
        super(context);
        this.imageSize = adItem.getImageSize();
        this.appId = adItem.getAppId();
        this.countDownTime = countDownTime;

        initLayout(showCountDown);
    }

    private void initLayout(boolean showCountDown) {
        //广告图片
        adImageView = new ImageView(getContext());
        // FIT_XY stretches the image to the view's size, ignoring its aspect ratio.
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        LayoutParams params = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        adImageView.setLayoutParams(params);
        addView(adImageView);

        if (showCountDown) {
            //开屏倒计时展示
            this.progressBar = new BqProgressbar(getContext());
            this.progressBar.setOutLineColor(Color.TRANSPARENT);
            this.progressBar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
            this.progressBar.setProgressLineWidth(3);//圆弧宽度
            this.progressBar.setFinishProgressListener(new OnFinishProgressListener() {
                @Override
                public void onFinish() {
                    if (adViewListener != null) {
                        adViewListener.onAdDismissed();
                    }
                }
            });
            // Hidden until the ad image has loaded, even though the countdown itself starts
            // earlier, in showAd.
            this.progressBar.setVisibility(INVISIBLE);
            this.addView(progressBar);
        }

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

        BqAdView ad = null;
        try {
            // At most one row uses this key, because the saver deletes older rows before saving. A
            // missing row or a parse error falls through to a network fetch.
            CacheBean bqCacheAd = DataSupport.where("url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY").findFirst(CacheBean.class);
            if (bqCacheAd != null && !TextUtils.isEmpty(bqCacheAd.getData())) {
                ad = XuLiAdManager.getInstance().parseAd(new JSONObject(bqCacheAd.getData()));
                // The comparison is strict: with an interval of 600000 ms, a row saved 700000 ms
                // ago is dropped and one saved exactly 600000 ms ago is kept. An expired ad's
                // image is also evicted from the memory and disk caches.
                if (ad != null && System.currentTimeMillis() - bqCacheAd.getTime() > AdConfigManager.getInstance().swlAdIntervalMs) {//缓存过期后更换广告
                    String imageUrl = BqImageLoader.getInstance().getAdImageUrl(ad);
                    ImageLoader.getInstance().getMemoryCache().remove(imageUrl);
                    ImageLoader.getInstance().getDiskCache().remove(imageUrl);
                    DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY");
                    ad = null;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (ad != null) {
            // A cached ad is shown with no list, which makes showAd fetch a fresh list in the
            // background for the next cache entry.
            showAd(ad, null);
            return;
        }

        if (adTask != null) {
            // AsyncTask skips onPostExecute after cancel, so the earlier task's result never
            // reaches deliverResult.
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
                BqAdView adItem = null;
                if (data != null && data.size() > 0) {
                    // nextInt(size) returns 0 to size-1, so with 3 ads each of index 0, 1 or 2 is
                    // equally likely. A null or empty list leaves adItem null, and showAd then
                    // reports -10002.
                    Random rand = new Random();
                    //随机取数
                    adItem = data.get(rand.nextInt(data.size()));
                }
                showAd(adItem, data);
            }
        };
        adTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private void showAd(final BqAdView adItem, final List<BqAdView> adItems) {
        if (adItem != null) {
            // The tag hands the shown ad to onClick.
            setTag(adItem);
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }

            // The success callback shows the skip bar, reports onAdShow and then prepares the next
            // cached ad.
            BqImageLoader.getInstance().loadAdImage(appId, adItem, adImageView, imageSize, countDownTime, new BqImageLoader.OnLoadImageListener() {
                @Override
                public void onSuccess() {
                    if (progressBar != null) {
                        progressBar.setVisibility(View.VISIBLE);
                    }
                    if (adViewListener != null) {
                        adViewListener.onAdShow();
                    }
                    // This work may include another fetchAdList call and a bitmap load, so it goes
                    // to TaskExecutor instead of the main thread.
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                List<BqAdView> newAdItems = new ArrayList<>();
                                // Fetches again when no list came with the ad; with an empty
                                // fetched list nothing is cached.
                                if (adItems == null || adItems.size() == 0) {
                                    newAdItems = XuLiAdManager.getInstance().fetchAdList(appId);
                                } else {
                                    newAdItems.addAll(adItems);
                                }
                                if (newAdItems.isEmpty()) return;
                                Random rand = new Random();
                                //随机取数
                                BqAdView newAdItem = newAdItems.get(rand.nextInt(newAdItems.size()));
                                // There is only one retry; with a one-ad list the same ad is
                                // picked again and cached anyway.
                                if (adItem.getAdid().equals(newAdItem.getAdid())) {//防止出现一样广告
                                    //随机取数
                                    newAdItem = newAdItems.get(rand.nextInt(newAdItems.size()));
                                }

                                Bitmap image = BqImageLoader.getInstance().loadImage(newAdItem);
                                // The row is replaced only after the new image has loaded; when
                                // loading fails, the old row stays.
                                if (image != null) {
                                    DataSupport.deleteAll(CacheBean.class, "url = ?", "SP_SHOW_OPEN_XULI_ADVIEW_KEY");//只保存一份
                                    CacheBean bqCacheAd = new CacheBean();
                                    bqCacheAd.setUrl("SP_SHOW_OPEN_XULI_ADVIEW_KEY");
                                    bqCacheAd.setData(newAdItem.getJson());
                                    bqCacheAd.setTime(System.currentTimeMillis());
                                    bqCacheAd.save();
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }
                    });
                }
            });

            // The countdown starts at once, before the image has loaded.
            startCountDown();
        } else {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    /**
     * Zero is ignored. A new value only affects ads shown after this call, since showAd reads the
     * field when it runs.
     */
    public void setCountDownTime(long time) {
        if (time != 0l) {
            countDownTime = time;
        }
    }

    private void startCountDown() {
        if (progressBar != null) {
            // Does nothing when the view was built without a countdown.
            progressBar.setText(getResources().getString(R.string.tips_skip_txt));
            progressBar.setTimeMillis(countDownTime);
            progressBar.reStart();
        }
    }

    @Override
    public void onClick(View v) {
        // A tap before any ad is shown opens nothing but still reports onAdClick.
        BqAdView adItem = (BqAdView) getTag();
        if (adItem != null) {
            XuLiAdManager.getInstance().openAdUrl(getContext(), appId, adItem);
        }
        if (adViewListener != null) {
            adViewListener.onAdClick();
        }
    }
}
