/*
 * Fetches ad lists from an ad server and records ad display reports. Requests are HTTP GETs whose
 * query carries the app identifiers, a device ID, a persisted unique string and a token digested
 * from the app ID, secret key and current time in seconds. Loading runs in an AsyncTask that hands
 * the first parsed ad to the listener on the main thread. Reports are first saved as database rows
 * on the TaskDispatcher thread, then uploaded one row at a time. A row is deleted only after the
 * server answers with code 0.
 */
package com.tordetia.ebook.app.ad.xuli;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.tinker.SampleApplicationLike;
import com.tordetia.ebook.app.utils.AppInfoUtils;
import com.tordetia.ebook.app.utils.PreferenceHelper;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.xyz.mobads.sdk.bean.BqAdView;
import com.xyz.mobads.sdk.listener.OnNetiveInfoListener;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * 需要配填的参数:
 * DevID,AppID,SecretKey,Platform,Action,
 * PosID
 */
public class XuLiAdManager {

    private static volatile XuLiAdManager instance = null;

    private String devId = "YOUR_DEV_ID";

    private String appId = "YOUR_APP_ID";

    private String secretKey = "YOUR_SECRET_KEY";

    private String platform = "2";

    private String action = "developer";

    /**
     * Cached in memory after first use and kept in preferences, so the same value is reused after
     * a restart.
     */
    private String unistr;

    /**
     * Read once from the application context when the singleton is created.
     */
    private String deviceId;


    private XuLiAdManager() {
        deviceId = AppInfoUtils.getDeviceId(SampleApplicationLike.getAppClient().getApplication());
    }

    public static XuLiAdManager getInstance() {
        if (instance == null) {
            synchronized (XuLiAdManager.class) {
                if (instance == null) {
                    instance = new XuLiAdManager();
                }
            }
        }
        return instance;
    }

    /**
     * 去服务端拉取广告
     */
    public void loadAdList(String posId, OnNetiveInfoListener listener) {
        requestAds("getAdList", posId, listener);
    }

