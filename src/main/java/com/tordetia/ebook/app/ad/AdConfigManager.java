/*
 * Holds the remote ad configuration as a lazily created singleton. loadAds fetches the settings
 * JSON on a worker thread and reads the ad switch, hosts and publish flag from it. It then reports
 * the switch to a listener on the UI thread, and applyConfig stores one JSON object per ad slot
 * plus the cache-clearing interval. Each isXxxShown check combines a caller-set closed flag (where
 * the slot has one), hasAdItems on the slot object, and isAdAllowed, which needs both a network
 * connection and the switch. Until a loadAds call has filled the fields, the slot objects stay
 * null, so every shown check returns false.
 */
package com.tordetia.ebook.app.ad;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.app.AppContext;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppInfoUtils;
import com.tordetia.ebook.app.utils.DensityUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.AdManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 广告统一管理：远程开关 + 广告位配置
 */
public class AdConfigManager {

    /**
     * SDK host from the "swlsdkhost" key, passed to initSwlAd on the UI thread when the switch is
     * on.
     */
    private String swlSdkHost ;

    private static AdConfigManager instance;

    /**
     * Creates the one shared instance on first use; the lock is taken only while it is still null,
     * and the second null check stops two racing threads from each creating one.
     */
    public static AdConfigManager getInstance() {
        if (instance == null) {
            synchronized (AdConfigManager.class) {
                if (instance == null) {
                    instance = new AdConfigManager();
                }
            }
        }
        return instance;
    }

    /**
     * Only loadAds sets it, and only when publishEnabled ends up false; it then equals adswitch ==
     * 1.
     */
    private boolean adSwitch = false; // 默认关闭，等待远程获取

    /**
     * Set by loadAds first from the matching channel's publishflag, then from the matching app
     * entry's, so the app entry wins; while it stays true the switch is never read from the
     * response.
     */
    public boolean publishEnabled = true; // 默认发布开启，处理是否忽略广告
    /**
     * Cache-clearing period in milliseconds, derived from the swladtimer hours in applyConfig;
     * zero means no timer is started.
     */
    public long swlAdIntervalMs;

    /**
     * Network is checked before the switch, so an offline device shows no ads even with the switch
     * on.
     */
    private boolean isAdAllowed() {
        if (!ResourceUtils.isNetworkAvailable(AppContext.getContext())) {
            return false;
        }
        return adSwitch;
    }

    /**
     * Set by callers to hide this slot; nothing in this class resets it, so it holds for the life
     * of the singleton.
     */
    public boolean bannerBottomClosed;

    private JSONObject bannerBottom; //书籍详情页底部
    public JSONObject getBannerBottom() {
        return bannerBottom;
    }
    /**
     * True only when the slot is not closed, its list has at least one object entry, and ads are
     * allowed.
     */
    public boolean isBannerBottomShown() {
        if (bannerBottomClosed) {
            return false;
        }
        if (!hasAdItems(bannerBottom)) {
            return false;
        }
        return isAdAllowed();
    }



    public boolean bannerDetailClosed;

    private JSONObject bannerDetail; //书籍详情页上方 和 尾页页上方
    public JSONObject getBannerDetail() {
        return bannerDetail;
    }
    public boolean isBannerDetailShown() {
        if (bannerDetailClosed) {
            return false;
        }
        if (!hasAdItems(bannerDetail)) {
            return false;
        }
        return isAdAllowed();
    }



