/*
 * Shows the launch screen: it loads the remote ad configuration, then either shows a first-run
 * gender picker or a randomly chosen opening ad, and finally opens MainActivity exactly once. The
 * ad callbacks, the 5-second timeout, the skip countdown and the gender button all funnel into
 * jumpAfter. jumpAfter reposts a single jumpRunnable on the shared handler, so whichever path
 * fires last only reschedules the jump. The adLoaded, adClicked and jumped flags decide whether
 * the jump runs. Alongside this, a file opened from another app is matched to or saved as a local
 * CollectBook on a background thread and handed to ChapterManager, which the jump then asks to
 * open the reader.
 */
package com.tordetia.ebook.app.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.AppCompatDelegate;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.ad.AdItem;
import com.tordetia.ebook.app.ad.xuli.XuLiAdSplashView;
import com.tordetia.ebook.app.bean.CollectBook;
import com.tordetia.ebook.app.helper.ChapterManager;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.utils.UriUtils;
import com.tordetia.ebook.app.utils.date.DateUtils;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.NativeExpressAdView;
import com.xyz.mobads.sdk.bean.ErrorInfo;
import com.xyz.mobads.sdk.listener.OnFinishProgressListener;
import com.xyz.mobads.sdk.listener.OnSplashAdListener;
import com.xyz.mobads.sdk.ui.AdSplashView;
import com.xyz.mobads.sdk.ui.view.BqProgressbar;

