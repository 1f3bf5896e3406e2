/*
 * Builds the shared OkHttp client and offers blocking GET and form-POST helpers that keep the last
 * response body for each URL in the LitePal CacheBean table. getString and fetchString look up the
 * stored row for the URL and send its Last-Modified value as If-Modified-Since. When the call
 * throws and cache is on, they return the stored body; GET also reuses it on 304, and POST on any
 * unsuccessful status. A row is written only when the response carries a Last-Modified header. The
 * JSON variants wrap these strings and return null when there is nothing to parse, and newRequest
 * hands callback-based calls to RequestBuilder.
 */
package com.tordetia.ebook.app.net.manager;

import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.Headers;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.text.TextUtils;

import com.tordetia.ebook.app.app.ApiUrls;
import com.tordetia.ebook.app.bean.CacheBean;
import com.tordetia.ebook.app.net.HttpClient;
import com.tordetia.ebook.app.net.https.SslConfig;
import com.tordetia.ebook.app.net.cookie.CookieJarImpl;
import com.tordetia.ebook.app.net.cookie.store.PersistentCookieStore;
import com.tordetia.ebook.app.utils.date.DateUtils;

import java.net.HttpURLConnection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.litepal.crud.DataSupport;

public class HttpRequests {
    public static Map<String, String> defaultHeaders = new HashMap<>();

    /**
     * RequestBuilder.execute picks the HttpClient builder from this value; postString, put and
     * delete send a text body, while get and post do not.
     */
    public enum HttpMethod {
        get, post, postString, put, delete;
    }

    public static RequestBuilder newRequest(Context context, HttpMethod method) {
        return new RequestBuilder(context, method);
    }

    public static OkDownload newDownload(Context context) {
        return new OkDownload(context);
    }

    public static OkDownload with(Context context) {
        return newDownload(context);
    }

    /**
     * Passes the tag to HttpClient.cancelTag. Every request built here and in RequestBuilder is
     * tagged with its URL string, so a URL is the value to pass.
     */
    public static void cancelRequests(Object object) {
        HttpClient.getInstance().cancelTag(object);
    }

    /**
     * 配置 OkHttpClient
     * 支持Https
     * 支持Cookies
     */
    public static void init(Application application) {

        // set https
        SslConfig.SslParams params = SslConfig.createParams(null, null, null);

        // set OkHttpClient params
        OkHttpClient.Builder builder = new OkHttpClient().newBuilder();

        // Every helper here and in RequestBuilder takes its client from HttpClient, which is
        // handed the client built in this method through setClient, so init has to run before any
        // request.
        builder.sslSocketFactory(params.sslSocketFactory, params.trustManager);

        // cookie
        builder.cookieJar(new CookieJarImpl(new PersistentCookieStore(application)));

        // time out
        builder.connectTimeout(10000L, TimeUnit.MILLISECONDS);
        // Connect and read each give up after 10 seconds. A timeout comes out of call.execute as
        // an exception, and getString and fetchString answer it with stored data when cache is on.
        builder.readTimeout(10000L, TimeUnit.MILLISECONDS);

        // set OkHttpClient
        HttpClient.setClient(builder.build());
    }

    /**
     * Returns null on an unsuccessful status, a failed call or an empty body.
     */
    public static JSONObject getJson(String url) {
        return getJsonCached(url, false);
    }

    /**
     * 缓存json data
     *
     * @param url
     * @param cache
     */
    public static JSONObject getJsonCached(String url, boolean cache) {
        return getJsonCached(url, cache, false);
    }

