/*
 * Keeps one ad view in a reading page's container. The kind of view comes from the first entry of
 * a parsed ad list, and a timer rotates that list. Each show call resizes the container, then
 * builds a new view only when the chapter key differs from the last key kept for that kind or no
 * view exists; otherwise it re-attaches the existing view. Loads run as tasks posted on the
 * handler, and a failed load clears the matching key so the next show rebuilds. destroy drops the
 * shared state so the next show starts over.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.ad.xuli.XuLiAdInsertView;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnAdViewListener;
import com.xyz.mobads.sdk.ui.AdInsertView;

import java.util.List;

import org.json.JSONObject;

public class ChapterAdManager {

    private static ChapterAdManager instance;
    /**
     * Divisor that turns pixel sizes into the units passed to AdSize for "gle" ads; it is set once
     * from the app context's horizontal dpi.
     */
    private float density;
    private Activity activity;
    private Handler handler;

    /**
     * Key of the chapter page the current view was built for, kept separately for each ad kind;
     * null forces a rebuild on the next show.
     */
    private String lastChapterKey;
    private String lastXuliChapterKey;
    private String lastNativeChapterKey;

    /**
     * Parsed ad list, cached from the first show call until destroy; its first item picks the kind
     * shown, and rotateTask moves that item to the end.
     */
    private List<AdItem> adConfigs;
    private LinearLayout adContainer;

    private AdInsertView insertView;
    private XuLiAdInsertView xuliInsertView;
    private NativeExpressAdView nativeAdView;

    /**
     * True while a rotation is pending, so repeated show calls within one interval schedule only
     * one rotateTask.
     */
    private boolean delayStarted;

    /**
     * Interval read from the config, used both as the rotation delay and as an argument to the
     * insert views.
     */
    private long showDelay;

    public static ChapterAdManager getInstance() {
        if (instance == null) {
            synchronized (ChapterAdManager.class) {
                if (instance == null) {
                    instance = new ChapterAdManager();
                }
            }
        }
        return instance;
    }

    private ChapterAdManager() {
        density = AppContext.getInstance().getResources().getDisplayMetrics().xdpi / 120f;
        handler = new Handler();
    }

    public void show(LinearLayout container, Activity activity, JSONObject adConfig, BookChapter chapter, float adWidth, float adHeight) {
        adContainer = container;
        this.activity = activity;

        // The list is parsed only when none is cached, so a different adConfig passed later does
        // not change it until destroy.
        if (adConfigs == null) {
            adConfigs = AdConfigManager.getInstance().parseAdItems(adConfig);
        }

        // With no ad entries, nothing is scheduled, resized or shown.
        if (adConfigs == null || adConfigs.size() == 0) return;

        // Schedules one rotation per interval; rotateTask clears the flag when it runs, and the
        // next show after that schedules the following rotation.
        if (!delayStarted) {
            delayStarted = true;
            showDelay = AdConfigManager.getInstance().getIntervalMs(adConfig);
            handler.postDelayed(rotateTask, showDelay);
        }

        try {
            // The container and its parent both become full width and adHeight pixels tall,
            // aligned to the bottom. The parent must be a RelativeLayout, and a failure here is
            // logged while the ad is still shown.
            adContainer.setLayoutParams(createLayoutParams(adHeight));
            ((RelativeLayout) adContainer.getParent()).setLayoutParams(createLayoutParams(adHeight));
            int padding = DensityUtils.dp2px(10.0F);
            adContainer.setPadding(padding, padding, padding, padding);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Take first ad config
        AdItem adItem = adConfigs.get(0);
        String type = adItem.getType();
        String unitId = adItem.getUnitId();
        try {
            if ("swl".equals(type)) {
                showInsertAd(chapter, adItem);
            } else if ("xl".equals(type)) {
                showXuliAd(chapter, adItem);
            } else if ("gle".equals(type)) {
                // Pixel sizes are divided by density. For example, adWidth 720 and adHeight 600
                // with density 2 give a 360 by 300 size; since 300 is over 250, the main unit id
                // is used rather than the alternate one.
                int width = (int) (adWidth / density);
                int height = (int) (adHeight / density);
                boolean useMainUnit = height > 250;
                AdSize adSize = new AdSize(width, height);
                showNativeAd(chapter, unitId, adItem.getAltUnitId(), useMainUnit, adSize);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showInsertAd(BookChapter chapter, AdItem adItem) {
        try {
            // The key includes the chapter name, id, page count and read page, so each new page
            // gets a fresh view while redrawing the same page reuses the view already loaded.
            if (!chapterKey(chapter).equals(lastChapterKey) || insertView == null) {
                lastChapterKey = chapterKey(chapter);
                insertView = new AdInsertView(activity, adItem, showDelay, false);
                insertView.setAdViewListener(insertListener);
                // Loading is posted, so it runs on a later turn of the handler's looper, after the
                // view has been added below.
                handler.post(loadInsertTask);
            }

            // A view can have only one parent, so its old container is emptied before the view is
            // added here; this also removes any other children of that container.
            LinearLayout parent = (LinearLayout) insertView.getParent();
            if (parent != null) parent.removeAllViews();
            adContainer.addView(insertView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showXuliAd(BookChapter chapter, AdItem adItem) {
        try {
            // Uses the same rebuild-or-reuse rule as the insert view, but with its own key, so
            // showing one kind never resets the key of another.
            if (!chapterKey(chapter).equals(lastXuliChapterKey) || xuliInsertView == null) {
                lastXuliChapterKey = chapterKey(chapter);
                xuliInsertView = new XuLiAdInsertView(activity, adItem, showDelay, false);
                xuliInsertView.setAdViewListener(xuliListener);
                handler.post(loadXuliTask);
            }

            LinearLayout parent = (LinearLayout) xuliInsertView.getParent();
            if (parent != null) parent.removeAllViews();
            adContainer.addView(xuliInsertView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showNativeAd(BookChapter chapter, String unitId, String altUnitId, boolean useMainUnit, AdSize adSize) {
        try {
            // Uses the same rebuild-or-reuse rule, keyed separately from the insert and XuLi
            // views.
            if (!chapterKey(chapter).equals(lastNativeChapterKey) || nativeAdView == null) {
                lastNativeChapterKey = chapterKey(chapter);
                nativeAdView = new NativeExpressAdView(activity);
                // Both branches set the same size and differ only in unit id; String.valueOf turns
                // a null id into the text "null".
                if (useMainUnit) {
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(String.valueOf(unitId));
                } else {
                    nativeAdView.setAdSize(adSize);
                    nativeAdView.setAdUnitId(String.valueOf(altUnitId));
                }
                nativeAdView.setAdListener(nativeListener);
                handler.post(loadNativeTask);
            }

            LinearLayout parent = (LinearLayout) nativeAdView.getParent();
            if (parent != null) parent.removeAllViews();
            adContainer.addView(nativeAdView);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The field is checked when the task runs, so a view nulled by destroy is not loaded.
     */
    private Runnable loadInsertTask = new Runnable() {
        @Override
        public void run() {
            if (insertView != null) {
                insertView.loadAd();
            }
        }
    };

    private Runnable loadXuliTask = new Runnable() {
        @Override
        public void run() {
            if (xuliInsertView != null) {
                xuliInsertView.loadAd();
            }
        }
    };

    private Runnable loadNativeTask = new Runnable() {
        @Override
        public void run() {
            if (nativeAdView != null) {
                nativeAdView.loadAd(new AdRequest.Builder().build());
            }
        }
    };

    private OnAdViewListener insertListener = new OnAdViewListener() {
        @Override
        public void onAdSwitch(int position) {

        }

        @Override
        public void onSuccess(String result) {

        }

        // Clearing the key makes the next show on this same page build and load a new view instead
        // of reusing the failed one.
        @Override
        public void onFailure(ErrorInfo errorInfo) {
            lastChapterKey = null;
        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdClose() {

        }
    };

    private OnAdViewListener xuliListener = new OnAdViewListener() {
        @Override
        public void onAdSwitch(int position) {

        }

        @Override
        public void onSuccess(String result) {

        }

        @Override
        public void onFailure(ErrorInfo errorInfo) {
            lastXuliChapterKey = null;
        }

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdClick() {

        }

        @Override
        public void onAdClose() {

        }

    };

    private AdListener nativeListener = new AdListener() {
        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            lastNativeChapterKey = null;
        }
    };

    /**
     * Builds "name=id=allPage=readPage", e.g. "Ch 1=42=20=3", so turning one page changes the key.
     */
    private String chapterKey(BookChapter chapter) {
        return chapter.getChapterName() + "=" +
                chapter.getChapterId()
                + "=" + chapter.getAllPage()
                + "=" + chapter.getReadPage();
    }

    /**
     * Layout for a RelativeLayout child: full width, adHeight truncated to whole pixels, pinned to
     * the parent's bottom.
     */
    private RelativeLayout.LayoutParams createLayoutParams(float adHeight) {
        int height = (int) adHeight;
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return layoutParams;
    }

    private Runnable rotateTask = new Runnable() {
        @Override
        public void run() {
            // Moves the first entry to the end, e.g. [A, B, C] becomes [B, C, A], so the next show
            // uses B; clearing delayStarted lets that show schedule the next rotation.
            rotateAds(0);
            delayStarted = false;
        }
    };

    private void rotateAds(int index) {
        try {
            if (adConfigs != null) {
                // remove on an empty list throws, and the exception is caught and logged.
                adConfigs.add(adConfigs.remove(index));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels every pending task on the handler and drops the cached list and the reading page's
     * views, so the next show parses the config again, builds new views and restarts the timer.
     */
    public void destroy() {
        // The native view is destroyed before every reference is dropped below.
        if (nativeAdView != null) {
            nativeAdView.destroy();
        }
        handler.removeCallbacksAndMessages(null);
        delayStarted = false;
        adConfigs = null;
        lastChapterKey = null;
        activity = null;
        adContainer = null;
        insertView = null;
        xuliInsertView = null;
        nativeAdView = null;
    }
}
