/*
 * Stand-in for Google Mobile Ads' old InterstitialAd class (com.google.android.gms.ads,
 * play-services-ads, not served here). loadAd reports onAdLoaded on the main thread, or "no ad"
 * (onAdFailedToLoad) when the settings give no ad unit; show() opens a full-screen placeholder
 * with the word 广告 and the ad unit and a close button over the screen in front (the ad may be
 * made with the application context, as the real one may), and reports onAdClosed when it closes.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class InterstitialAd {

    /** The activity in front, followed through the application's lifecycle callbacks. */
    private static Activity frontActivity;
    private static boolean tracking;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
        trackFrontActivity(context);
    }

    private static synchronized void trackFrontActivity(Context context) {
        if (tracking || !(context.getApplicationContext() instanceof Application)) return;
        tracking = true;
        ((Application) context.getApplicationContext()).registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            public void onActivityCreated(Activity a, Bundle b) {}
            public void onActivityStarted(Activity a) {}
            public void onActivityResumed(Activity a) { frontActivity = a; }
            public void onActivityPaused(Activity a) {}
            public void onActivityStopped(Activity a) {}
            public void onActivitySaveInstanceState(Activity a, Bundle b) {}
            public void onActivityDestroyed(Activity a) { if (frontActivity == a) frontActivity = null; }
        });
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = !TextUtils.isEmpty(adUnitId);
                if (adListener == null) return;
                if (loaded) {
                    adListener.onAdLoaded();
                } else {
                    adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Context context = this.context instanceof Activity ? this.context : frontActivity;
        if (!loaded || context == null) return;
        loaded = false;
        final Dialog dialog = new Dialog(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.parseColor("#2E7D32"));
        TextView box = new TextView(context);
        box.setText("广告 gleins " + adUnitId);
        box.setTextColor(Color.WHITE);
        box.setGravity(Gravity.CENTER);
        layout.addView(box, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f));
        Button close = new Button(context);
        close.setText("关闭");
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        layout.addView(close, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(layout);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                if (adListener != null) adListener.onAdClosed();
            }
        });
        dialog.show();
    }
}
