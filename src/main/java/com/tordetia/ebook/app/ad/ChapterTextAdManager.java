/*
 * Places a text ad at the bottom of the reading page through a single shared instance. show is
 * called for each page render with the bottom layout. It sizes that layout and its parent to the
 * ad height and parses the slot list once. It arms a one-shot rotation and adds the view for the
 * head item. An ad view is reused while the chapter key (chapter id, page count, read page) stays
 * the same; a new key creates and loads a new view. The rotation moves the head to the tail and
 * clears started, so the next show arms the following one. A rotated item only appears on the next
 * show. release clears the timer, the list and the SWL key.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.tordetia.ebook.app.ad.xuli.XuLiAdTextView;
import com.tordetia.ebook.app.bean.BookChapter;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

/**
 * 描述：阅读页底部文字广告
 */
public class ChapterTextAdManager {
    /**
     * Parsed on the first show and kept until release.
     */
    private List<AdItem> adItems;

    /**
     * Static, so it is shared and bound to the looper of the thread that first loads this class;
     * release clears all of its posts.
     */
    private static Handler handler = new Handler();

    private AdTextView swlAdView;

    private XuLiAdTextView xuliAdView;

    private Activity activity;

    /**
     * True while a rotation is pending; each rotation is one-shot and clears it.
     */
    private boolean started = false;

    private long interval;

    /**
     * Key of the page for which swlAdView was created; xuliChapterKey below does the same for the
     * XuLi view.
     */
    private String currentChapterKey;

    private String xuliChapterKey;

    private static ChapterTextAdManager instance;

    public static ChapterTextAdManager getInstance() {
        if (instance == null) {
            synchronized (ChapterTextAdManager.class) {
                if (instance == null) {
                    instance = new ChapterTextAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * Synchronized on the instance, so calls from several threads run one at a time.
     */
    public synchronized void show(LinearLayout linearLayout, Activity activity, JSONObject jsonObject, BookChapter chapter, float adHeight) {
        this.activity = activity;

        if (adItems == null) {
            adItems = AdConfigManager.getInstance().parseAdItems(jsonObject);
        }

        if (adItems == null || adItems.size() == 0) return;

        // Armed once per cycle. With a 30000 ms interval and a first show at 0 s, the head moves
        // to the tail at 30 s. The show after that arms the next rotation and shows the new head.
        if (!started) {
            started = true;
            interval = AdConfigManager.getInstance().getIntervalMs(jsonObject);
            handler.removeCallbacks(rotateRunnable);
            handler.postDelayed(rotateRunnable, interval);
        }

        try {
            // Both the ad layout and its parent get full width, adHeight pixels and bottom
            // alignment. A parent that is not a RelativeLayout throws here; the error is only
            // logged and the ad is still added below.
            linearLayout.setLayoutParams(buildLayoutParams(adHeight));
            ((RelativeLayout) linearLayout.getParent()).setLayoutParams(buildLayoutParams(adHeight));
            int padding = DensityUtils.dpToPx(10f);
            linearLayout.setPadding(padding, padding, padding, padding);
        }catch (Exception ex){
            ex.printStackTrace();
        }

        try {
            AdItem adItem = adItems.get(0);
            String adType = adItem.getType();
            String adCode = adItem.getCode();

            if ("swl".equals(adType)) {
                // Chapter 12 with 30 pages read at page 5 gives "12=30=5"; turning to page 6 gives
                // a new key, so a new view is created and loaded.
                if (!chapterKey(chapter).equals(currentChapterKey) || swlAdView == null) {
                    currentChapterKey = chapterKey(chapter);
                    swlAdView = new AdTextView(activity, adCode);
                    // Loading is posted, so it runs after show returns and the view has been
                    // added.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            swlAdView.loadAd();
                        }
                    });
                }

                // A view can have only one parent, so it is detached by clearing the layout it was
                // last added to before it joins this one.
                LinearLayout parent = (LinearLayout) swlAdView.getParent();
                if (parent != null) parent.removeAllViews();

                linearLayout.addView(swlAdView);
            } else if ("xl".equals(adType)) {
                if (!chapterKey(chapter).equals(xuliChapterKey) || xuliAdView == null) {
                    xuliChapterKey = chapterKey(chapter);
                    xuliAdView = new XuLiAdTextView(activity, adCode);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            xuliAdView.loadAd();
                        }
                    });
                }

                LinearLayout parent = (LinearLayout) xuliAdView.getParent();
                if (parent != null) parent.removeAllViews();

                linearLayout.addView(xuliAdView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private String chapterKey(BookChapter chapter){
        int chapterId = chapter.getChapterId();
        int allPage = chapter.getAllPage();
        int readPage = chapter.getReadPage();
        return chapterId+"="+allPage+"="+readPage;
    }

    private RelativeLayout.LayoutParams buildLayoutParams(float adHeight){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,(int)adHeight);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        return layoutParams;
    }

    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            rotate(0);
            // Cleared after the move, so the next show arms the following rotation.
            started = false;
        }
    };

    private void rotate(int index) {
        try {
            // 把指定位置的广告移到队尾，轮流展示
            if (adItems != null) {
                adItems.add(adItems.remove(index));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The ad views and xuliChapterKey are kept; the next show parses the list again and starts a
     * new timer.
     */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        started = false;
        adItems = null;
        currentChapterKey = null;
    }
}