import java.io.File;
import java.util.List;
import java.util.Random;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class WelComeActivity extends AppCompatActivity implements View.OnClickListener{

    /**
     * Main-thread handler shared by the timeout and every delayed jump; onDestroy clears all of
     * its pending callbacks.
     */
    private Handler handler = new Handler();
    /**
     * Set when the splash ad is clicked; while true, jumpRunnable does nothing, and onResume
     * clears it and jumps at once.
     */
    private boolean adClicked;
    /**
     * True once any ad has loaded; stops jumpIfAdFailed and the timeout from leaving early while
     * an ad is on screen.
     */
    private boolean adLoaded;
    private NativeExpressAdView nativeAdView;
    private AdSplashView splashAdView;
    private XuLiAdSplashView xuLiSplashView;
    private AdSize adSize;
    private RelativeLayout adContainer;
    /**
     * Guards showProgressBar so only one skip countdown is ever added, even if several load
     * callbacks arrive.
     */
    private boolean progressShown;
    /**
     * Countdown length in milliseconds, read from the open-ad config in showSplashAd; used by the
     * splash views and by the skip progress bar.
     */
    private long countDownTime;
    /**
     * Set by jumpRunnable so MainActivity is started at most once, however many jump requests end
     * up running.
     */
    private boolean jumped;
    /**
     * True while handleOpenIntent's background import runs; the jump waits for it.
     */
    private volatile boolean importing;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Forces day mode on this screen when the app is in night mode; this is set before
            // super.onCreate and setContentView so the layout inflates with day resources.
            if (SampleApplicationLike.getAppClient().isNight()){
                getDelegate().setLocalNightMode(AppCompatDelegate.MODE_NIGHT_NO);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wel_come);

        try {
            // 从后台被带到前台时直接关闭
            if ((getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
                // Returning here also skips the ad setup and the external-file handling, so
                // relaunching an existing task does not repeat them.
                finish();
                return;
            }
        }catch (Exception e){
            e.printStackTrace();
        }

        // Order matters: initAdLayout queues the ad-size measurement before the ad config can
        // arrive and use adContainer or adSize.
        initAdLayout();
        loadSplashAd();
        handleOpenIntent();
    }

    /**
     * Asks AdConfigManager for the ad config; every decision about what to show is made in the
     * asynchronous onSwitched callback.
     */
    private void loadSplashAd() {
        AdConfigManager.getInstance().loadAds(this, new AdConfigManager.AdSwitchListener() {
            @Override
            public void onSwitched(boolean isSwitchOn) {
                /**
                 * 首次启动时需要先选择性别
                 */
                try {
                    // When publishEnabled is false and no gender has been chosen yet, the picker
                    // is shown instead of any ad. The flag is stored right away, and the return
                    // leaves the jump to the picker's start button.
                    if (!AdConfigManager.getInstance().publishEnabled && !PreferenceHelper.getInstance().getBoolean("SP_SELECT_GENDER_KEY",false)){
                        showGenderSelect();
                        PreferenceHelper.getInstance().putBoolean("SP_SELECT_GENDER_KEY",true);
                        return;
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
                // Both the switch-off case and the opening-ad-disabled case go to jumpIfAdFailed,
                // which leaves after 500 ms because adLoaded is still false.
                if (isSwitchOn){
                    if (AdConfigManager.getInstance().isOpenShown()){
                        showSplashAd();
                    }else {
                        // 不展示开屏，直接跳到首页
                        jumpIfAdFailed();
                    }
                }else {
                    // 如果开关没开
                    jumpIfAdFailed();
                }

            }
        });
    }

    /**
     * Picks one configured opening ad at random and starts it loading; if the config or its item
     * list is missing or empty, it falls through to jumpIfAdFailed.
     */
    private void showSplashAd() {
        JSONObject openItems = AdConfigManager.getInstance().getOpen();
        if (openItems != null){
            List<AdItem> adItems = AdConfigManager.getInstance().parseAdItems(openItems);
            if (adItems != null && adItems.size() > 0){
                for (AdItem adItem:adItems){
                    // Drops the first item typed "gleins" from the candidates; the break is
                    // required because removing during a for-each and then continuing would throw
                    // ConcurrentModificationException.
                    if ("gleins".equals(adItem.getType())){
                        adItems.remove(adItem);
                        break;
                    }
                }
                countDownTime = AdConfigManager.getInstance().getIntervalMs(openItems);
                // 随机选出一个广告进行加载
                AdItem adItem = adItems.isEmpty() ? null : adItems.get(new Random().nextInt(adItems.size()));
                if (adItem != null){
                    String type = adItem.getType();
                    String unitId = adItem.getUnitId();
                    // "swl" and "xl" use SDK splash views that report back through
                    // splashAdListener. Any other type is treated as a unit id for a native
                    // express ad placed in adContainer.
                    if ("swl".equals(type)){
                        splashAdView = new AdSplashView(this,adItem,countDownTime);
                        splashAdView.setCountDownTime(countDownTime);
                        splashAdView.setAdViewListener(splashAdListener);
                        splashAdView.loadAd();
                    }else if ("xl".equals(type)){
                        xuLiSplashView = new XuLiAdSplashView(this, adItem, countDownTime);
                        xuLiSplashView.setCountDownTime(countDownTime);
                        xuLiSplashView.setAdViewListener(splashAdListener);
                        xuLiSplashView.loadAd();
                    } else {
                        loadNativeAd(adContainer, unitId);
                    }
                    // Returning here means only the listener callbacks or the timeout can trigger
                    // the jump from now on.
                    return;
                }
            }
        }
        jumpIfAdFailed();
    }


    /**
     * Builds a NativeExpressAdView sized to the container, starts its request, and always arms the
     * 5-second timeout, even if setup threw.
     */
    private void loadNativeAd(RelativeLayout container, String unitId) {
        try {
            nativeAdView = new NativeExpressAdView(this);
            // adSize is normally already set by initAdLayout's post; this computes it here only if
            // the config arrived before the layout pass ran.
            if (adSize == null){
                // Uses xdpi/120 as the scale factor: on a 480 xdpi screen the factor is 4, so a
                // 1080×1920 px container gives an AdSize of 270×480.
                float density = getResources().getDisplayMetrics().xdpi/120.0F;
                int adWidth = (int) (container.getWidth()/density);
                int adHeight = (int) (container.getHeight()/density);
                adSize = new AdSize(adWidth,adHeight);
            }
            nativeAdView.setAdSize(adSize);
            nativeAdView.setAdUnitId(unitId);
            nativeAdView.setAdListener(adListener);
            AdRequest request = new AdRequest.Builder().build();
            nativeAdView.loadAd(request);
            container.addView(nativeAdView,createAdLayoutParams(0));
        }catch (Exception e){
            e.printStackTrace();
        }
        startTimeout();
    }

    /**
     * Listener for the native ad: a close or a load failure jumps immediately, and a successful
     * load starts the skip countdown.
     */
    private AdListener adListener = new AdListener() {
        @Override
        public void onAdClosed() {
            super.onAdClosed();
            jumpAfter(0);
        }

        @Override
        public void onAdLoaded() {
            super.onAdLoaded();
            adLoaded = true;
            showProgressBar();
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            super.onAdFailedToLoad(errorCode);
            adLoaded = false;
            jumpAfter(0);
        }

    };

    /**
     * Listener shared by both SDK splash views; the view is added to the layout only after it
     * reports success.
     */
    private OnSplashAdListener splashAdListener = new OnSplashAdListener() {

        @Override
        public void onAdShow() {

        }

        @Override
        public void onAdDismissed() {
            jumpAfter(0);
        }

        @Override
        public void onAdClick() {
            adClicked = true;
        }

        @Override
        public void onSuccess(String result) {
            // Only one of the two splash views is ever created per launch, so this adds whichever
            // exists, checking splashAdView first.
            if (splashAdView != null) {
                adContainer.addView(splashAdView);
            } else if (xuLiSplashView != null) {
                adContainer.addView(xuLiSplashView);
            }
            adLoaded = true;
            showProgressBar();
        }

        @Override
        public void onFailure(ErrorInfo info) {
            adLoaded = false;
            // Unlike the native path, a splash failure waits 500 ms via jumpIfAdFailed before
            // leaving.
            jumpIfAdFailed();
        }
    };

    /**
     * Arms a one-shot check 5000 ms later; if no ad has loaded by then, it jumps right away,
     * otherwise it does nothing and the countdown takes over.
     */
    private void startTimeout() {
        // 如果广告不能按时加载出来，就直接跳主页
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!adLoaded){
                    jumpAfter(0);
                }
            }
        },5000);
    }

    /**
     * type 0 centers the view in the container (native ad), type 1 puts it at the top right with
     * 10dp margins (skip button), and any other value gives plain wrap_content.
     */
    private RelativeLayout.LayoutParams createAdLayoutParams(int type){
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (type == 0){
            layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        }else if (type == 1) {
            int defaultMargin = DensityUtils.dpToPx(10.0F);
            layoutParams.setMargins(defaultMargin,defaultMargin,defaultMargin,defaultMargin);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        }
        return layoutParams;
    }

    /**
     * The single jump target: it opens MainActivity, asks ChapterManager to open the reader for
     * any book set by handleOpenIntent, and finishes this screen.
     */
    private Runnable jumpRunnable = new Runnable() {
        @Override
        public void run() {
            if (importing) { jumpAfter(100); return; }
            // 广告被点击时不跳转，等回到页面后再跳
            if (!adClicked){
                if (!jumped){
                    jumped = true;
                    startActivity(new Intent(WelComeActivity.this,MainActivity.class));
                    ChapterManager.getInstance().openReader(WelComeActivity.this);
                    finish();
                }
            }
        }
    };


    /**
     * Adds a circular skip countdown that runs for countDownTime; jumpAfter(0) is called when it
     * finishes, and per the string resource its text reads as a skip label.
     */
    private void showProgressBar(){
        if (!progressShown){
            progressShown = true;
            BqProgressbar bqProgressbar = new BqProgressbar(this);
            bqProgressbar.setOutLineColor(Color.TRANSPARENT);
            bqProgressbar.setInCircleColor(Color.parseColor("#AAC6C6C6"));
            bqProgressbar.setProgressColor(getResources().getColor(R.color.app_normal_color));
            bqProgressbar.setProgressLineWidth(DensityUtils.dpToPx(1.5f));
            bqProgressbar.setText(ResourceUtils.getString(this,R.string.tips_skip_txt));
            bqProgressbar.setTextColor(Color.WHITE);
            bqProgressbar.setTextSize(12);
            /**
             * 设置总时长
             */
            bqProgressbar.setTimeMillis(countDownTime);
            // 开始执行动画
            bqProgressbar.reStart();
            /**
             * 设置进度条完成监听事件
             */
            bqProgressbar.setFinishProgressListener(new OnFinishProgressListener() {
                @Override
                public void onFinish() {
                    jumpAfter(0);
                }
            });
            adContainer.addView(bqProgressbar,createAdLayoutParams(1));
        }
    }

    /**
     * Leaves after 500 ms only if no ad has loaded; once an ad is showing, the countdown or the
     * ad's own callbacks end the screen instead.
     */
    private void jumpIfAdFailed() {
        if (!adLoaded){
            jumpAfter(500);
        }
    }

    /**
     * Measures the ad container after layout, because getWidth and getHeight are 0 until then; the
     * size is converted the same way as in loadNativeAd.
     */
    private void initAdLayout() {
        adContainer = (RelativeLayout) findViewById(R.id.welcome_ad_layout);
        adContainer.post(new Runnable() {
            @Override
            public void run() {
                float density = getResources().getDisplayMetrics().xdpi/120.0F;
                int adWidth = (int) (adContainer.getWidth()/density);
                int adHeight = (int) (adContainer.getHeight()/density);
                adSize = new AdSize(adWidth,adHeight);
            }
        });
    }

    /**
     * Removing the pending jumpRunnable first means repeated calls replace one another, so only
     * the most recent delay counts. For example, jumpAfter(500) followed by jumpAfter(0) gives one
     * jump at once.
     */
    private void jumpAfter(long milis){
        handler.removeCallbacks(jumpRunnable);
        handler.postDelayed(jumpRunnable,milis);
    }


    @Override
    protected void onResume() {
        super.onResume();
        // The user is coming back from a clicked ad, so the jump that jumpRunnable skipped while
        // adClicked was set happens now.
        if (adClicked){
            adClicked = false;
            jumpAfter(0);
        }
        if (nativeAdView != null){
            nativeAdView.resume();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (nativeAdView != null){
            nativeAdView.pause();
        }
    }

    /**
     * Left empty so back does nothing on the launch screen; it can be left only through the jump.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (nativeAdView != null){
            nativeAdView.destroy();
        }
        if (splashAdView != null){
            splashAdView.destroy();
        }
        // Passing null removes every pending runnable, including jumpRunnable and the timeout, so
        // none fires after the activity is gone.
        handler.removeCallbacksAndMessages(null);
    }


    /**
     * Resets the configuration to defaults on every call, for example fontScale 1.0, so system
     * font and locale settings do not change the layout or ad sizing.
     */
    @Override
    public Resources getResources() {
        final Resources res = super.getResources();
        Configuration config = new Configuration();
        config.setToDefaults();
        res.updateConfiguration(config, res.getDisplayMetrics());
        return res;
    }

    /**
     * 性别选择
     */
    private TextView menTextView,womenTextView;
    private ImageView menImageView,womenImageView;
    /**
     * Inflates the gender ViewStub once, preselects the men option, and routes both options and
     * the start button to onClick.
     */
    private void showGenderSelect(){
        try {
            ViewStub viewStub = (ViewStub) findViewById(R.id.welcome_select_gender);
            View inflate = viewStub.inflate();
            if (inflate != null){
                menTextView = (TextView) inflate.findViewById(R.id.cb_choose_men);
                womenTextView = (TextView) inflate.findViewById(R.id.cb_choose_women);
                menImageView = (ImageView) inflate.findViewById(R.id.cb_choose_men_image);
                womenImageView = (ImageView) inflate.findViewById(R.id.cb_choose_women_image);
                menImageView.setSelected(true);
                menTextView.setSelected(true);
                menTextView.setOnClickListener(this);
                womenTextView.setOnClickListener(this);
                View bt = findViewById(R.id.view_start_read_bt);
                findViewById(R.id.cb_choose_men_layout).setOnClickListener(this);
                findViewById(R.id.cb_choose_women_layout).setOnClickListener(this);
                bt.setOnClickListener(this);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    @Override
    public void onClick(View v) {
        // Each option keeps its text and image selection in sync, so exactly one gender is
        // selected at any time.
        switch (v.getId()){
            case R.id.cb_choose_men_layout:
            case R.id.cb_choose_men:
                menTextView.setSelected(true);
                menImageView.setSelected(true);
                womenTextView.setSelected(false);
                womenImageView.setSelected(false);
                break;
            case R.id.cb_choose_women_layout:
            case R.id.cb_choose_women:
                womenTextView.setSelected(true);
                womenImageView.setSelected(true);
                menTextView.setSelected(false);
                menImageView.setSelected(false);
                break;
            case R.id.view_start_read_bt:
                // The men text view's selected state is the chosen gender; the jump then runs at
                // once because no ad is showing.
                BookManager.getInstance().selectGender(menTextView.isSelected());
                jumpAfter(0);
                break;
        }
    }

    /**
     * 处理外部文件
     */
    private void handleOpenIntent() {
        // Work is done on TaskExecutor so the database query and save stay off the main thread;
        // the result reaches the reader only through ChapterManager.setCollectBook before the
        // jump.
        try {
            Intent intent = getIntent();
            if (intent != null && intent.getData() != null) {
                final String filePath = UriUtils.getPathFromUri(this, intent.getData());
                if(!TextUtils.isEmpty(filePath)){
                    importing = true;
                    TaskExecutor.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                CollectBook importBook = null;
                                boolean contains = false;   // 是否包含相同文件的值
                                List<CollectBook> localBooks = DataSupport.findAll(CollectBook.class);
                                if (localBooks != null && localBooks.size() > 0) {
                                    for (CollectBook book : localBooks) {
                                        // Local imports are stored with fileType 1 and the file
                                        // path in the icon field, so an earlier import of the same
                                        // path is reused instead of saved again.
                                        if (book.getFileType() == 1) {
                                            if (book.getIcon().equals(filePath)) {
                                                contains = true;
                                                importBook = book;
                                                break;
                                            }
                                        }
                                    }
                                }
                                if (!contains){
                                    File newFile = new File(filePath);
                                    importBook = createBookFromFile(newFile);
                                }
                                ChapterManager.getInstance().setCollectBook(importBook);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            importing = false;
                        }
                    });
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds and saves a local-import CollectBook; on a failed save the book is still returned,
     * but the shelf flag is left unset.
     */
    private CollectBook createBookFromFile(File file){
        CollectBook book = new CollectBook();
        // The id is the decimal hashCode of the File, as ChapterManager's import uses, and can be
        // negative.
        book.setCollectId("" + file.hashCode());//id 用文件路径的哈希值
        String fileName = file.getName();
        try {
            // For "novel.txt" this gives "novel"; with no dot, lastIndexOf returns -1, substring
            // throws, and the full file name is kept.
            fileName = fileName.substring(0, fileName.lastIndexOf("."));
        }catch (Exception e){
            e.printStackTrace();
        }
        book.setName(fileName);
        book.setReadChapterId("");
        book.setReadChapterName("");
        book.setReadPage(1);
        // The absolute path goes into the icon field, which handleOpenIntent compares against to
        // find duplicates.
        book.setIcon(file.getAbsolutePath());
        book.setLastCapterName("");
        book.setLastCapterId("");
        book.setFirstChapterId("0");
        book.setLastUpdateTime(DateUtils.getCurrentDate());
        book.setSaveTime("" + System.currentTimeMillis());
        book.setNew(false);
        book.setAuthor("");
        book.setStickTime("");
        book.setDesc("");
        book.setBookType("本地导入");
        book.setLoginName("");
        book.setFileType(1);
        try {
            book.save();
            // Stored only after a successful save, to signal that a book was added to the shelf.
            PreferenceHelper.getInstance().putBoolean("IS_ADDBOOK_TO_SHELF", true);
        }catch (Exception e){
            e.printStackTrace();
        }
        return book;
    }
}
