/*
 * Keeps one shared copy of a remote settings object, the "data" part of the web-info response, and
 * reads keys from it lazily, with built-in defaults when it is missing. The synchronous getters
 * call fetchConfig on the caller's thread whenever config is still null. sendFeedback and
 * shareBook use config at once if it is loaded; otherwise they load it on a background AsyncTask
 * behind a loading dialog and continue in a callback on the main thread. The class also holds
 * per-app platform settings, runs an app-rating flow that picks installed market apps, and
 * refreshes the stored hot-search books, then posts an EventBus message. The config field and the
 * loadingDialog field are shared by these flows.
 */
package com.tordetia.ebook.app.helper;

import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.Toast;

import com.tordetia.ebook.app.R;
import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.AppraisePlatform;
import com.tordetia.ebook.app.bean.SearchStr;
import com.tordetia.ebook.app.bean.TopBook;
import com.tordetia.ebook.app.net.manager.HttpRequests;
import com.tordetia.ebook.app.net.manager.JsonCallback;
import com.tordetia.ebook.app.net.utils.LoadingDialog;
import com.tordetia.ebook.app.ui.book.TaskExecutor;
import com.tordetia.ebook.app.utils.AppInfoUtils;
import com.tordetia.ebook.app.utils.EventMessage;
import com.tordetia.ebook.app.utils.TipUtil;
import com.tordetia.ebook.app.utils.ToastUtils;
import com.tordetia.ebook.app.utils.ResourceUtils;
import com.tordetia.ebook.app.widget.DialogTips;
import com.tordetia.ebook.app.widget.MarketListDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONArray;
import org.json.JSONObject;
import org.litepal.crud.DataSupport;

/**
 * Lazy singleton; every flow reads and writes the same instance fields, so values loaded by one
 * flow, such as config, are reused by the others.
 */
public class ShareManager {

    private static ShareManager instance;
    /**
     * Filled either once through setBdznKey or from the config key "bdznkey" on first read.
     */
    private String bdznKey;
    private String pluginUrl;
    private String pluginSize;
    private JSONObject config;
    private String downloadHost;
    /**
     * Guards refreshHotSearch so a run that starts while another is in its fetch block returns at
     * once.
     */
    private boolean refreshing;

    private String baseHost;
    /**
     * enabled, url, title and icon are written only by applyPlatformConfig and keep their last
     * values between calls.
     */
    public boolean enabled;
    public String url,title, icon;

    /**
     * The null check is repeated inside the lock so two threads racing on the first call still
     * create only one instance.
     */
    public static ShareManager getInstance() {
        if(instance == null) {
            synchronized (ShareManager.class) {
                if(instance == null) {
                    instance = new ShareManager();
                }
            }
        }
        return instance;
    }

    private ShareManager() {
    }

    /**
     * First non-empty value wins; later calls are ignored while a key is held. Passing null or ""
     * leaves the field empty, so a later call can still set it.
     */
    public void setBdznKey(String bdznKey) {
        if(TextUtils.isEmpty(this.bdznKey)) {
            this.bdznKey = bdznKey;
        }
    }

    /**
     * When the key is empty, loads config if needed, then copies "bdznkey". optString returns ""
     * for an absent key, so the field stays empty and the next call reads config again.
     */
    public String getBdznKey() {
        if(TextUtils.isEmpty(bdznKey)) {
            if(config == null) {
                fetchConfig();
            }
            if(config != null) {
                bdznKey = config.optString("bdznkey");
            }
        }
        return bdznKey;
    }

    /**
     * Same lazy read as getBdznKey, but falls back to a fixed host when config is missing or lacks
     * "downloadhost", so the result is never empty.
     */
    public String getDownloadHost() {
        if(TextUtils.isEmpty(downloadHost)) {
            if(config == null) {
                fetchConfig();
            }
            if(config != null) {
                downloadHost = config.optString("downloadhost");
            }
            if(TextUtils.isEmpty(downloadHost)) {
                downloadHost = "https://download.example";
            }
        }
        return downloadHost;
    }

    public boolean isConfigLoaded() {
        return config != null;
    }

    /**
     * Reads the plugin URL and its size together in one pass. Only the URL gets a fixed fallback;
     * pluginSize stays as read, which may be "".
     */
    public String getPluginUrl() {
        if(TextUtils.isEmpty(pluginUrl)) {
            if(config == null) {
                fetchConfig();
            }
            if(config != null) {
                pluginUrl = config.optString("svoxurldroid");
                pluginSize = config.optString("svasize");
            }
            if(TextUtils.isEmpty(pluginUrl)) {
                pluginUrl = "https://voice.example/plugins/Android/BaiduPlugin.zip";
            }
        }
        return pluginUrl;
    }