    /**
     * 缓存json data
     *
     * @param url
     * @param cache
     * @param force
     */
    public static JSONObject getJsonCached(String url, boolean cache, boolean force) {
        // Any failure, including a body that is not a JSON object, is printed and turns into a
        // null result.
        try {
            String data = getString(url, cache, force);
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 缓存json data
     *
     * @param url
     * @param cache
     * @param force
     * @param clear : 保存缓存时标记 clear
     */
    public static JSONObject parseJson(String url, boolean cache, boolean force, boolean clear) {
        try {
            String data = getString(url, cache, force, clear);
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }


    /**
     * No If-Modified-Since header is sent and there is no fallback, but a successful response with
     * Last-Modified is still written to the table.
     */
    public static String getString(String url) {
        return getString(url, false);
    }

    /**
     * 缓存数据，不支持清理数据时配置
     *
     * @param url
     * @return
     */
    public static String getString(String url, boolean cache) {
        return getString(url, cache, false);
    }

    /**
     * 缓存数据，不支持清理数据时配置
     *
     * @param url
     * @param cache
     * @return
     */
    public static String getString(String url, boolean cache, boolean force) {
        return getString(url, cache, force, false);
    }

    /**
     * 请求数据并按 Last-Modified 缓存
     *
     * @param url
     * @param cache = true，请求时带上 If-Modified-Since，返回 304 或请求失败时使用缓存数据
     * @param force = true，缓存未过期时直接返回缓存数据，不请求
     * @param clear = true，保存缓存时标记 clear
     * @return
     */
    public static String getString(String url, boolean cache, boolean force, boolean clear) {
        // The bean is created as soon as the query gives a cursor, even one with no rows. A
        // non-null cacheBean can therefore hold empty fields, which the emptiness checks on data
        // and lastModified below guard against.
        CacheBean cacheBean = null;

        try {
            String sql = "select * from CacheBean where url = ?";
            Cursor cursor = DataSupport.findBySQL(sql, url);
            if (cursor != null) {
                cacheBean = new CacheBean();
                // Each row overwrites the same bean, so with several rows for one URL the last one
                // read wins; saveCache deletes older rows before saving.
                while (cursor.moveToNext()) {
                    int columnIndex = cursor.getColumnIndex("url");
                    if (-1 != columnIndex) {
                        cacheBean.setUrl(cursor.getString(columnIndex));
                    }

                    columnIndex = cursor.getColumnIndex("data");
                    if (-1 != columnIndex) {
                        cacheBean.setData(cursor.getString(columnIndex));
                    }

                    columnIndex = cursor.getColumnIndex("lastModified");
                    if (-1 != columnIndex) {
                        cacheBean.setLastModified(cursor.getString(columnIndex));
                    } else {
                        cacheBean.setLastModified(cursor.getString(3));
                    }

                    columnIndex = cursor.getColumnIndex("time");
                    if (-1 != columnIndex) {
                        cacheBean.setTime(cursor.getLong(columnIndex));
                    }

                    columnIndex = cursor.getColumnIndex("clear");
                    if (-1 != columnIndex) {
                        cacheBean.setClear(cursor.getString(columnIndex));
                    }
                }
                cursor.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String data = null;

        // 使用缓存数据
        if (force && cacheBean != null) {
            // With force, a fresh row is returned with no request, even when cache is false. Fresh
            // means DateUtils.daysBetween from the saved time to now is at most 7, or 3 for the
            // search-engine page URL. For example, a row saved 2 days ago is returned at once,
            // while one saved 10 days ago, or one with an empty body, leads to a request.
            int time = 7;

            if (ApiUrls.getSearchEnginePageUrl().equals(url)) {
                time = 3;
            }

            boolean available = DateUtils.daysBetween(cacheBean.getTime(), System.currentTimeMillis()) <= time && 0 != time;
            if (available) {
                data = cacheBean.getData();
                if (!TextUtils.isEmpty(data)) {
                    return data;
                }
            }
        }

        try {
            Request.Builder builder = new Request.Builder().url(url).tag(url).get();

            // The conditional header needs both a stored Last-Modified value and a stored body, so
            // a 304 sent in reply to it has a body to fall back on.
            if (cache && cacheBean != null && !TextUtils.isEmpty(cacheBean.getLastModified()) && !TextUtils.isEmpty(cacheBean.getData())) {
                builder.header("If-Modified-Since", cacheBean.getLastModified());
            }

            Request request = builder.build();

            Call call = HttpClient.getInstance().getClient().newCall(request);
            Response response = null;
            try {
                response = call.execute();
                if (response.isSuccessful()) {
                    // The new body replaces the stored row only if saveCache finds a Last-Modified
                    // header; otherwise the old row stays.
                    data = response.body().string();

                    saveCache(response, url, data, clear);
                } else if (cache && cacheBean != null) {
                    // Other unsuccessful statuses leave data null even when a body is stored, so a
                    // 500 returns null. On 304 the stored body is returned and saved again, which
                    // resets its time for the force check when the 304 carries Last-Modified.
                    if (response.code() == HttpURLConnection.HTTP_NOT_MODIFIED) {
                        data = cacheBean.getData();

                        saveCache(response, url, data, clear);
                    }
                }
                response.close();
            } catch (Exception ie) {
                ie.printStackTrace();

                // 数据源出现问题使用缓存数据
                if (cache && cacheBean != null) {
                    // A thrown call, such as a timeout, returns the stored body only when cache is
                    // true; otherwise the result is null.
                    data = cacheBean.getData();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return data;
    }

    /**
     * Stores a row only when the response has a non-empty Last-Modified header. The row's time is
     * now, which the force check reads later, and clear is set to the string "true" only when
     * asked and left unset otherwise. Errors are printed and swallowed, so the caller still
     * returns its data.
     */
    private static void saveCache(Response response, String url, String data, boolean clear) {
        try {
            Headers headers = response.headers();

            if (null != headers && headers.size() > 0) {
                String time = headers.get("Last-Modified");

                // 有 Last-Modified 时保存到缓存中，下次请求时使用
                if (!TextUtils.isEmpty(time)) {
                    try {
                        DataSupport.deleteAll(CacheBean.class, "url = ?", url);

                        CacheBean b = new CacheBean();
                        b.setUrl(url);
                        b.setData(data);
                        b.setTime(System.currentTimeMillis());
                        b.setLastModified(time);

                        if (clear) {
                            b.setClear("true");
                        }

                        b.save();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static JSONObject getJson(String url, Map<String, String> params) {
        return getJsonCached(url, params, false);
    }

    /**
     * 缓存 post json data
     *
     * @param url
     * @param params
     * @param cache
     * @return
     */
    public static JSONObject getJsonCached(String url, Map<String, String> params, boolean cache) {
        try {
            String data = fetchString(url, params, cache);
            if (!TextUtils.isEmpty(data)) {
                return new JSONObject(data);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * 缓存 post data
     *
     * @param url
     * @param params
     * @param cache
     * @return
     */
    public static String fetchString(String url, Map<String, String> params, boolean cache) {
        // findFirst gives null when no row matches, so unlike getString, cacheBean is null when
        // nothing is stored. The row is keyed by URL alone, so different params sent to one URL
        // share a row.
        CacheBean cacheBean = DataSupport.where("url = ?", url).findFirst(CacheBean.class);

        FormBody.Builder formBuilder = new FormBody.Builder();
        if (params != null) {
            Set<String> keySet = params.keySet();
            for (String key : keySet) {
                if (key != null) {
                    formBuilder.add(key, params.get(key));
                }
            }
        }

        FormBody formBody = formBuilder.build();
        Request.Builder builder = new Request.Builder();
        builder.url(url).tag(url).post(formBody);

        // Unlike the GET path, only the Last-Modified value is checked here, not the stored body.
        if (cache && cacheBean != null && !TextUtils.isEmpty(cacheBean.getLastModified())) {
            builder.header("If-Modified-Since", cacheBean.getLastModified());
        }

        Request request = builder.build();
        Call call = HttpClient.getInstance().getClient().newCall(request);

        String data = null;

        Response response;
        try {
            response = call.execute();
            if (response.isSuccessful()) {
                data = response.body().string();

                // 保存缓存失败时仍返回请求到的数据
                try {
                    Headers headers = response.headers();
                    if (null != headers && headers.size() > 0) {
                        String time = headers.get("Last-Modified");

                        // 有 Last-Modified 时保存到缓存中，下次请求时使用
                        if (!TextUtils.isEmpty(time)) {
                            DataSupport.deleteAll(CacheBean.class, "url = ?", url);

                            CacheBean b = new CacheBean();
                            b.setUrl(url);
                            b.setData(data);
                            b.setTime(System.currentTimeMillis());
                            b.setLastModified(time);
                            b.save();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (cache && cacheBean != null) {
                // Reached on any unsuccessful status, not only 304, when cache is on; the stored
                // body is returned as it is.
                response.close();
                return cacheBean.getData();
            }
            response.close();
        } catch (Exception e) {
            e.printStackTrace();

            if (cache && cacheBean != null) {
                data = cacheBean.getData();
            }
        }

        return data;
    }
}
