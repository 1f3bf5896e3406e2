/*
 * Keeps a book row filled with a native ad that refreshes over time. The constructor wraps the
 * inflated row, parses the slot list and posts the first refresh. Each refresh takes the next item
 * in turn. An SDK or XuLi item goes to its manager with an InfoListener, which writes the title,
 * description and cover into the row. A Google item gets a NativeExpressAdView laid over the row,
 * which is hidden while that view is shown. Every success or failure callback calls scheduleNext,
 * which posts the next refresh only while play is on, the view is not paused and the interval is
 * positive. The ad results and the timer share itemView and googleAdView.
 */
package com.tordetia.ebook.app.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.xuli.XuLiAdManager;
import com.tordetia.ebook.app.ui.activity.WebViewActivity;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import java.util.List;

import org.json.JSONObject;

/**
 * 描述：书籍列表中的原生广告
 * A book-list row (item_simple_book_list_view) that shows a native ad: cover, title and
 * description from the SDK ("swl") or XuLi ("xl"), or a Google ad laid over the row ("gle").
 * While play is on, the slot's list is taken in turn every "Interval".
 */
public class AdNativeItemView extends FrameLayout {

    /**
     * Never reordered; pageIndex walks through it.
     */
    private List<AdItem> adItems;

    /**
     * The inflated book row; SDK and XuLi results are written into it, and it is made INVISIBLE
     * while a Google ad covers it.
     */
    private View itemView;

    private Handler handler = new Handler();

    private NativeExpressAdView googleAdView;

    /**
     * Milliseconds between refreshes; zero or less means only the first ad is loaded.
     */
    private long refreshInterval;

    /**
     * Counts requests; taken modulo the list size it picks the item, so with three items the order
     * is 0, 1, 2, 0, ...
     */
    private int pageIndex;

    /**
     * Checked only in scheduleNext: turning it off lets the current request finish but stops the
     * next one from being posted.
     */
    private boolean play = true;

    private boolean paused = false;

