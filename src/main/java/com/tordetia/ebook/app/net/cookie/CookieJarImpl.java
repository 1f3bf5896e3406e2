/*
 * Adapts OkHttp's CookieJar to PersistentCookieStore. Cookies from each response are stored under
 * the response's host, and each request gets the stored cookies that match its URL.
 */
package com.tordetia.ebook.app.net.cookie;

import com.tordetia.ebook.app.net.cookie.store.PersistentCookieStore;

import java.util.List;

import okhttp3.Cookie;
import okhttp3.CookieJar;
import okhttp3.HttpUrl;

/**
 * OkHttp's cookie jar over the persistent store.
 */
public class CookieJarImpl implements CookieJar {
    private final PersistentCookieStore store;

    public CookieJarImpl(PersistentCookieStore store) {
        this.store = store;
    }

    @Override
    public void saveFromResponse(HttpUrl url, List<Cookie> cookies) {
        store.add(url, cookies);
    }

    @Override
    public List<Cookie> loadForRequest(HttpUrl url) {
        return store.get(url);
    }
}