    /**
     * The action argument reaches fetchAds as its opt value, while the action query parameter
     * always comes from the action field. The listener is called on the main thread.
     */
    public void requestAds(String action, String posId, OnNetiveInfoListener listener) {
        FetchAdTask task = new FetchAdTask(action, posId, listener);
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Blocks on the network, so call it off the main thread.
     */
    public List<BqAdView> fetchAdList(String posId) {
        return fetchAds("getAdList", posId);
    }


    public List<BqAdView> fetchAds(String opt, String posId) {
        // Whole seconds, truncated: 12345678 ms gives "12345".
        String time = String.valueOf(System.currentTimeMillis() / 1000);
        if (TextUtils.isEmpty(unistr)) {
            // A stored value wins. The digest of app ID, time, device ID and a random int is used
            // only when nothing is stored, and writing it back fixes it for later calls.
            unistr = PreferenceHelper.getInstance().getString("SP_XULI_UNISTR_VALUE_KEY", ResourceUtils.digest(appId + time + deviceId + new java.util.Random().nextInt(Integer.MAX_VALUE)));
            PreferenceHelper.getInstance().putString("SP_XULI_UNISTR_VALUE_KEY", unistr);
        }
        //  Token 由AppID,SecretKey,Time 拼接生成
        String token = ResourceUtils.digest(appId + "#" + secretKey + "#" + time);
        String requestUrl = "http://api.xuli.com/?action=" + action + "&opt=" + opt
                + "&devid=" + devId + "&appid=" + appId + "&plat=" + platform + "&posid=" + posId
                + "&device_id=" + deviceId + "&unistr=" + unistr + "&token=" + token + "&time=" + time;

        List<BqAdView> adList = new ArrayList<>();

        // A null response, a nonzero code, missing data or an empty adlist all yield an empty
        // list, never null.
        JSONObject jsonObject = HttpRequests.getJson(requestUrl);
        if (null != jsonObject) {
            if (jsonObject.optInt("code") == 0) {
                JSONObject dataObject = jsonObject.optJSONObject("data");
                if (null != dataObject) {
                    JSONArray adlist = dataObject.optJSONArray("adlist");
                    if (null != adlist && adlist.length() > 0) {
                        int adSize = adlist.length();
                        for (int i = 0; i < adSize; i++) {
                            JSONObject jsonObj = adlist.optJSONObject(i);
                            if (null != jsonObj) {
                                // parseAd returns null only for null input, and jsonObj is checked
                                // first, so the list holds no nulls.
                                BqAdView adView = parseAd(jsonObj);
                                adList.add(adView);
                            }
                        }
                    }
                }
            }
        }
        return adList;
    }

    /**
     * Missing string fields become empty strings through optString. planid is stored as the
     * template id, which reportAd later reads back as the plan id, and adstype is stored as the
     * stat type.
     */
    public BqAdView parseAd(JSONObject json) {
        BqAdView bqAdView = null;
        if (null != json) {
            bqAdView = new BqAdView();
            String adid = json.optString("adid");
            bqAdView.setAdid(adid);
            String title = json.optString("title");
            bqAdView.setAdtitle(title);
            String desc = json.optString("description");
            bqAdView.setAddesc(desc);
            String url = json.optString("url");
            bqAdView.setAdurl(url);
            String planid = json.optString("planid");
            bqAdView.setTplid(planid);
            String adstype = json.optString("adstype");
            bqAdView.setStattype(adstype);
            JSONObject img = json.optJSONObject("img");
            if (null != img) {
                // Only the first vertical image URL is kept. An absent or empty array leaves the
                // image URL unset.
                JSONArray vertical = img.optJSONArray("vertical");
                if (null != vertical && vertical.length() > 0) {
                    bqAdView.setImgurl(vertical.optString(0));
                }
            }
            // Keeps the raw ad JSON alongside the parsed fields.
            bqAdView.setJson(json.toString());
        }
        return bqAdView;
    }

    /**
     * ad must be non-null. displayTime is divided by 1000 with truncation, so 4500 becomes "4";
     * loadTime is sent unchanged and clickClose is always "0". The save and upload run on the
     * dispatcher's pool, not on the caller's thread.
     */
    public void reportAd(String posId, BqAdView ad, boolean isLoaded, long displayTime, long loadTime) {
        TaskDispatcher.getInstance().enqueue(new ReportTask(posId
                , ad.getTplid()
                , ad.getAdid(), isLoaded ? "1" : "0"
                , String.valueOf(displayTime / 1000)
                , String.valueOf(loadTime)
                , "0"));
    }

    /**
     * Uploads at most one stored report per call, which drains rows left from earlier uploads that
     * did not succeed.
     */
    public void submitCachedReports() {
        TaskDispatcher.getInstance().enqueue(new Runnable() {
            @Override
            public void run() {
                uploadCachedReports();
            }
        });
    }

    private class ReportTask implements Runnable {

        private String posId;

        private String planId;

        private String adId;

        private String isLoaded;

        private String displayTime;

        private String loadTime;

        private String clickClose;

        public ReportTask(String posId, String planId, String adId, String isLoaded, String displayTime, String loadTime, String clickClose) {
            this.posId = posId;
            this.planId = planId;
            this.adId = adId;
            this.isLoaded = isLoaded;
            this.displayTime = displayTime;
            this.loadTime = loadTime;
            this.clickClose = clickClose;
        }

        /**
         * Saving comes first so the report outlives a failed upload. A save failure is only
         * logged, and the upload of whichever row is first still runs.
         */
        @Override
        public void run() {
            try {
                XuLiAdReport report = new XuLiAdReport();
                report.setPosid(posId);
                report.setPlanid(planId);
                report.setAdid(adId);
                report.setIsLoaded(isLoaded);
                report.setDisplayTime(displayTime);
                report.setLoadTime(loadTime);
                report.setClickClose(clickClose);
                report.setSaveTime(String.valueOf(System.currentTimeMillis()));
                report.save();
            } catch (Exception e) {
                e.printStackTrace();
            }

            uploadCachedReports();
        }
    }

    /**
     * Sends only the first stored row, so a backlog of three rows needs three calls to clear. The
     * URL repeats the fetch parameters with opt set to reportAdData and adds the report fields.
     */
    private void uploadCachedReports() {
        try {
            XuLiAdReport report = DataSupport.findFirst(XuLiAdReport.class);
            if (null != report) {
                String opt = "reportAdData";
                String posId = report.getPosid();//广告位ID
                String planId = report.getPlanid();//广告计划ID
                String adId = report.getAdid();//广告ID
                String isLoaded = report.getIsLoaded();//是否加载成功
                String displayTime = report.getDisplayTime();//展示时间，单位为秒
                String loadTime = report.getLoadTime();//广告加载时间
                String clickClose = report.getClickClose();

                String time = String.valueOf(System.currentTimeMillis() / 1000);
                if (TextUtils.isEmpty(unistr)) {
                    unistr = PreferenceHelper.getInstance().getString("SP_XULI_UNISTR_VALUE_KEY", ResourceUtils.digest(appId + time + deviceId + new java.util.Random().nextInt(Integer.MAX_VALUE)));
                    PreferenceHelper.getInstance().putString("SP_XULI_UNISTR_VALUE_KEY", unistr);
                }
                //  Token 由AppID,SecretKey,Time 拼接生成
                String token = ResourceUtils.digest(appId + "#" + secretKey + "#" + time);

                String requestUrl = "http://api.xuli.com/?action=" + action + "&opt=" + opt + "&devid=" + devId + "&appid=" + appId + "&plat=" + platform + "&posid=" + posId + "&device_id=" + deviceId + "&unistr=" + unistr + "&token=" + token + "&time=" + time
                        + "&planid=" + planId
                        + "&adid=" + adId
                        + "&isLoaded=" + isLoaded
                        + "&displayTime=" + displayTime
                        + "&loadTime=" + loadTime
                        + "&clickClose=" + clickClose;

                JSONObject json = HttpRequests.getJson(requestUrl);
                if (null != json) {
                    if (json.optInt("code") == 0) {
                        // Deletes by saveTime rather than by row id, so rows saved in the same
                        // millisecond are removed together. On any other reply the row stays for a
                        // later call.
                        DataSupport.deleteAll(XuLiAdReport.class, "saveTime = ?", String.valueOf(report.getSaveTime()));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * 用户点击广告，打开广告链接，优先使用系统浏览器
     */
    public void openAdUrl(Context context, String posId, BqAdView dsp) {
        // The outer catch covers a null ad and any failure of the fallback start.
        try {
            String adurl = dsp.getAdurl();
            try {
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(adurl);
                intent.setData(content_url);
                // Targets the stock browser activity first. If startActivity throws, the catch
                // retries with an implicit VIEW intent and the system picks the app.
                intent.setClassName("com.android.browser",
                        "com.android.browser.BrowserActivity");
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.VIEW");
                Uri content_url = Uri.parse(adurl);
                intent.setData(content_url);
                context.startActivity(intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class FetchAdTask extends AsyncTask<Void, Void, List<BqAdView>> {

        private String action;
        private String posId;
        private OnNetiveInfoListener listener;

        public FetchAdTask(String action, String posId, OnNetiveInfoListener listener) {
            this.action = action;
            this.posId = posId;
            this.listener = listener;
        }

        @Override
        protected List<BqAdView> doInBackground(Void... params) {
            return loadAds();
        }

        /**
         * params are ignored; the action and posId fields set in the constructor drive the
         * request.
         */
        protected List<BqAdView> loadAds(Void... params) {
            return fetchAds(action, posId);
        }

        /**
         * Only the first ad is delivered. A null or empty list, or a null first entry, calls
         * onFailed instead, and with a null listener nothing is called.
         */
        protected void deliverResult(List<BqAdView> data) {
            super.onPostExecute(data);
            BqAdView adView = null;
            if (null != data && data.size() > 0) {
                adView = data.get(0);
                if (null != listener && null != adView) {
                    listener.onInfo(adView);
                    return;
                }
            }
            if (null != listener) {
                listener.onFailed();
            }

        }

        /**
         * Runs on the main thread, so listener callbacks may touch views.
         */
        @Override
        protected void onPostExecute(List<BqAdView> data) {
            deliverResult(data);
        }
    }
}
