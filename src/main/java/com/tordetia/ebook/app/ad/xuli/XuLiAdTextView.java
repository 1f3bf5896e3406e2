/*
 * Shows a single text-link ad. loadAd fetches the position's list on a pool thread, and setAdView
 * keeps the first entry. showAd then sets that ad's title as the text, tells the listener onAdShow
 * and reports the ad through the manager. A tap opens the kept ad's link only once an ad is
 * present.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;

import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.util.DeviceUtils;

import java.util.List;

public class XuLiAdTextView extends AppCompatTextView {
    private OnAdViewListener adViewListener;

    private String appId;

    private BqAdView adItem;
    private AsyncTask<Void, Void, List<BqAdView>> adTask;
    /**
     * It is static and built with the no-argument constructor, so it is bound to the looper of the
     * thread that first initializes this class and is shared by every instance.
     */
    private static Handler mainHandler = new Handler();

    public XuLiAdTextView(Context context, String appId) {
        super(context);
        this.appId = appId;
        initView();
    }

    /**
     * This constructor sets no appId, so loadAd on such a view reports failure -100.
     */
    public XuLiAdTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    private void initView() {
        setGravity(Gravity.CENTER);
        try {
            // Styling errors are printed and ignored, leaving the default look.
            setTextColor(Color.parseColor("#12B7F5"));
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            int paddingLeft = (int) DeviceUtils.dpToPx(getContext(), 10);
            int paddingTop = (int) DeviceUtils.dpToPx(getContext(), 5);
            setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps before an ad arrives do nothing and report no click.
                if (adItem != null) {
                    XuLiAdManager.getInstance().openAdUrl(getContext(), appId, adItem);
                    if (adViewListener != null) {
                        adViewListener.onAdClick();
                    }
                }
            }
        });
    }

    public void setTxtGravity(int gravity) {
        setGravity(gravity);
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
        // AsyncTask skips onPostExecute for a cancelled task, so an older request cannot replace a
        // newer ad.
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
        // A non-null list counts as success. An empty list sets no ad and shows nothing, and a
        // null list reports -10002.
        if (adItems != null) {
            if (adViewListener != null) {
                adViewListener.onSuccess(appId);
            }
            if (adItems.size() > 0) {
                this.adItem = adItems.get(0);
                showAd();
            }
        } else {
            if (adViewListener != null) {
                adViewListener.onFailure(new ErrorInfo(-10002, "广告信息返回错误"));
            }
        }
    }

    private void showAd() {
        // setAdView already runs on the main thread; posting defers showing to a later message on
        // the handler's looper.
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (adItem != null) {
                    if (adViewListener != null) {
                        adViewListener.onAdShow();
                    }
                    setText(adItem.getAdtitle());
                    // Reporting happens each time an ad is shown, right after its text is set.
                    XuLiAdManager.getInstance().reportAd(appId, adItem, true, 5000l, 5000l);
                }
            }
        });
    }
}