    private JSONObject binfoLast1; // 书籍详情信息
    /**
     * The binfoLast slots have no closed flag, so only the items and the ad permission decide.
     */
    public boolean isBinfoLast1Shown() {
        if (!hasAdItems(binfoLast1)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getBinfoLast1() {
        return binfoLast1;
    }

    private JSONObject binfoLast2; //书籍详情信息2
    public boolean isBinfoLast2Shown() {
        if (!hasAdItems(binfoLast2)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getBinfoLast2() {
        return binfoLast2;
    }

    private JSONObject binfoLast3; //书籍详情信息3
    public boolean isBinfoLast3Shown() {
        if (!hasAdItems(binfoLast3)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getBinfoLast3() {
        return binfoLast3;
    }

    /**
     * One closed flag covers both the shelf banner and the shelf text link.
     */
    public boolean bannerShelfClosed; //书架页单图
    private JSONObject bannerShelf;

    public JSONObject getBannerShelf() {
        return bannerShelf;
    }

    private JSONObject shelfTxtLink; //书架文字广告
    public JSONObject getShelfTxtLink() {
        return shelfTxtLink;
    }

    /**
     * True when either the text link or the banner has items; for example, an empty text link with
     * one banner item still counts as shown.
     */
    public boolean isShelfTxtOrBannerShelfShown() {
        if (bannerShelfClosed) {
            return false;
        }
        if (!hasAdItems(shelfTxtLink) && !hasAdItems(bannerShelf)) {
            return false;
        }
        return isAdAllowed();
    }

    public boolean shelfNativeClosed;

    private JSONObject shelfNative; //书架页原生广告位
    public JSONObject getShelfNative() {
        return shelfNative;
    }

    public boolean isShelfNativeShown() {
        if (shelfNativeClosed) {
            return false;
        }
        if (!hasAdItems(shelfNative)) {
            return false;
        }
        return isAdAllowed();
    }

    public boolean coverClosed;

    private JSONObject cover; //默认封面页广告
    public JSONObject getCover() {
        return cover;
    }
    public boolean isCoverShown() {
        if (coverClosed) {
            return false;
        }
        if (!hasAdItems(cover)) {
            return false;
        }
        return isAdAllowed();
    }


    private JSONObject open; //开屏全屏广告
    public JSONObject getOpen() {
        return open;
    }

    public boolean isOpenShown() {
        if (!hasAdItems(open)) {
            return false;
        }
        return isAdAllowed();
    }


    private JSONObject searchNative; // 搜索页原生广告

    public boolean isSearchNativeShown() {
        if (!hasAdItems(searchNative)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getSearchNative() {
        return searchNative;
    }


    private JSONObject categoryList; //分类列表页原生广告
    public boolean isCategoryListShown() {
        if (!hasAdItems(categoryList)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getCategoryList() {
        return categoryList;
    }

    private JSONObject topWeek; //排行页原生广告位
    public boolean isTopWeekShown() {
        if (!hasAdItems(topWeek)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getTopWeek() {
        return topWeek;
    }


    private JSONObject myFootprint; //我的-浏览记录页原生广告位
    public boolean isMyFootprintShown() {
        if (!hasAdItems(myFootprint)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getMyFootprint() {
        return myFootprint;
    }

    public boolean bannerBsHomeClosed;

    private JSONObject bannerBsHome; //书城首页广告丛
    public JSONObject getBannerBsHome() {
        return bannerBsHome;
    }
    public boolean isBannerBsHomeShown() {
        if (bannerBsHomeClosed) {
            return false;
        }
        if (!hasAdItems(bannerBsHome)) {
            return false;
        }
        return isAdAllowed();
    }

    public boolean bannerBsHome2Closed;

    private JSONObject bannerBsHome2; //书城首页广告丛
    public JSONObject getBannerBsHome2() {
        return bannerBsHome2;
    }
    public boolean isBannerBsHome2Shown() {
        if (bannerBsHome2Closed) {
            return false;
        }
        if (!hasAdItems(bannerBsHome2)) {
            return false;
        }
        return isAdAllowed();
    }


    public boolean insertRectClosed;

    private JSONObject insertRect; //书城主界面插边广告
    public JSONObject getInsertRect() {
        return insertRect;
    }
    public boolean isInsertRectShown() {
        if (insertRectClosed) {
            return false;
        }
        if (!hasAdItems(insertRect)) {
            return false;
        }
        return isAdAllowed();
    }
    private JSONObject textLink; //书城主界面文字广告
    public JSONObject getTextLink() {
        return textLink;
    }
    public boolean isTextLinkShown() {
        if (!hasAdItems(textLink)) {
            return false;
        }
        return isAdAllowed();
    }

    public boolean bannerReadOverClosed;

    private JSONObject bannerReadOver; //阅读结束页广告丛
    public JSONObject getBannerReadOver() {
        return bannerReadOver;
    }
    public boolean isBannerReadOverShown() {
        if (bannerReadOverClosed) {
            return false;
        }
        if (!hasAdItems(bannerReadOver)) {
            return false;
        }
        return isAdAllowed();
    }

    private JSONObject coverLast;
    public JSONObject getCoverLast() {
        return coverLast;
    }
    public boolean isCoverLastShown() {
        if (!hasAdItems(coverLast)) {
            return false;
        }
        return isAdAllowed();
    }

    private JSONObject insertPageReadOver; //插屏
    public JSONObject getInsertPageReadOver() {
        return insertPageReadOver;
    }
    public boolean isInsertPageReadOverShown() {
        if (!hasAdItems(insertPageReadOver)) {
            return false;
        }
        return isAdAllowed();
    }
    public boolean bannerShudanClosed;

    private JSONObject bannerShudan; //书单首页广告丛
    public JSONObject getBannerShudan() {
        return bannerShudan;
    }
    public boolean isBannerShudanShown() {
        if (bannerShudanClosed) {
            return false;
        }
        if (!hasAdItems(bannerShudan)) {
            return false;
        }
        return isAdAllowed();
    }

    private JSONObject shudanList; // 书单列表中原生
    public boolean isShudanListShown() {
        if (!hasAdItems(shudanList)) {
            return false;
        }
        return isAdAllowed();
    }

    public JSONObject getShudanList() {
        return shudanList;
    }

    /**
     * Last "data" object received; it is kept across calls, so a later response without data has
     * the earlier object reapplied by applyConfig and its timer restarted.
     */
    private JSONObject data;
    /**
     * Set true as soon as a loadAds task starts, before the request finishes or succeeds.
     */
    public boolean requested;

    public int getAdHeight() {
    	// 50 dp converted to pixels while ads are allowed, otherwise 0 so callers reserve no
    	// space.
    	return isAdAllowed() ? DensityUtils.dp2px(50) : 0;
    }

    /**
     * Copied from bdinghost and bdingsbhost in applyConfig; a missing key gives an empty string
     * rather than null.
     */
    public String bdingHost;
    public String bdingSbHost;

    /**
     * Background Timer that calls clearAdCacheAds; held so a later loadAds can cancel it.
     */
    private Timer cacheTimer;


    public interface AdSwitchListener {
        void onSwitched(boolean adSwitch);
    }

    public interface AdCloseListener {
        /**
         * The insert dialog calls this with a fixed value when its close button is tapped.
         */
        void onClosed(int position);
    }


    /**
     * Returns at once; the work runs on TaskExecutor. The listener is reached only when context is
     * an Activity, because the UI callback is posted through a cast whose failure is caught and
     * skipped.
     */
    public void loadAds(final Context context, final AdSwitchListener listener) {
        // Touches the SDK singleton on the calling thread before the worker runs; the result is
        // not kept.
        AdManager.getInstance();
        TaskExecutor.getInstance().execute(new Runnable() {

            @Override
            public void run() {
                try {
                    requested = true;
                    // A null result, or one without a data object, leaves every field from an
                    // earlier call unchanged.
                    JSONObject json = HttpRequests.getJsonCached(ApiUrls.getSettingsPageUrl(), true);

                    if (json != null && json.optJSONObject("data") != null) {
                        data = json.optJSONObject("data");

                        // optInt gives 0 for a missing or non-numeric value, so only a 1 turns ads
                        // on below.
                        int adSwitchInt = data.optInt("adswitch");
                        swlSdkHost = data.optString("swlsdkhost");
                        // The open slot is stored here, before the UI callback is posted, unlike
                        // the other slots, which applyConfig fills afterwards.
                        open = data.optJSONObject("open");
                        String imagehost = data.optString("imagehost");
                        if (!TextUtils.isEmpty(imagehost)) {
                            PreferenceHelper.getInstance().putString("SP_IMAGE_SERVICE_ADDRESS_KEY", imagehost);
                        }
                        String bakhost = data.optString("bakhost");
                        if (!TextUtils.isEmpty(bakhost)) {
                            // bakhost is applied first, so a matching channel's inithost below can
                            // override it.
                            ShareManager.getInstance().setBaseHost(bakhost);
                        }
                        try {
                            JSONArray nodes = data.optJSONArray("channel");
                            if (nodes != null && nodes.length() > 0) {
                                for (int i = 0; i < nodes.length(); i++) {
                                    JSONObject node = nodes.optJSONObject(i);
                                    if (node != null) {
                                        String channel = AppInfoUtils.getChannel(AppContext.getContext());
                                        String to = node.optString("to");
                                        String inithost = node.optString("inithost");
                                        // Only the first node whose to equals this build's channel
                                        // is used; the break below ends the loop after it, even if
                                        // that node set nothing.
                                        if (to.equals(channel)) {
                                            if (!TextUtils.isEmpty(inithost)) {
                                                ShareManager.getInstance().setBaseHost(inithost);
                                            }
                                            String publishflag = node.optString("publishflag");
                                            if (!TextUtils.isEmpty(publishflag)) {
                                                // A publishflag of "no" sets publishEnabled to true
                                                // and any other non-empty value sets it false; an
                                                // empty flag leaves it as it was.
                                                AdConfigManager.this.publishEnabled = "no".equals(publishflag);
                                            }

                                            // 循坏处理下applist应用配置
                                            JSONArray apps = node.optJSONArray("applist");
                                            if (apps != null && apps.length() > 0) {
                                                // App entries are matched against this package name,
                                                // so one channel node can carry settings for several
                                                // apps.
                                                String mktpgk = context.getPackageName();
                                                int len2 = apps.length();
                                                for (int m = 0; m < len2; m++) {
                                                    // Each entry has its own try, so one bad entry does
                                                    // not stop the rest.
                                                    try {
                                                        JSONObject app = apps.optJSONObject(m);
                                                        if (app != null) {
                                                            // 通过mktpgk判断是当前应用
                                                            if (mktpgk.equals(app.optString("mktpgk"))) {
                                                                String publishflag2 = app.optString("publishflag");
                                                                if (!TextUtils.isEmpty(publishflag2)) {
                                                                    AdConfigManager.this.publishEnabled = "no".equals(publishflag2);
                                                                }
                                                            }
                                                        }
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                            }
                                            break;
                                        }
                                    }
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                        // The switch is taken from the response only when publishEnabled ended
                        // false; otherwise adSwitch keeps its earlier value, which is false on the
                        // first call.
                        if (!AdConfigManager.this.publishEnabled) {
                            adSwitch = adSwitchInt == 1;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // This try catches the cast to Activity; when context is not an Activity, the
                // switch result is never delivered.
                try {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                if (adSwitch) {
                                    try {
                                        // The SDK is initialised only when the switch is on, using
                                        // the host read above, which may be empty.
                                        SampleApplicationLike.getAppClient().initSwlAd(swlSdkHost);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                                if (listener != null) {
                                    listener.onSwitched(adSwitch);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                }
                if (data != null) {
                    // Must run before the interval check below, since applyConfig is where
                    // swlAdIntervalMs is set from swladtimer.
                    applyConfig(context, data);
                    // 定时清理广告
                    if (swlAdIntervalMs > 0) {
                        // A new Timer is created on every loadAds call with a positive interval;
                        // the earlier one is cancelled first. First run after one interval, then
                        // repeated at the same period.
                        if (cacheTimer != null) cacheTimer.cancel();
                        cacheTimer = new Timer();
                        long delay = swlAdIntervalMs;
                        long period = swlAdIntervalMs;
                        cacheTimer.schedule(new TimerTask() {
                            @Override
                            public void run() {
                                try {
                                    // Runs on the Timer's own thread, not the UI thread; the catch
                                    // keeps one failure from ending the Timer thread and its later
                                    // runs.
                                    AdManager.getInstance().clearAdCacheAds();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }, delay, period);
                    }
                }
            }
        });
    }
    /**
     * Copies each slot object out of data by its key; a missing or non-object value sets the slot
     * to null, which makes its shown check false.
     */
    private void applyConfig(Context context, JSONObject data) {
        try {

            String bdznkey = data.optString("bdznkey");
            ShareManager.getInstance().setBdznKey(bdznkey);

            JSONObject discover = data.optJSONObject("discover");
            ShareManager.getInstance().applyPlatformConfig(context.getPackageName(), discover);
            bannerShelf = data.optJSONObject("bannershelf");
            shelfTxtLink = data.optJSONObject("shelftxtlink");
            searchNative = data.optJSONObject("searchnative");
            categoryList = data.optJSONObject("categorylist");
            topWeek = data.optJSONObject("topweek");
            shelfNative = data.optJSONObject("shelfnative");
            cover = data.optJSONObject("cover");
            bannerBsHome = data.optJSONObject("bannerbshome");
            bannerBsHome2 = data.optJSONObject("bannerbshome2");

            shudanList =  data.optJSONObject("shudanlist");
            bannerBottom = data.optJSONObject("bannerbottom");
            bannerShudan = data.optJSONObject("bannershudan");
            bannerDetail = data.optJSONObject("bannerdetail");
            binfoLast1 = data.optJSONObject("binfolast1");
            binfoLast2 = data.optJSONObject("binfolast2");
            binfoLast3 = data.optJSONObject("binfolast3");
            bannerReadOver = data.optJSONObject("bannerreadover");
            coverLast = data.optJSONObject("coverlast");
            // This key and insertPagereadover use mixed case, and JSON keys are case-sensitive, so
            // the server must send them in exactly that form.
            insertRect = data.optJSONObject("insertRect");
            textLink = data.optJSONObject("textlink");
            insertPageReadOver = data.optJSONObject("insertPagereadover");
            myFootprint = data.optJSONObject("myfootprint");
            try {
                String timeHour = data.optString("swladtimer");
                if (!TextUtils.isEmpty(timeHour)) {
                    float timeHourFloat = Float.parseFloat(timeHour);
                    // Hours to milliseconds: "0.5" gives 0.5 * 60 * 60 * 1000 = 1,800,000 ms. A
                    // missing value keeps the previous interval, and an unparseable one throws
                    // into the catch below, which also keeps it.
                    swlAdIntervalMs = (long) (timeHourFloat * 60 * 60 * 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            bdingHost = data.optString("bdinghost");
            bdingSbHost = data.optString("bdingsbhost");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only the value "1" counts; optString turns a numeric 1 into "1", so both the string and the
     * number match.
     */
    public boolean isCloseFlagSet(JSONObject jo) {
        if (jo != null) {
            String close = jo.optString("close");
            return "1".equals(close);
        }
        return false;
    }

    /**
     * Interval is in seconds: 30 gives 30000 ms; a missing or non-numeric value gives 0.
     */
    public long getIntervalMs(JSONObject jo) {
        if (jo != null) {
            return jo.optLong("Interval", 0) *1000;
        }
        return 0;
    }

    /**
     * Returns null when jo is null or has no list array, and an empty list when the array is
     * empty. Entries that are not objects are skipped, so a list holding a string and one object
     * yields one item.
     */
    public List<AdItem> parseAdItems(JSONObject jo) {
        List<AdItem> items = null;
        if (jo != null) {
            JSONArray nodes = jo.optJSONArray("list");
            if (nodes != null) {
                items = new ArrayList<AdItem>();
                int len = nodes.length();
                for (int i = 0; i < len ; i++) {
                    JSONObject sub = nodes.optJSONObject(i);
                    if (sub == null) continue;
                    String adpt = sub.optString("adpt");
                    String adid = sub.optString("adid");
                    String adidmiddle = sub.optString("adidmiddle");
                    AdItem item = new AdItem(adpt, adid, adidmiddle);
                    items.add(item);
                }
            }
        }
        return items;
    }
    /**
     * Builds the full item list just to test it; true only when at least one list entry is an
     * object.
     */
    public boolean hasAdItems(JSONObject jo) {
        if (jo != null) {
            List<AdItem> items = parseAdItems(jo);
            if (items != null && items.size() > 0) {
                return true;
            }
        }
        return false;
    }
}
