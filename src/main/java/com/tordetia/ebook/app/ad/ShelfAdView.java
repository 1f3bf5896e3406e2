/*
 * Shows a single text ad from config items in a shelf header layout and lets successive show calls
 * cycle through the items. show always displays the first item, and on a first call (or the first
 * call after a rotation) it schedules rotateRunnable after the configured interval. That runnable
 * moves the first item to the end and clears hasStarted, so the next show displays the next item
 * and schedules another rotation. If the config sets a close flag, a close button appears after
 * one second and reports clicks to the listener. release clears the shared handler and the item
 * list.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.xuli.XuLiAdTextView;
import com.tordetia.ebook.app.utils.OnSingleClickListener;
import com.xyz.mobads.sdk.ui.AdTextView;

import java.util.List;

import org.json.JSONObject;

/**
 * 描述：书架广告
 */
public class ShelfAdView {
    private List<AdItem> adItems;

    /**
     * Static, so all instances share this Handler; release clears callbacks posted by any of them.
     */
    private static Handler handler = new Handler();

    private AdTextView swlAdView;

    private XuLiAdTextView xuliAdView;

    private Activity activity;

    /**
     * Ensures at most one rotation is pending between show calls.
     */
    private boolean hasStarted = false;

    private long interval;

    /**
     * With items [A, B, C], show displays A; after the interval the list becomes [B, C, A] and the
     * next show displays B.
     */
    public void show(View view, Activity activity, JSONObject jsonObject, final AdConfigManager.AdCloseListener listener) {
        LinearLayout linearLayout = (LinearLayout) view.findViewById(R.id.view_shelf_adview_layout);

        this.activity = activity;

        if (adItems == null) {
            adItems = AdConfigManager.getInstance().parseAdItems(jsonObject);
        }

        if (adItems == null || adItems.size() == 0) return;

        if (!hasStarted) {
            hasStarted = true;
            interval = AdConfigManager.getInstance().getIntervalMs(jsonObject);
            handler.removeCallbacks(rotateRunnable);
            handler.postDelayed(rotateRunnable, interval);
        }

        if (AdConfigManager.getInstance().isCloseFlagSet(jsonObject)) {
            final ImageView closeButton = (ImageView) view.findViewById(R.id.adview_close_bt);
            // The close button is made visible only after a one-second delay.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeButton.setVisibility(View.VISIBLE);
                }
            }, 1000);
            closeButton.setOnClickListener(new OnSingleClickListener() {
                @Override
                protected void onSingleClick(View v) {
                    if (listener != null) listener.onClosed(40);
                }
            });
        }

        try {
            // Only "swl" and "xl" items are shown; any other type leaves the layout as it was.
            AdItem adItem = adItems.get(0);
            String adType = adItem.getType();
            String adCode = adItem.getCode();

            if ("swl".equals(adType)) {
                swlAdView = new AdTextView(activity, adCode);
                swlAdView.setTxtGravity(Gravity.LEFT);
                swlAdView.loadAd();
                try {
                    // The new ad view is appended and all older children removed, so the layout
                    // holds one ad.
                    linearLayout.addView(swlAdView);
                    int childCount = linearLayout.getChildCount();
                    if (childCount > 1) {
                        for (int i = 0; i < childCount - 1; i++) {
                            linearLayout.removeViewAt(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            } else if ("xl".equals(adType)) {
                xuliAdView = new XuLiAdTextView(activity, adCode);
                xuliAdView.setTxtGravity(Gravity.LEFT);
                xuliAdView.loadAd();
                try {
                    linearLayout.addView(xuliAdView);
                    int childCount = linearLayout.getChildCount();
                    if (childCount > 1) {
                        for (int i = 0; i < childCount - 1; i++) {
                            linearLayout.removeViewAt(0);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private Runnable rotateRunnable = new Runnable() {
        @Override
        public void run() {
            rotate(0);
            hasStarted = false;
        }
    };

    /**
     * Moves the item at index to the end: index 0 on [A, B, C] gives [B, C, A]. A one-item list
     * stays the same.
     */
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

    public void release() {
        // Passing null removes every pending callback on the shared handler, including the delayed
        // close-button reveal.
        handler.removeCallbacksAndMessages(null);
        hasStarted = false;
        // Clearing the list makes the next show parse its config again.
        adItems = null;
    }
}
