/*
 * Full-screen splash-ad screen: it attaches the ad view held by ForegroundAdManager and a circular
 * countdown "skip" bar whose duration comes from AdConfigManager's open setting. When the
 * countdown finishes, the activity closes itself with no transition animation. Back presses are
 * ignored, so the countdown's finish callback is the only way out handled here. Window flags,
 * orientation and the night-mode override are applied before super.onCreate, so they take effect
 * before the layout is inflated.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatDelegate;
import android.view.MenuItem;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.ForegroundAdManager;
import com.tordetia.ebook.app.helper.ImmersiveHelper;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.NoBackBaseActivity;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

public class ShowOpenAdActivity extends NoBackBaseActivity {
    private LinearLayout adContainer;

    @Override
    protected void onEventCallback(EventMessage message) {
    }

    @Override
    protected int getToolBarMenuView() {
        return 0;
    }

    @Override
    protected void onItemMenuSelected(MenuItem menu) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Fullscreen is set before super.onCreate and setContentView so the ad is laid out without
        // the status bar from the start.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // Locks to portrait unless the reader is in landscape mode; in that case the orientation
        // is left unchanged.
        if (!BookManager.getInstance().isLandscape()) setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        if (SampleApplicationLike.getAppClient().isNight()) {
            // If the app runs in night mode, this screen alone is forced to day mode through its
            // own delegate.
            getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_adview);
        adContainer = (LinearLayout) findViewById(R.id.adview_layout);
        // The splash view comes ready-made from ForegroundAdManager; this screen only places it in
        // the container.
        adContainer.addView(ForegroundAdManager.getInstance().getSplashView());
        initSkipButton();
    }

    /**
     * Empty override so the back key cannot skip the ad.
     */
    @Override
    public void onBackPressed() {}

    private void initSkipButton() {
        // Countdown length in milliseconds, taken from the interval configured for the open slot.
        long timeMs = AdConfigManager.getInstance().getIntervalMs(AdConfigManager.getInstance().getOpen());
        BqProgressbar skipProgressbar = (BqProgressbar) findViewById(R.id.adview_close_bt);
        skipProgressbar.setOutLineColor(Color.TRANSPARENT);
        skipProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
        skipProgressbar.setProgressColor(getResources().getColor(R.color.app_normal_color));
        skipProgressbar.setProgressLineWidth(DensityUtils.dp2px(1.5f));
        skipProgressbar.setText(ResourceUtils.getString(this, R.string.tips_skip_txt));
        skipProgressbar.setTextColor(Color.WHITE);
        skipProgressbar.setTextSize(12f);
        // The duration is set before reStart so the countdown runs with the configured length; the
        // finish listener is attached afterwards.
        skipProgressbar.setTimeMillis(timeMs);
        skipProgressbar.reStart();
        skipProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
            @Override
            public void onFinish() {
                // Flag is set briefly while the ad screen closes, then reset
                ImmersiveHelper.immersiveEnabled = true;
                // finish followed by overridePendingTransition(0, 0) removes the exit animation.
                // The flag set just before is cleared 1000 ms later on a Handler tied to the
                // looper of the thread running this callback.
                finish();
                ShowOpenAdActivity.this.overridePendingTransition(0, 0);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        ImmersiveHelper.immersiveEnabled = false;
                    }
                }, 1000);
            }
        });
    }
}