    public AdNativeItemView(Context context, JSONObject jsonObject, View convertView) {
        super(context);
        setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        this.itemView = convertView;
        addView(convertView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        refreshInterval = AdConfigManager.getInstance().getIntervalMs(jsonObject);
        adItems = AdConfigManager.getInstance().parseAdItems(jsonObject);
        // With no items nothing is requested and the row keeps its inflated book content.
        if (adItems == null || adItems.size() == 0) return;
        // The first request runs on the next pass of the looper, not after an interval.
        handler.post(refreshRunnable);
    }

    public void setShowScore(boolean show) {
        View scoreView = itemView.findViewById(R.id.item_simple_book_score_txt);
        if (scoreView != null) {
            scoreView.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public void setPlay(boolean play) {
        this.play = play;
    }

    private Runnable refreshRunnable = new Runnable() {
        @Override
        public void run() {
            // A refresh already posted before pause still fires, so the paused flag is checked
            // here too.
            if (paused || adItems == null || adItems.size() == 0) return;
            try {
                AdItem adItem = adItems.get(pageIndex % adItems.size());
                // Advanced before the request, so the next refresh moves on even if this one
                // fails.
                pageIndex++;
                String adType = adItem.getType();
                if ("swl".equals(adType)) {
                    NativeAdManager.getInstance().getNetiveInfo(adItem.getCode(), new InfoListener(adItem));
                } else if ("xl".equals(adType)) {
                    XuLiAdManager.getInstance().loadAdList(adItem.getCode(), new InfoListener(adItem));
                } else if ("gle".equals(adType)) {
                    loadGoogleAd(adItem.getUnitId());
                } else {
                    // An unknown type loads nothing; the next item is tried after one interval.
                    scheduleNext();
                }
            } catch (Exception ex) {
                // An exception here is only logged; nothing posts the next refresh from this path.
                ex.printStackTrace();
            }
        }
    };

    private void scheduleNext() {
        // Removing first keeps at most one refresh pending.
        handler.removeCallbacks(refreshRunnable);
        if (play && !paused && refreshInterval > 0) {
            handler.postDelayed(refreshRunnable, refreshInterval);
        }
    }

    /**
     * Holds the item that was requested, so the result is bound with that item's code and type
     * even after pageIndex has moved on.
     */
    private class InfoListener implements OnNetiveInfoListener {

        private AdItem adItem;

        InfoListener(AdItem adItem) {
            this.adItem = adItem;
        }

        @Override
        public void onInfo(final BqAdView ad) {
            try {
                ImageView imageView = (ImageView) itemView.findViewById(R.id.item_simple_book_image);
                if (imageView != null) {
                    // Passes the item's code, type and refreshInterval to the loader along with
                    // the default cover.
                    BqImageLoader.getInstance().loadAdImage(adItem.getCode(), ad, imageView,
                            R.drawable.default_cover, adItem.getType(), refreshInterval, null);
                }
                TextView nameView = (TextView) itemView.findViewById(R.id.item_simple_book_name_txt);
                if (nameView != null) nameView.setText(ad.getAdtitle());
                TextView infoView = (TextView) itemView.findViewById(R.id.item_simple_book_simple_info_txt);
                if (infoView != null) infoView.setText(ad.getAddesc());
                itemView.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openAd(ad);
                    }
                });
                // Takes a previous Google overlay off the row so the native content shows. The
                // view itself stays in googleAdView.
                if (googleAdView != null) removeView(googleAdView);
                itemView.setVisibility(View.VISIBLE);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            // Placed outside the try, so the cycle continues even when binding the result throws.
            scheduleNext();
        }

        @Override
        public void onFailed() {
            scheduleNext();
        }
    }

    /**
     * browser "1" opens the link inside the app, anything else in the outside browser.
     */
    private void openAd(BqAdView ad) {
        if (ad == null || TextUtils.isEmpty(ad.getAdurl())) return;
        if ("1".equals(ad.getBrowser())) {
            WebViewActivity.start(getContext(), ad.getAdurl());
        } else {
            ResourceUtils.openUrl(getContext(), ad.getAdurl());
        }
    }

    private void loadGoogleAd(String unitId) {
        if (googleAdView != null) {
            removeView(googleAdView);
            googleAdView.destroy();
        }
        // Uses the row's laid-out height in pixels, or 100 dp in pixels before layout. AdSize
        // wants dp, so the height is divided by density: at density 2 an unmeasured row gives 200
        // px and so 100 dp, and a 300 px row gives 150 dp.
        int height = itemView.getHeight() > 0 ? itemView.getHeight() : (int) (100 * getResources().getDisplayMetrics().density);
        googleAdView = new NativeExpressAdView(getContext());
        googleAdView.setAdSize(new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) (height / getResources().getDisplayMetrics().density)));
        googleAdView.setAdUnitId(unitId);
        googleAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // Added only once loaded, so the book row stays visible while the request is
                // pending.
                if (googleAdView != null && googleAdView.getParent() == null) {
                    addView(googleAdView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
                }
                // INVISIBLE rather than GONE keeps the row's size in the wrap-content frame, under
                // the overlay.
                itemView.setVisibility(View.INVISIBLE);
                scheduleNext();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                scheduleNext();
            }
        });
        googleAdView.loadAd(new AdRequest.Builder().build());
    }

    public void pause() {
        paused = true;
        handler.removeCallbacks(refreshRunnable);
        if (googleAdView != null) googleAdView.pause();
    }

    public void resume() {
        // Acts only after pause, so a resume without a pause does not restart a cycle that has
        // stopped.
        if (!paused) return;
        paused = false;
        if (googleAdView != null) googleAdView.resume();
        scheduleNext();
    }

    /**
     * Clears every post and destroys the Google view; googleAdView still refers to the destroyed
     * view afterwards.
     */
    public void destroy() {
        paused = false;
        handler.removeCallbacksAndMessages(null);
        if (googleAdView != null) googleAdView.destroy();
    }
}
