/*
 * Runs a rotating ad in one bookshelf slot, drawing the source for each turn from the ad items
 * parsed out of a JSON config. A shared static Handler runs refreshRunnable, which picks the next
 * item by pageIndex and starts an "swl", "gle" or "xl" load. Every success or failure callback
 * reposts the runnable after refreshInterval and clears loading, so the loop lasts only as long as
 * callbacks keep arriving. "swl" and "xl" results fill the book-card views inside itemView and
 * hide adLayout; Google results go into adLayout and hide itemView. pause, resume and destroy stop
 * or restart the loop through the paused flag.
 */
package com.tordetia.ebook.app.ad;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.xuli.XuLiAdManager;
import com.tordetia.ebook.app.net.manager.DownloadListener;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.ui.activity.WebViewActivity;
import com.tordetia.ebook.app.utils.AppConstants;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.date.DateUtils;
import com.tordetia.ebook.app.widget.BookImageView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;
import com.xyz.mobads.sdk.ui.NativeAdManager;

import org.greenrobot.eventbus.EventBus;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import org.json.JSONObject;

/**
 * 描述：书架广告控制器
 */
public class ShelfAdController {

    private Context context;

    private List<AdItem> adItems;

    private View itemView;

    private LinearLayout adLayout;

    /**
     * Static, so every controller posts to the same Handler, bound to the looper of the thread
     * that loaded this class; each instance removes only its own refreshRunnable.
     */
    private static Handler handler = new Handler();

    private boolean paused = false;

    /**
     * True from the start of a load until its callback runs; resume reads it so it does not post a
     * second refresh while a callback is still due.
     */
    private boolean loading = false;

    /**
     * Grows by one on each unpaused run and is taken modulo the item count to choose the source.
     */
    private int pageIndex;

    private boolean editMode;

    private long refreshInterval;

    private NativeExpressAdView expressAdView;

    private AdSize adSize;

    /**
     * Public and static, so changing it alters the click debounce window, in milliseconds, for
     * every controller.
     */
    public static int CLICK_INTERVAL = 1000;

    private long lastClickTime = 0;

