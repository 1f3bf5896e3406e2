/*
 * Builds the URL strings the app requests, mostly by appending a fixed path to the base URL from
 * getBaseUrl. Several methods read BookManager's isMale flag on each call and pick a "man" or
 * "lady" variant of the page. A few use fixed hosts that ignore the base host, or hosts taken from
 * AdConfigManager with the base URL as fallback. Nothing is cached, so a change to the stored base
 * host or to the male flag applies to the next URL built.
 */
package com.tordetia.ebook.app.app;

import android.text.TextUtils;

import com.tordetia.ebook.app.ad.AdConfigManager;
import com.tordetia.ebook.app.helper.ShareManager;
import com.tordetia.ebook.app.ui.book.BookManager;
import com.tordetia.ebook.app.utils.AppInfoUtils;

/**
 * ApiAddress
 */
public class ApiUrls {

    public static String getBaseUrl() {
        // A non-empty base host from ShareManager replaces the default host as the base URL
        // for every relative endpoint here.
        return !TextUtils.isEmpty(ShareManager.getInstance().getBaseHost()) ? ShareManager.getInstance().getBaseHost() : "https://api.bookserver.example";
    }

    /**
     * Uses a fixed host, so a base host override has no effect here; the lady page is returned
     * whenever isMale is false.
     */
    public static  String getSettingsPageUrl() {
        if (!BookManager.getInstance().isMale()) {
            return "https://sdk.readerhub.example/v4/shuapibendi/sdk/android_setting_lady.html";
        } else {
            return "https://sdk.readerhub.example/v4/shuapibendi/sdk/android_setting_man.html";
        }
    }

    public static  String getUpdateUrl() {
        return "https://update.readerhub.example/v4/shuapibendi/version.html";
    }

    /**
     * The installed app's version code becomes a path segment, so version code 42 gives host +
     * "/extra/6b184b3ac3704e23/42/ktbding.html". AdConfigManager's bdingHost is used when
     * non-empty, otherwise the base URL.
     */
    public static String getBindingUrl() {
        int version = AppInfoUtils.getVersionCode(AppContext.getInstance());
        String host =  !TextUtils.isEmpty(AdConfigManager.getInstance().bdingHost) ? AdConfigManager.getInstance().bdingHost : getBaseUrl();
        return host + "/extra/6b184b3ac3704e23/" + String.valueOf(version) + "/ktbding.html";
    }

    /**
     * Same fallback as getBindingUrl, but driven by bdingSbHost, so the two URLs can point at
     * different hosts.
     */
    public static String getReportUrl() {
        String host =  !TextUtils.isEmpty(AdConfigManager.getInstance().bdingSbHost) ? AdConfigManager.getInstance().bdingSbHost : getBaseUrl();
        return host + "/apply/report";
    }

    public static  String getBookActionUrl() {
        return getBaseUrl() + "/BookAction.aspx";
    }

    /**
     * With isMale true this yields base + "/v4/shuapibendi/man.html", otherwise base +
     * "/v4/shuapibendi/lady.html".
     */
    public static  String getPortalPageUrl() {
        String portalPageUrlName = "";
        if (BookManager.getInstance().isMale()) {
            portalPageUrlName = "/man.html";
        } else {
            portalPageUrlName = "/lady.html";
        }
        return getBaseUrl() + "/v4/shuapibendi" + portalPageUrlName;
    }

    public static  String getBannerPageUrl() {
        String portalPageUrlName = "";
        if (BookManager.getInstance().isMale()) {
            portalPageUrlName = "/banner_man.html";
        } else {
            portalPageUrlName = "/banner_lady.html";
        }
        return getBaseUrl() + "/v4/shuapibendi" + portalPageUrlName;
    }

    /**
     * Unlike the portal and banner pages, the top page lives directly under the base URL, not
     * under "/v4/shuapibendi".
     */
    public static  String getTopPageUrl() {
        String topPageUrlName = "";
        if (BookManager.getInstance().isMale()) {
            topPageUrlName = "/top/man/index.html";
        } else {
            topPageUrlName = "/top/lady/index.html";
        }
        return  getBaseUrl() + topPageUrlName;
    }

    /**
     * type and page are inserted as given; for a male reader with type "hot" and page "2" the
     * result is base + "/shudan/man/all/hot/2.html".
     */
    public static  String getShudanListUrl(String type, String page) {
        String pageUrlName = "";
        if (BookManager.getInstance().isMale()) {
            pageUrlName = "/shudan/man/";
        } else {
            pageUrlName = "/shudan/lady/";
        }
        pageUrlName += "all/" + type + "/" + page + ".html";
        return getBaseUrl() + pageUrlName;
    }

    public static  String getShudanDetailUrl(String sdid) {
        return getBaseUrl() + "/shudan/detail/" + sdid + ".html";
    }

