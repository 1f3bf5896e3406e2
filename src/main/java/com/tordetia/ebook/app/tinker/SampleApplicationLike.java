/*
 * Application startup behind the Tinker wrapper. The constructor publishes the single instance
 * through getAppClient, onBaseContextAttached installs Tinker with default reporters and
 * PatchResultService, and onCreate initializes the global context, LitePal, networking, image
 * loading and the Cyan SDK, then applies the stored night mode. Lifecycle callbacks keep
 * ActivityNavigator's activity list and count started activities to detect leaving and returning
 * to the foreground, which drives ForegroundAdManager. refreshResources pushes the stored mode
 * into Resources objects.
 */
package com.tordetia.ebook.app.tinker;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatDelegate;

import com.sohu.cyan.android.sdk.api.CyanSdk;
import com.tencent.tinker.entry.DefaultApplicationLike;
import com.tencent.tinker.lib.listener.DefaultPatchListener;
import com.tencent.tinker.lib.patch.UpgradePatch;
import com.tencent.tinker.lib.reporter.DefaultLoadReporter;
import com.tencent.tinker.lib.reporter.DefaultPatchReporter;
import com.tencent.tinker.lib.tinker.TinkerInstaller;
import com.tordetia.ebook.app.ad.ForegroundAdManager;
import com.tordetia.ebook.app.app.ActivityNavigator;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.xyz.mobads.sdk.AdManager;
import com.xyz.mobads.sdk.imageloader.BqImageLoader;

import org.litepal.LitePal;

/**
 * 应用本身的启动逻辑（清单中的 SampleApplication 是 Tinker 的外壳，由它创建本类）：初始化全局
 * Context、数据库、网络、图片加载、畅言评论和 Tinker 补丁，记录界面的前后台切换；也保存主界面
 * 切换日夜模式重建时的临时状态。
 */
public class SampleApplicationLike extends DefaultApplicationLike {

    /**
     * Set in the constructor; null until the wrapper creates this object.
     */
    private static SampleApplicationLike appClient;

    /**
     * 主界面因切换日夜模式而重建时为 true。
     */
    public boolean tempChangeMode;
    public int tempIndex;
    public int tempScrollY;
    /**
     * 上次同步"我的书单"的时间（毫秒）。
     */
    public long bookListSyncTime;

    private CyanSdk cyanSdk;

    /**
     * 处于 started 状态的界面数；为 0 时应用在后台。
     */
    private int startedActivities;
    /**
     * Set when the started count drops to zero outside a configuration change and cleared by the
     * next start, so the foreground hook runs once per return.
     */
    private boolean backgrounded;

    public SampleApplicationLike(Application application, int tinkerFlags, boolean tinkerLoadVerifyFlag,
                                 long applicationStartElapsedTime, long applicationStartMillisTime,
                                 Intent tinkerResultIntent) {
        super(application, tinkerFlags, tinkerLoadVerifyFlag, applicationStartElapsedTime,
                applicationStartMillisTime, tinkerResultIntent);
        appClient = this;
    }

    public static SampleApplicationLike getAppClient() {
        return appClient;
    }

    @Override
    public void onBaseContextAttached(Context base) {
        super.onBaseContextAttached(base);
        // 默认的补丁加载、合成和结果上报；之后 TinkerInstaller.onReceiveUpgradePatch 才能使用
        try {
            // Skips a second install when Tinker is already installed; an install failure is only
            // printed and startup continues.
            if (!com.tencent.tinker.lib.tinker.Tinker.isTinkerInstalled()) {
                // the patch outcome goes to PatchResultService, which reports it (PatchStatsReporter)
                TinkerInstaller.install(this, new DefaultLoadReporter(base), new DefaultPatchReporter(base),
                        new DefaultPatchListener(base), PatchResultService.class, new UpgradePatch());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Application application = getApplication();

        AppContext.init(application);
        LitePal.initialize(application);
        HttpRequests.init(application);
        BqImageLoader.getInstance().init(application);
        cyanSdk = CyanSdk.getInstance(application);

        // Makes the stored mode the default for AppCompat activities created afterwards.
        AppCompatDelegate.setDefaultNightMode(isNight()
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO);

        application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                ActivityNavigator.getInstance().addActivity(activity);
            }

            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                // Only the first start after a real background entry calls onForeground; e.g. the
                // count going 0 to 1 with backgrounded true triggers it, while a second activity
                // taking it to 2 does nothing.
                if (startedActivities == 1 && backgrounded) {
                    backgrounded = false;
                    ForegroundAdManager.getInstance().onForeground(activity);
                }
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // 旋转屏幕等重建界面时不算进入后台
                if (startedActivities == 0 && !activity.isChangingConfigurations()) {
                    // 进入后台：记下时间，回到前台时由 ForegroundAdManager 决定是否展示开屏广告
                    backgrounded = true;
                    ForegroundAdManager foregroundAd = ForegroundAdManager.getInstance();
                    foregroundAd.lastForegroundTime = System.currentTimeMillis();
                    foregroundAd.wasBackgrounded = true;
                    // The interstitial preload starts at the moment the app leaves the foreground.
                    foregroundAd.preloadInterstitial(getApplication());
                }
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
                ActivityNavigator.getInstance().removeActivity(activity);
            }
        });
    }

    /**
     * 初始化自带的广告 SDK（swl），sdkHost 是设置中的 "swlsdkhost"，可能为空。
     */
    public void initSwlAd(String sdkHost) {
        AdManager.getInstance().init(getApplication(), sdkHost);
    }

    public CyanSdk getCyanSdk() {
        return cyanSdk;
    }

    /**
     * 是否夜间模式（主界面切换时保存的 SP_THEME_MODE_KEY）。
     */
    public boolean isNight() {
        // Day mode when the key was never saved.
        return PreferenceHelper.getInstance().getBoolean("SP_THEME_MODE_KEY", false);
    }

    /**
     * 让 ctx 和应用的资源按当前的日夜模式重新取值。
     */
    public void refreshResources(Context ctx) {
        // Updates both the given context's resources and the application's, so values read through
        // either follow the mode.
        applyNightMode(ctx.getResources());
        applyNightMode(getApplication().getResources());
    }

    private void applyNightMode(Resources res) {
        Configuration config = new Configuration(res.getConfiguration());
        // Clears only the night bits of uiMode and sets YES or NO, leaving the UI mode type bits
        // unchanged.
        config.uiMode = (config.uiMode & ~Configuration.UI_MODE_NIGHT_MASK)
                | (isNight() ? Configuration.UI_MODE_NIGHT_YES : Configuration.UI_MODE_NIGHT_NO);
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