    /**
     * Never fetches config. It returns null until config is loaded and read. It also rewrites
     * pluginUrl from config, possibly to "", in which case getPluginUrl applies its fallback again
     * on the next call.
     */
    public String getPluginSize() {
        if(TextUtils.isEmpty(pluginSize) && config != null) {
            pluginUrl = config.optString("svoxurldroid");
            pluginSize = config.optString("svasize");
        }
        return pluginSize;
    }

    /**
     * With config loaded, the email app opens straight away. Otherwise the callback reads "email"
     * from the config field, because fetchConfigAsync passes null as its argument. On failure it
     * passes "", so launchEmail uses its default address.
     */
    public void sendFeedback(final Context context, final String subject, final String content) {
        if(config != null) {
            launchEmail(context, subject, content, config.optString("email"));
        }else {
            fetchConfigAsync(context, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    String email = config.optString("email");
                    launchEmail(context, subject, content, email);
                }

                @Override
                public void onFailure(String msg) {
                    launchEmail(context, subject, content, "");
                }
            });
        }
    }



    /**
     * ACTION_SENDTO with a mailto: URI limits the chooser to email apps. If startActivity throws,
     * for example when no app handles mailto, a tip is shown instead of crashing.
     */
    private void launchEmail(Context context, String subject, String content, String email) {
        if(TextUtils.isEmpty(email)) {
            email = "feedback@mail.example";
        }
        try {
            Intent data = new Intent(Intent. ACTION_SENDTO);
            data.setData(Uri.parse("mailto:"+email));
            data.putExtra(Intent.EXTRA_SUBJECT, subject);
            data.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(data);
        } catch (Exception e) {
            e.printStackTrace();
            TipUtil.show(context, ResourceUtils.getString(context, R.string.share_start_email_txt));
        }
    }

    /**
     * type 2 asks for the per-book share text; any other type uses the general indexTitle. If
     * config cannot be loaded, only a toast is shown and no dialog opens.
     */
    public void shareBook(final Context context, final String bookName, final int type) {
        if(config != null) {
            final String indexTitle = config.optString("indexTitle");
            final String bookTitle = config.optString("bookTitle");
            showCopyLinkDialog(context, bookName, type, indexTitle, bookTitle);
        }else {
            fetchConfigAsync(context, new JsonCallback() {
                @Override
                public void onSuccess(JSONObject object) {
                    final String indexTitle = config.optString("indexTitle");
                    final String bookTitle = config.optString("bookTitle");
                    showCopyLinkDialog(context, bookName, type, indexTitle, bookTitle);
                }

                @Override
                public void onFailure(String msg) {
                    ToastUtils.show(context, "获取数据失败");
                }
            });
        }
    }



    /**
     * Example: type 2, bookName "Dune" and bookTitle "Read $BookName$ now" give "Read Dune now".
     * With another type, or an empty title or name, indexTitle is used unchanged and may be "" if
     * config lacks it.
     */
    private void showCopyLinkDialog(final Context context, String bookName, int type, String indexTitle, String bookTitle) {
        DialogTips dialog = new DialogTips(context);
        dialog.setTitleText(ResourceUtils.getString(context, R.string.tips_tip_title_txt));
        if(type == 2 && !TextUtils.isEmpty(bookTitle) && !TextUtils.isEmpty(bookName)) {
            indexTitle = bookTitle.replace("$BookName$", bookName);
        }
        dialog.setMessageText(ResourceUtils.getString(context, R.string.share_copy_success_txt) + indexTitle);
        // The final copy is captured by the listener, and the same text is both shown in the
        // message and copied to the clipboard.
        final String link = indexTitle;
        dialog.setConfirmButton(ResourceUtils.getString(context, R.string.share_copy_link_txt), new DialogTips.ConfirmListener() {
            @Override
            public void onConfirm() {
                // 保存到剪切板
                try {
                    // Any failure getting the clipboard or showing the toast is caught, so
                    // pressing the button never crashes the dialog.
                    ClipboardManager clipboardManager = (ClipboardManager)context.getSystemService(Context.CLIPBOARD_SERVICE);
                    clipboardManager.setText(link);
                    Toast.makeText(context, ResourceUtils.getString(context, R.string.share_send_friend_txt), Toast.LENGTH_LONG).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
        // The dialog cannot be dismissed by back or an outside touch; it closes only through its
        // buttons.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    /**
     * Shared by fetchConfigAsync and appraiseApp. Each task's onPreExecute replaces the reference,
     * and each onPostExecute dismisses whichever dialog it then points to.
     */
    private LoadingDialog loadingDialog;
    private void fetchConfigAsync(final Context context, final JsonCallback callback) {
        // THREAD_POOL_EXECUTOR lets this task run alongside other AsyncTasks instead of waiting in
        // the default serial queue. onPreExecute and onPostExecute run on the main thread.
        new AsyncTask<Void, Void, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }

            @Override
            protected Boolean doInBackground(Void... voids) {
                try {
                    // Exceptions from the fetch are caught here and reported as false, so the
                    // callback's onFailure runs instead of the task failing.
                    fetchConfig();
                    if(config != null) {
                        return true;
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
                return false;
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                super.onPostExecute(aBoolean);
                if(loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                if(callback != null) {
                    if(aBoolean) {
                        // The JSONObject argument is always null here; callers must read the
                        // config field instead.
                        callback.onSuccess(null);
                    }else {
                        callback.onFailure(null);
                    }
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the calling thread. A null response leaves config as it was. A response without a
     * "data" object sets config to null, so the next getter call fetches again.
     */
    public void fetchConfig() {
        // 读取平台配置
        String res = ApiUrls.getWebInfoUrl();
        JSONObject object = HttpRequests.getJsonCached(res, true);
        if(object != null) {
            config = object.optJSONObject("data");
        }
    }



    /**
     * Sets url from "default" and turns enabled on only when that is non-empty; an empty default
     * leaves enabled at its previous value. The first "conf" entry whose apid matches overrides
     * both. For example, default "u0" with a matching entry {url "u1", showflag "0"} gives url
     * "u1" and enabled false. A matching entry with an empty url forces enabled false but keeps
     * "u0". apid must not be null.
     */
    public void applyPlatformConfig(String apid, JSONObject plat) {
        if(plat != null) {
            url = plat.optString("default");
            title = plat.optString("title");
            icon = plat.optString("icon");
            if(!TextUtils.isEmpty(url)) {
                enabled = true;
            }
            JSONArray array = plat.optJSONArray("conf");
            if(array != null) {
                int len = array.length();
                for(int i=0; i<len; i++) {
                    JSONObject conf = array.optJSONObject(i);
                    if(apid.equals(conf.optString("apid"))) {
                        String urls = conf.optString("url");
                        if(TextUtils.isEmpty(urls)) {
                            enabled = false;
                        }else {
                            enabled = "1".equals(conf.optString("showflag"));
                            url = urls;
                        }
                        break;
                    }
                }
            }

        }
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return url;
    }

    public String getTitle() {
        return title;
    }

    public String getIcon() {
        return icon;
    }

    public void setBaseHost(String baseHost) {
        this.baseHost = baseHost;
    }

    public String getBaseHost() {
        return baseHost;
    }

    /**
     * Loads the rating settings in the background, then, on the main thread, opens the one
     * suitable market directly, lists several in MarketListDialog, or opens defaultWeb when none
     * remain. execute() uses AsyncTask's default serial executor.
     */
    public void appraiseApp(final Context context) {
        final String pkgName = context.getPackageName();
        new AsyncTask<Void, Void, List<AppraisePlatform>>() {

            private String defaultWeb;

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                loadingDialog = LoadingDialog.create(context, false);
                loadingDialog.show();
            }

            @Override
            protected List<AppraisePlatform> doInBackground(Void... voids) {
                // 获取评分列表
                JSONObject data = HttpRequests.getJsonCached(ApiUrls.getReviewConfUrl(), true);
                // Only status 1 is accepted; -1 is the value when the key is missing, so that case
                // also falls through to the null result.
                if (data != null && data.optInt("status", -1) == 1) {
                    try {
                        // Maps each market id from "mktlist" to its platform so that the ids in
                        // "tomkt" can be looked up below. A repeated id keeps the last entry.
                        Map<String, AppraisePlatform> platformMap = new HashMap<>();
                        JSONArray array = data.optJSONArray("mktlist");
                        int len = array.length();
                        for (int i = 0; i < len; i++) {
                            JSONObject object = array.optJSONObject(i);
                            if (object != null) {
                                String id = object.optString("id");
                                AppraisePlatform platform = new AppraisePlatform();
                                platform.setDefaultX(object.optString("default"));
                                platform.setId(id);
                                platform.setMktname(object.optString("mktname"));
                                platform.setMktpgk(object.optString("mktpgk"));
                                platformMap.put(id, platform);
                            }
                        }

                        JSONArray applist = data.optJSONArray("applist");
                        for (int i = 0; i < applist.length(); i++) {
                            JSONObject app = applist.optJSONObject(i);
                            String pkg = app.optString("apkg");
                            // defaultWeb is overwritten on every applist entry up to the matching
                            // app, so it holds that app's value or, if none matches, the last
                            // entry's.
                            defaultWeb = app.optString("defweb");
                            if (pkgName.equals(pkg)) {
                                // tomkt lists market ids for this app in order. An id is kept only
                                // when its market app is installed on the device.
                                JSONArray tomkt = app.optJSONArray("tomkt");
                                if(tomkt != null) {
                                    List<AppraisePlatform> platforms = new ArrayList<>();
                                    for(int index=0; index<tomkt.length(); index++) {
                                        String id = tomkt.optString(index);
                                        if (platformMap.containsKey(id)) {
                                            AppraisePlatform platform = platformMap.get(id);
                                            if(AppInfoUtils.isAppInstalled(platform.getMktpgk())) {
                                                platforms.add(platform);
                                            }
                                        }
                                    }

                                    // When no preferred market is installed, every installed
                                    // market from mktlist is offered in HashMap iteration order,
                                    // with its own "default" target. Otherwise each chosen market
                                    // is pointed at this app's package.
                                    if(platforms.size() == 0) {
                                        for (Map.Entry<String, AppraisePlatform> entry : platformMap.entrySet()) {
                                            AppraisePlatform pp = entry.getValue();
                                            if(AppInfoUtils.isAppInstalled(pp.getMktpgk())) {
                                                platforms.add(pp);
                                            }
                                        }
                                    }else {
                                        for(AppraisePlatform pp : platforms) {
                                            pp.setDefaultX(pkgName);
                                        }
                                    }
                                    // May return an empty list when no market is installed at all,
                                    // which onPostExecute treats like null and sends to
                                    // defaultWeb.
                                    return platforms;
                                }
                                // The matching app has no "tomkt", so the result is null and
                                // defaultWeb holds this app's "defweb".
                                break;
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                return null;
            }

            @Override
            protected void onPostExecute(List<AppraisePlatform> list) {
                super.onPostExecute(list);
                if(loadingDialog != null) {
                    loadingDialog.dismiss();
                }
                if(list != null && list.size() > 0) {
                    if(list.size() == 1) {
                        AppraisePlatform platform = list.get(0);
                        openMarket(context, platform.getMktpgk(), platform.getDefaultX());
                    }else {
                        MarketListDialog marketListDialog = new MarketListDialog(context, list);
                        marketListDialog.show();
                    }
                }else if(!TextUtils.isEmpty(defaultWeb)) {
                    ResourceUtils.openUrl(context, defaultWeb);
                }
            }
        }.execute();
    }

    public void openMarket(Context context, String mktPkg, String defaultX) {
        Uri uri = Uri.parse("market://details?id=" + defaultX);
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        if(!TextUtils.isEmpty(mktPkg)) {
            intent.setPackage(mktPkg);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Runs on TaskExecutor. Each item in "data" becomes a TopBook, and its name also becomes a
     * SearchStr, so both lists have the same length and order.
     */
    public void refreshHotSearch() {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The flag lets only one refresh into the fetch block at a time; it is cleared
                // when the run ends, whatever its outcome.
                if(refreshing) {
                    return;
                }
                refreshing = true;
                try {
                    JSONObject res = HttpRequests.getJsonCached(ApiUrls.getHotBookUrl(), true, true);
                    if (res != null) {
                        JSONArray array = res.optJSONArray("data");
                        int len = array.length();
                        List<TopBook> books = new ArrayList<>();
                        List<SearchStr> strings = new ArrayList<>();
                        for (int i = 0; i < len; i++) {
                            JSONObject object = array.optJSONObject(i);
                            TopBook book = new TopBook();
                            book.setbId(object.optString("Id"));
                            book.setName(object.optString("Name"));
                            book.setAuthor(object.optString("Author"));
                            books.add(book);
                            strings.add(new SearchStr(book.getName()));
                        }
                        // Each table is cleared before saving so it holds only the newest list.
                        // The event posted afterwards tells listeners to reload from the stored
                        // rows. A null response leaves the stored rows unchanged.
                        DataSupport.deleteAll(TopBook.class);
                        DataSupport.saveAll(books);
                        DataSupport.deleteAll(SearchStr.class);
                        DataSupport.saveAll(strings);
                        // 刷新UI
                        EventMessage msg = new EventMessage();
                        msg.setAction("REFRESH_SEARCH_HOT_KEY");
                        EventBus.getDefault().post(msg);
                        refreshing = false;
                    }else {
                        refreshing = false;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    refreshing = false;
                }
            }
        });
    }
}