    public static  String getPersonalShudanListUrl() {
        return getBaseUrl() + "/shudan/personallist/";
    }

    public static  String getUserListUrl() {
        return getBaseUrl() +  "/UserListAction.aspx";
    }

    public static  String getInfoPageUrl(String topicId) {
        return getBaseUrl() + "/info/" + topicId + ".html";
    }

    /**
     * The book URL ends with a slash, and getBookChapterUrl builds chapter pages under the same
     * "/book/<bookId>/" directory.
     */
    public static  String getBookUrl(String bookId) {
        return getBaseUrl() + "/book/" + bookId + "/";
    }

    public static  String getBookChapterUrl(String bookId, String chapterId) {
        return getBaseUrl() + "/book/" + bookId + "/" + chapterId + ".html";
    }

    /**
     * Every "." is stripped from the whole directory part, including inside bookId, start and end:
     * bookId "12", start "1.5", end "3" becomes "/UrlSource/12/15/3". The host is fixed and
     * ignores the base host.
     */
    public static  String getUrlSourceUrl(String bookId, String start, String end) {
        String dir="/UrlSource/" + bookId + "/" + start + "/" + end;
        dir = dir.replace(".", "");
        return "https://api.readerhub.example" + dir + "/index.html";
    }

    public static  String getBookCategoryUrl() {
        return getBaseUrl() + "/BookCategory.html";
    }

    public static  String getCategoryPageUrl(String type, String cat, String page) {
        return getBaseUrl() + "/Categories/" + type + "/" + cat + "/" + page + ".html";
    }

    public static String getFontListUrl() {
        return getBaseUrl() + "/v4/shuapibendi/fontlist.html";
    }

    /**
     * The name is used as the file stem with ".png" appended, e.g. "fantasy" gives
     * ".../Category/fantasy.png".
     */
    public static String getCategoryImageUrl(String name){
        return getBaseUrl() + "/BookFiles/BookImages/" + "Category/" + name + ".png";
    }

    public static String getRegisterUrl() {
        return getBaseUrl() + "/register.aspx";
    }

    public static String getLoginUrl() {
        return getBaseUrl() + "/Login.aspx";
    }

    public static String getLogoutUrl() {
        return getBaseUrl() + "/Logout.aspx";
    }

    /**
     * key and page are appended to the query string as given, with no encoding here, so any
     * escaping has to happen before the call.
     */
    public static String getSearchUrl(String key, int page) {
        return getBaseUrl() + "/Search.aspx?isSearchPage=1&key=" + key + "&page=" + String.valueOf(page);
    }

    public static String getSearchEnginePageUrl() {
        return getBaseUrl() + "/v4/shuapibendi/SearchEngine.html";
    }

    public static String getHotBookUrl() {
        return getBaseUrl() + "/StaticFiles/HotBook1000.html";
    }

    public static String getBookshelfUrl() {
        return getBaseUrl() + "/Bookshelf.aspx";
    }

    public static String getRecommendPageUrl() {
        String portalPageUrlName = "";
        if (BookManager.getInstance().isMale()) {
            portalPageUrlName = "/mantuijian.html";
        } else {
            portalPageUrlName = "/ladytuijian.html";
        }
        return getBaseUrl() + "/v4/shuapibendi" + portalPageUrlName;
    }

    public static String getWebInfoUrl() {
        return getBaseUrl() + "/v4/shuapibendi/webinfo.html";
    }

    /**
     * These two "more" pages are fixed to one variant each and do not consult isMale.
     */
    public static String getTopMoreManUrl() {
        return getBaseUrl() + "/top/man/more/index.html";
    }

    public static String getTopMoreLadyUrl() {
        return getBaseUrl() + "/top/lady/more/index.html";
    }

    /**
     * type1 comes before a literal "/top/" segment, so ("man", "week", "hot", "1") gives base +
     * "/top/man/top/week/hot/1.html".
     */
    public static String getTopListUrl(String type1, String type2, String type3, String page) {
        return  getBaseUrl() + "/top/" + type1 + "/top/" + type2 + "/" + type3 + "/" + page + ".html";
    }

    public static String getTopMoreManListUrl(String type, String index) {
        return getBaseUrl() + "/top/man/more/" + type + "/" + index + ".html";
    }

    public static String getTopMoreLadyListUrl(String type, String index) {
        return getBaseUrl() + "/top/lady/more/" + type + "/" + index + ".html";
    }

    /**
     * Points at a fixed external search host over plain http; key, idx and sp go into the query
     * unencoded.
     */
    public static String getBaiduSearchUrl(String key, String idx, String sp) {
        return "http://zhannei.baidu.com/cse/search?q=" + key + "&p=" + idx + "&s=" + sp;
    }

    public static String getReviewConfUrl() {
        return  getBaseUrl() + "/v4/shuapibendi/reviewconf.html";
    }
}