    /**
     * Card views are looked up under the inner item_shelf_list_layout when that exists, otherwise
     * under the whole row; adLayout is always looked up on the row passed in.
     */
    public ShelfAdController(final Context context, JSONObject jsonObject, View itemView) {
        try {
            this.context = context;
            this.itemView = itemView.findViewById(R.id.item_shelf_list_layout);
            if (this.itemView == null) this.itemView = itemView;
            this.adLayout = (LinearLayout) itemView.findViewById(R.id.item_shelf_list_ad_layout);
            refreshInterval = AdConfigManager.getInstance().getIntervalMs(jsonObject);

            if (adItems == null) {
                adItems = AdConfigManager.getInstance().parseAdItems(jsonObject);
                // A one-item list is appended to itself, so it holds the same item twice and every
                // index picks that item.
                if (adItems != null && adItems.size() == 1) {
                    adItems.addAll(adItems);
                }
            }

            // With no items nothing is posted and the controller stays idle.
            if (adItems == null || adItems.size() == 0) return;

            // Removing first keeps at most one refresh pending; post runs the first load on the
            // handler's next turn, with no delay.
            handler.removeCallbacks(refreshRunnable);
            handler.post(refreshRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * When paused this neither loads nor reposts itself, so the loop stays stopped until resume
     * posts it again.
     */
    private Runnable refreshRunnable = new Runnable() {

        @Override
        public void run() {
            if (!paused) {
                try {
                    // 控制逻辑：
                    // 1、交替显示第三方广告；
                    int index = pageIndex % adItems.size();
                    AdItem adItem = adItems.get(index);
                    String adType = adItem.getType();
                    String adCode = adItem.getCode();

                    if ("swl".equals(adType)) {
                        loadSwlAd(adCode, adType);
                    } else if ("gle".equals(adType)) {
                        loadGoogleAd(adCode);
                    } else if ("xl".equals(adType)) {
                        loadXuLiAd(adCode, adType);
                    }

                    // pageIndex advances as soon as the load starts, before its result arrives.
                    pageIndex++;
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    };

    /**
     * The native ad fills the existing book-card views: cover image (default_cover as
     * placeholder), title, description, and the current time in the update-time field.
     */
    private void loadSwlAd(final String adCode, final String adType) {
        loading = true;
        NativeAdManager.getInstance().getNetiveInfo(adCode, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView ad) {
                try {
                    if (itemView != null && ad != null) {
                        BookImageView imageView = (BookImageView) itemView.findViewById(R.id.item_book_shlef_grid_head);
                        if (imageView != null) {
                            BqImageLoader.getInstance().loadAdImage(adCode, ad, imageView,
                                    R.drawable.default_cover, adType, refreshInterval, null);
                        }

                        TextView titleView = (TextView) itemView.findViewById(R.id.item_book_shlef_grid_name);
                        if (titleView != null) {
                            titleView.setText(ad.getAdtitle());
                        }

                        TextView descView = (TextView) itemView.findViewById(R.id.item_book_shelf_new_capter_txt);
                        if (descView != null) {
                            descView.setText(ad.getAddesc());
                        }

                        TextView updateTime = (TextView) itemView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
                        if (updateTime != null) {
                            updateTime.setText(DateUtils.formatTime(System.currentTimeMillis()));
                        }

                        itemView.setOnClickListener(new AdClickListener(ad));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // The card is shown and adLayout set INVISIBLE, which hides it but keeps its space
                // in the layout; this is the reverse of the Google path.
                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }

                if (adLayout != null) {
                    adLayout.setVisibility(View.INVISIBLE);
                }

                // Rescheduling from the callback ties the next turn to the end of this load, not
                // to a fixed clock.
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshInterval);

                loading = false;
            }

            @Override
            public void onFailed() {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshInterval);

                loading = false;
            }
        });
    }

    /**
     * Same binding and scheduling as loadSwlAd, but the ad comes from XuLiAdManager.loadAdList.
     */
    private void loadXuLiAd(final String adCode, final String adType) {
        loading = true;
        XuLiAdManager.getInstance().loadAdList(adCode, new OnNetiveInfoListener() {
            @Override
            public void onInfo(BqAdView ad) {
                try {
                    if (itemView != null && ad != null) {
                        BookImageView imageView = (BookImageView) itemView.findViewById(R.id.item_book_shlef_grid_head);
                        if (imageView != null) {
                            BqImageLoader.getInstance().loadAdImage(adCode, ad, imageView,
                                    R.drawable.default_cover, adType, refreshInterval, null);
                        }

                        TextView titleView = (TextView) itemView.findViewById(R.id.item_book_shlef_grid_name);
                        if (titleView != null) {
                            titleView.setText(ad.getAdtitle());
                        }

                        TextView descView = (TextView) itemView.findViewById(R.id.item_book_shelf_new_capter_txt);
                        if (descView != null) {
                            descView.setText(ad.getAddesc());
                        }

                        TextView updateTime = (TextView) itemView.findViewById(R.id.item_book_shelf_new_capter_time_txt);
                        if (updateTime != null) {
                            updateTime.setText(DateUtils.formatTime(System.currentTimeMillis()));
                        }

                        itemView.setOnClickListener(new AdClickListener(ad));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                if (itemView != null) {
                    itemView.setVisibility(View.VISIBLE);
                }

                if (adLayout != null) {
                    adLayout.setVisibility(View.INVISIBLE);
                }

                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshInterval);

                loading = false;
            }

            @Override
            public void onFailed() {
                handler.removeCallbacks(refreshRunnable);
                handler.postDelayed(refreshRunnable, refreshInterval);

                loading = false;
            }
        });
    }

    /**
     * While true, taps post a shelf edit event instead of opening the ad.
     */
    public void setEditMode(boolean editMode) {
        this.editMode = editMode;
    }

    /**
     * Wraps one ad so a tap on the card goes through a debounce before onAdClick.
     */
    private class AdClickListener implements View.OnClickListener {

        private BqAdView adView;

        public AdClickListener(BqAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onClick(View v) {
            try {
                if (editMode) {
                    EventMessage eventMessage = new EventMessage();
                    eventMessage.setCode(AppConstants.SHELF_EDIT_EVENT);
                    EventBus.getDefault().post(eventMessage);
                } else {
                    Calendar calendar = Calendar.getInstance();
                    long now = calendar.getTimeInMillis();
                    // lastClickTime belongs to the controller, so every listener it creates shares
                    // one window: taps at 5000, 5800 and 6100 ms open the ad at 5000 and 6100,
                    // while 5800 is dropped (800 ≤ 1000).
                    if (now - lastClickTime > CLICK_INTERVAL) {
                        lastClickTime = now;
                        onAdClick(adView);
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Public entry that checks editMode again; a null ad or an empty URL does nothing.
     */
    public void onAdClick(BqAdView netAdView) {
        try {
            if (editMode) {
                EventMessage eventMessage = new EventMessage();
                eventMessage.setCode(AppConstants.SHELF_EDIT_EVENT);
                EventBus.getDefault().post(eventMessage);
            } else {
                if (netAdView == null || TextUtils.isEmpty(netAdView.getAdurl())) return;
                try {
                    // 开始响应广告跳转逻辑
                    if ("1".equals(netAdView.getBrowser())) {
                        if (netAdView.getAdurl().endsWith(".apk") || netAdView.getAdurl().endsWith(".APK")) {
                            downloadApk(netAdView.getAdurl(), netAdView.getAdtitle());
                        } else {
                            WebViewActivity.start(this.context, netAdView.getAdurl());
                        }
                    } else {
                        ResourceUtils.openUrl(this.context, netAdView.getAdurl());
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ad title becomes the file name; all listener methods are empty, so the user sees
     * progress only through the download notification, and install starts automatically.
     */
    private void downloadApk(String url, String name) {
        HttpRequests.with(this.context).url(url).fileName(name).showNotification(true).autoInstall(true).download(new DownloadListener() {

            @Override
            public void onProgress(long total, long current) {
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onFailure(Exception e, String download_url) {

            }

            @Override
            public void onSuccess(File result, String download_url) {
            }
        });
    }

    private void loadGoogleAd(String adCode) {
        loading = true;
        try {
            // The size is worked out once per controller and reused for later Google loads.
            if (adSize == null) {
                // Takes xdpi / 120 as a scale factor, so 480 xdpi gives 4.
                float density = context.getResources().getDisplayMetrics().xdpi / 120f;
                int itemHeight = itemView.getHeight();
                // A row not yet laid out has height 0, so it falls back to 100 dp; otherwise 5 dp
                // are added. A 400 px row with dpToPx(5f) at 15 px gives 415 / 4 = 103 as the ad
                // height.
                if (itemHeight == 0) {
                    itemHeight = DensityUtils.dpToPx(100f);
                } else {
                    itemHeight += DensityUtils.dpToPx(5f);
                }
                // The width passed is MATCH_PARENT (-1); the height is the pixel height divided by
                // the factor above.
                adSize = new AdSize(ViewGroup.LayoutParams.MATCH_PARENT, (int) (itemHeight / density));
            }

            // The previous ad view is destroyed before a new one is made, so each controller keeps
            // one live NativeExpressAdView.
            if (expressAdView != null) expressAdView.destroy();
            expressAdView = new NativeExpressAdView(context);
            expressAdView.setAdSize(adSize);
            expressAdView.setAdUnitId(adCode);
            expressAdView.setAdListener(new AdListener() {

                @Override
                public void onAdLoaded() {
                    super.onAdLoaded();
                    try {
                        // The new view is added last, and index 0 is then removed childCount - 1
                        // times, so only the newest ad remains: with one old child, childCount is
                        // 2 and one removal follows.
                        adLayout.addView(expressAdView);
                        int childCount = adLayout.getChildCount();
                        if (childCount > 1) {
                            for (int i = 0; i < childCount - 1; i++) {
                                adLayout.removeViewAt(0);
                            }
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // Google ads show in adLayout and hide the book card.
                    if (itemView != null) {
                        itemView.setVisibility(View.INVISIBLE);
                    }

                    if (adLayout != null) {
                        adLayout.setVisibility(View.VISIBLE);
                    }

                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refreshInterval);

                    loading = false;
                }

                @Override
                public void onAdFailedToLoad(int errorCode) {
                    super.onAdFailedToLoad(errorCode);
                    handler.removeCallbacks(refreshRunnable);
                    handler.postDelayed(refreshRunnable, refreshInterval);

                    loading = false;
                }
            });
            AdRequest adRequest = new AdRequest.Builder().build();
            expressAdView.loadAd(adRequest);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any queued run still fires but returns at once, which ends the loop.
     */
    public void pause() {
        paused = true;
    }

    public void resume() {
        // Does nothing unless pause was called first.
        if (!paused) return;
        paused = false;

        // When a load is in flight its callback posts the next turn, so posting here as well is
        // skipped.
        if (!loading) {
            handler.removeCallbacks(refreshRunnable);
            handler.postDelayed(refreshRunnable, refreshInterval);
        }
    }

    /**
     * Setting paused means any run posted later by a late load callback returns without loading.
     */
    public void destroy() {
        paused = true;
        if (expressAdView != null) expressAdView.destroy();
        handler.removeCallbacks(refreshRunnable);
    }
}
